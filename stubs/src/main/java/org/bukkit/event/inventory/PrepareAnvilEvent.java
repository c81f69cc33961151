// Stand-in for Paper's org.bukkit.event.inventory.PrepareAnvilEvent: only what LandWard calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

/** Called when the anvil's inputs or typed text change; the result is what slot 2 then shows. */
public class PrepareAnvilEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private ItemStack result;

    public PrepareAnvilEvent(AnvilView inventory, ItemStack result) {
        super(inventory);
        this.result = result;
    }

    @Override
    public AnvilView getView() {
        return (AnvilView) transaction;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

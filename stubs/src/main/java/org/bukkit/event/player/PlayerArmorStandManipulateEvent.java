// Stand-in for Paper's org.bukkit.event.player.PlayerArmorStandManipulateEvent: only what LandWard calls.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player swapping items with an armour stand; PlayerInteractEntityEvent handlers do not see it. */
public class PlayerArmorStandManipulateEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ArmorStand clickedEntity;
    private final ItemStack playerItem;
    private final ItemStack armorStandItem;
    private final EquipmentSlot slot;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public PlayerArmorStandManipulateEvent(Player who, ArmorStand clickedEntity,
            ItemStack playerItem, ItemStack armorStandItem, EquipmentSlot slot,
            EquipmentSlot hand) {
        super(who);
        this.clickedEntity = clickedEntity;
        this.playerItem = playerItem;
        this.armorStandItem = armorStandItem;
        this.slot = slot;
        this.hand = hand;
    }

    /**
     * Bukkit's version of this event extends PlayerInteractEntityEvent, but this stub extends
     * PlayerEvent, so here it is not an instance of PlayerInteractEntityEvent.
     */
    public ArmorStand getRightClicked() {
        return clickedEntity;
    }

    public ItemStack getPlayerItem() {
        return playerItem;
    }

    public ItemStack getArmorStandItem() {
        return armorStandItem;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

/*
 * Ties a rename anvil session to its mode (create or rename) and an optional safe zone id.
 * getInventory throws until setInventory is called, so openAnvil sets the inventory before storing
 * the session.
 */
package io.github.jalvito.landward.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class RenameAnvilHolder implements InventoryHolder {
    private final boolean creating;
    private UUID safeZone;
    private Inventory inventory;

    RenameAnvilHolder(boolean creating) {
        this.creating = creating;
    }

    boolean creating() { return creating; }
    UUID safeZone() { return safeZone; }
    void safeZone(UUID id) { safeZone = id; }
    void setInventory(Inventory inventory) { this.inventory = inventory; }

    @Override
    public Inventory getInventory() {
        if (inventory == null) throw new IllegalStateException("Anvil inventory has not been created yet");
        return inventory;
    }
}

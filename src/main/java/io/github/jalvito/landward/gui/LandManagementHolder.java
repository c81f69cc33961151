/*
 * Tags a Bukkit inventory with which management screen it shows and for which member UUID,
 * carrying per-view state: an optionally selected land and a slot-to-player map; the inventory
 * must be attached through inventory(...) before getInventory() is used.
 */
package io.github.jalvito.landward.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

final class LandManagementHolder implements InventoryHolder {
    private final Screen screen;
    private final UUID memberId;
    /**
     * Unlike screen and memberId this can change after construction, and it stays null until the
     * setter is called.
     */
    private UUID selectedLandId;
    /**
     * The getter returns this same mutable map, so callers fill and read it directly; keys are
     * slot indexes.
     */
    private final Map<Integer, UUID> playersBySlot = new HashMap<>();
    private Inventory inventory;

    enum Screen {
        WELCOME,
        MAIN,
        SETTINGS,
        MEMBERS,
        ADD_MEMBERS,
        DEFAULT_RIGHTS,
        MEMBER,
        MEMBER_LANDS,
        MEMBER_MAIN,
        LAND_DELETE_CONFIRM
    }

    LandManagementHolder(Screen screen, UUID memberId) {
        this.screen = screen;
        this.memberId = memberId;
    }

    Screen screen() {
        return screen;
    }

    UUID memberId() {
        return memberId;
    }

    UUID selectedLandId() {
        return selectedLandId;
    }

    void selectedLandId(UUID selectedLandId) {
        this.selectedLandId = selectedLandId;
    }

    Map<Integer, UUID> playersBySlot() {
        return playersBySlot;
    }

    void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        // Calling getInventory before inventory(...) has been given a value fails here instead of
        // returning null.
        if (inventory == null) {
            throw new IllegalStateException("Inventory not initialized");
        }
        return inventory;
    }
}

/*
 * Holds the state of one admin claim GUI inventory. It records which screen is shown, what each
 * slot stands for (world name, player or land UUID), and the land and member currently selected.
 * The screen is fixed at construction, while the slot maps and selections change as the menu is
 * drawn and used. The slot maps are returned as live mutable maps, so callers fill them directly
 * when placing items and read them back on clicks. The inventory must be set before getInventory
 * is called, or it throws.
 */
package io.github.jalvito.landward.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class ClaimAdminHolder implements InventoryHolder {
    /**
     * Each screen of the admin claim GUI is a separate holder, so moving between screens needs a
     * new holder.
     */
    enum Screen {
        MAIN,
        WORLDS,
        SAFE_ZONES,
        SAFE_ZONE,
        ADMIN_SETTINGS,
        ADMIN_ADD_MEMBERS,
        ADMIN_MEMBERS,
        ADMIN_MEMBER,
        PLAYER_CLAIMS,
        PLAYER_CLAIM_DETAILS,
        PLAYER_CLAIM_MEMBERS,
        PLAYER_LAND_DELETE_CONFIRM,
        ADMIN_LAND_DELETE_CONFIRM
    }

    private final Screen screen;
    /**
     * Keyed by inventory slot, and each map covers only the slots drawn on this screen.
     */
    private final Map<Integer, String> worldsBySlot = new HashMap<>();
    private final Map<Integer, UUID> playersBySlot = new HashMap<>();
    private final Map<Integer, UUID> landsBySlot = new HashMap<>();
    /**
     * Both selections stay null until a screen sets them.
     */
    private UUID selectedLandId;
    private UUID selectedMemberId;
    private Inventory inventory;

    ClaimAdminHolder(Screen screen) { this.screen = screen; }
    Screen screen() { return screen; }
    Map<Integer, String> worldsBySlot() { return worldsBySlot; }
    Map<Integer, UUID> playersBySlot() { return playersBySlot; }
    Map<Integer, UUID> landsBySlot() { return landsBySlot; }
    UUID selectedLandId() { return selectedLandId; }
    void selectedLandId(UUID selectedLandId) { this.selectedLandId = selectedLandId; }
    UUID selectedMemberId() { return selectedMemberId; }
    void selectedMemberId(UUID selectedMemberId) { this.selectedMemberId = selectedMemberId; }
    void inventory(Inventory inventory) { this.inventory = inventory; }
    @Override public @NotNull Inventory getInventory() {
        if (inventory == null) throw new IllegalStateException("Inventory not initialized");
        return inventory;
    }
}

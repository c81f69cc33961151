/*
 * Holds the state of one open land map menu as its InventoryHolder: the mode, an optional
 * restricted land id, the viewport, and which chunk each map slot shows. LandMapGui fills the slot
 * map while rendering and reads the mode, restriction and viewport back to reopen or move the map.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.model.ChunkPosition;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class LandMapHolder
        implements InventoryHolder {
    /**
     * PLAYER is the normal map. ADMIN_PLAYER_CLAIMS manages players' claims and ADMIN_CLAIMS
     * manages administrative lands.
     */
    enum Mode {
        PLAYER,
        ADMIN_PLAYER_CLAIMS,
        ADMIN_CLAIMS
    }

    private final Mode mode;
    private final UUID restrictedLandId;
    private final ChunkMapViewport viewport;
    private Inventory inventory;
    private final Map<Integer, ChunkPosition> chunksBySlot = new HashMap<>();

    /**
     * The public constructors leave the viewport null. Only the package-private constructor sets
     * one.
     */
    public LandMapHolder() {
        this(Mode.PLAYER, null);
    }

    public LandMapHolder(Mode mode) {
        this(
                mode,
                null);
    }

    public LandMapHolder(
            Mode mode,
            UUID restrictedLandId) {
        this(mode, restrictedLandId, null);
    }

    LandMapHolder(
            Mode mode,
            UUID restrictedLandId,
            ChunkMapViewport viewport) {
        this.mode = mode;
        this.restrictedLandId = restrictedLandId;
        this.viewport = viewport;
    }

    Mode mode() {
        return mode;
    }

    ChunkMapViewport viewport() {
        return viewport;
    }

    /**
     * Every mode other than PLAYER counts as an administrator view.
     */
    boolean administrator() {
        return mode != Mode.PLAYER;
    }

    boolean administrativeClaims() {
        return mode == Mode.ADMIN_CLAIMS;
    }

    UUID restrictedLandId() {
        return restrictedLandId;
    }

    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    /**
     * Returns the live map, not a copy. Callers write into it directly.
     */
    Map<Integer, ChunkPosition> chunksBySlot() {
        return chunksBySlot;
    }

    @Override
    public @NotNull Inventory getInventory() {
        // Fails fast if asked for the inventory before setInventory has been called.
        if (this.inventory == null) {
            throw new IllegalStateException("Land map inventory has not been initialized");
        }
        return this.inventory;
    }
}

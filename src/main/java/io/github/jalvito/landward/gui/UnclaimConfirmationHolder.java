/*
 * Carries an unclaim confirmation's context: the chunk, whether an admin opened it, whether it
 * targets admin claims, the land restriction, the land id expected at the chunk, and the map to
 * return to. The listener reads expectedLandId to decide whether slot 11 unclaims anything, and
 * returnMap, restriction and flags to choose where the player goes next. The public constructors
 * leave returnMap null and use the restriction as the expected land id. getInventory throws until
 * setInventory has been called.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.model.ChunkPosition;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class UnclaimConfirmationHolder implements InventoryHolder {
    private final ChunkPosition position;
    private final boolean administrator;
    private final boolean administrativeClaims;
    private final UUID restrictedLandId;
    private final UUID expectedLandId;
    private final LandMapHolder returnMap;
    private Inventory inventory;

    public UnclaimConfirmationHolder(
            ChunkPosition position,
            boolean administrator,
            boolean administrativeClaims
    ) {
        this(
                position,
                administrator,
                administrativeClaims,
                null
        );
    }

    public UnclaimConfirmationHolder(
            ChunkPosition position,
            boolean administrator,
            boolean administrativeClaims,
            UUID restrictedLandId
    ) {
        // When restrictedLandId is null the expected land id is also null, so confirming on slot
        // 11 unclaims nothing and only navigates back.
        this(position, administrator, administrativeClaims, restrictedLandId, null, restrictedLandId);
    }

    /**
     * The package-private form is the only one that sets a return map and an expected land id
     * separately from the restriction.
     */
    UnclaimConfirmationHolder(
            ChunkPosition position,
            boolean administrator,
            boolean administrativeClaims,
            UUID restrictedLandId,
            LandMapHolder returnMap,
            UUID expectedLandId
    ) {
        this.position = position;
        this.administrator = administrator;
        this.administrativeClaims = administrativeClaims;
        this.restrictedLandId = restrictedLandId;
        this.returnMap = returnMap;
        this.expectedLandId = expectedLandId;
    }

    public ChunkPosition position() {
        return position;
    }

    boolean administrator() { return administrator; }
    boolean administrativeClaims() { return administrativeClaims; }
    UUID restrictedLandId() { return restrictedLandId; }
    UUID expectedLandId() { return expectedLandId; }
    LandMapHolder returnMap() { return returnMap; }

    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    @NotNull
    public Inventory getInventory() {
        if (inventory == null) {
            throw new IllegalStateException("Confirmation inventory has not been initialized");
        }
        return inventory;
    }
}

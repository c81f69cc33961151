// Stand-in for Paper's org.bukkit.event.inventory.InventoryType: only what LandWard calls.
package org.bukkit.event.inventory;

/**
 * Only twelve types here; Bukkit's InventoryType has more, such as BREWING and MERCHANT.
 */
public enum InventoryType {
    CHEST(27),
    DISPENSER(9),
    DROPPER(9),
    FURNACE(3),
    WORKBENCH(10),
    CRAFTING(5),
    PLAYER(41),
    ENDER_CHEST(27),
    ANVIL(3),
    HOPPER(5),
    SHULKER_BOX(27),
    BARREL(27);

    private final int size;

    InventoryType(int defaultSize) {
        this.size = defaultSize;
    }

    public int getDefaultSize() {
        return size;
    }

    public enum SlotType {
        RESULT,
        CRAFTING,
        ARMOR,
        CONTAINER,
        QUICKBAR,
        OUTSIDE,
        FUEL
    }
}

// Stand-in for Paper's org.bukkit.block.DoubleChest: the holder of a double chest's combined inventory.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final InventoryHolder left;
    private final InventoryHolder right;
    private Inventory inventory;

    public DoubleChest(InventoryHolder left, InventoryHolder right) {
        this.left = left;
        this.right = right;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    public InventoryHolder getRightSide() {
        return right;
    }

    /** Stand-in: set once by the server that builds the combined inventory. */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Location getLocation() {
        return ((BlockState) left).getLocation();
    }

    public World getWorld() {
        return ((BlockState) left).getWorld();
    }
}

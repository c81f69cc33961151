// Stand-in for Paper's org.bukkit.block.Hopper: a hopper's state, holding its inventory.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Hopper extends BlockState, InventoryHolder {
}

// Stand-in for Paper's org.bukkit.block.BlockState: a snapshot of one block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();

    Material getType();

    BlockData getBlockData();

    World getWorld();

    Location getLocation();

    int getX();

    int getY();

    int getZ();

    boolean update(boolean force);

    boolean update(boolean force, boolean applyPhysics);
}

// Stand-in for Paper's org.bukkit.block.data.BlockData: only what LandWard calls.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    String getAsString();

    BlockData clone();
}

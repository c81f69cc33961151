// Stand-in for Paper's org.bukkit.util.VoxelShape: a full cube for solid blocks, empty otherwise.
package org.bukkit.util;

import java.util.Collection;
import java.util.List;

public class VoxelShape {
    private final boolean full;

    public VoxelShape(boolean full) {
        this.full = full;
    }

    /** Boxes relative to the block's corner. */
    public Collection<BoundingBox> getBoundingBoxes() {
        return full ? List.of(new BoundingBox(0, 0, 0, 1, 1, 1)) : List.of();
    }
}

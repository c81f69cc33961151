// Stand-in for Paper's org.bukkit.block.data.FaceAttachable: only what LandWard calls.
package org.bukkit.block.data;

public interface FaceAttachable extends BlockData {
    AttachedFace getAttachedFace();

    void setAttachedFace(AttachedFace face);

    enum AttachedFace {
        FLOOR, WALL, CEILING
    }
}

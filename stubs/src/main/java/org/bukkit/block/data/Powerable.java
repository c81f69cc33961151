// Stand-in for Paper's org.bukkit.block.data.Powerable: only what LandWard calls.
package org.bukkit.block.data;

public interface Powerable extends BlockData {
    boolean isPowered();

    void setPowered(boolean powered);
}

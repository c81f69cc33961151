// Stand-in for Paper's org.bukkit.SoundCategory: only what LandWard calls.
package org.bukkit;

public enum SoundCategory {
    MASTER, BLOCKS, PLAYERS
}

// Stand-in for Paper's org.bukkit.TreeType: used by the StructureGrowEvent stand-in.
package org.bukkit;

public enum TreeType {
    TREE, BIG_TREE, BIRCH, REDWOOD
}

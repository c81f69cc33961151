// Stand-in for Paper's org.bukkit.Keyed: only what LandWard calls.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}

// Stand-in for Paper's org.bukkit.event.Listener: only what LandWard calls.
package org.bukkit.event;

public interface Listener {
}

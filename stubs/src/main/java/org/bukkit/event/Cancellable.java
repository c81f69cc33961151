// Stand-in for Paper's org.bukkit.event.Cancellable: only what LandWard calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}

// Stand-in for Paper's org.bukkit.event.HandlerList: only what LandWard calls.
package org.bukkit.event;

/**
 * One per event class that declares a static getHandlerList(); a subclass without its own list
 * (EntityDamageByEntityEvent) shares its parent's, so handlers of the parent see it too.
 */
public class HandlerList {
}

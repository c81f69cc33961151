// Stand-in for Paper's org.bukkit.event.inventory.DragType: only what LandWard calls.
package org.bukkit.event.inventory;

public enum DragType {
    /** One item into each slot (right button). */
    SINGLE,
    /** The cursor split evenly over the slots (left button). */
    EVEN
}

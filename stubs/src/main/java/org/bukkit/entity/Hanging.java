// Stand-in for Paper's org.bukkit.entity.Hanging.
package org.bukkit.entity;

public interface Hanging extends Entity {
}

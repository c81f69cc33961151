// Stand-in for Paper's org.bukkit.entity.Enemy.
package org.bukkit.entity;

public interface Enemy extends LivingEntity {
}

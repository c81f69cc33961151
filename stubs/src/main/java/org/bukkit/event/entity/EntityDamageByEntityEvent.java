// Stand-in for Paper's org.bukkit.event.entity.EntityDamageByEntityEvent: only what LandWard calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * Has no handler list of its own: it is called on EntityDamageEvent's, so handlers of either
 * class receive it.
 */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause,
            double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    /** The attacker: a player, a mob, or the projectile that hit. */
    public Entity getDamager() {
        return damager;
    }
}

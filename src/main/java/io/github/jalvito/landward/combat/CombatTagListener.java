package io.github.jalvito.landward.combat;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Feeds the internal combat tracker from player-versus-player hits. */
public final class CombatTagListener implements Listener {
    private final CombatTagService combatTags;

    public CombatTagListener(CombatTagService combatTags) {
        this.combatTags = combatTags;
    }

    /**
     * MONITOR with ignoreCancelled sees only hits that went through, so a refused hit tags nobody.
     * A projectile counts for the player who shot it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        Player attacker = event.getDamager() instanceof Player player ? player
                : event.getDamager() instanceof Projectile projectile
                        && projectile.getShooter() instanceof Player shooter ? shooter : null;
        if (attacker != null && !attacker.equals(victim)) combatTags.tag(attacker, victim);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        combatTags.pruneExpired();
    }
}

/*
 * Charges a fixed experience cost, which canAfford checks against a player's total experience
 * before withdraw takes it away.
 */
package io.github.jalvito.landward.economy;

import org.bukkit.entity.Player;

/**
 * Negative costs are clamped to zero, so a cost of -5 becomes 0.
 */
public final class ExperiencePayments { private final int cost; public ExperiencePayments(int cost){this.cost=Math.max(0,cost);} public boolean enabled(String mode){return mode.equalsIgnoreCase("experience");} public boolean canAfford(Player player){return player.getTotalExperience()>=cost;} public void withdraw(Player player){player.giveExp(-cost);} public int cost(){return cost;} }

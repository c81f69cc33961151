/*
 * Charges and refunds a fixed money cost through the Vault Economy provider held by Bukkit's
 * services manager, looking it up afresh on every call.
 */
package io.github.jalvito.landward.economy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Without a registered provider, canAfford and withdraw return false and refund does nothing; cost
 * is clamped below at zero.
 */
public final class VaultPayments { private final double cost; public VaultPayments(double cost){this.cost=Math.max(0,cost);} public boolean isAvailable(){return provider()!=null;} public boolean canAfford(Player player){Economy economy=provider();return economy!=null&&economy.has(player,cost);} public boolean withdraw(Player player){Economy economy=provider();if(economy==null)return false;return economy.withdrawPlayer(player,cost).transactionSuccess();} public void refund(Player player){Economy economy=provider();if(economy!=null)economy.depositPlayer(player,cost);} public double cost(){return cost;} private Economy provider(){RegisteredServiceProvider<Economy> registration=Bukkit.getServicesManager().getRegistration(Economy.class);return registration==null?null:registration.getProvider();} }

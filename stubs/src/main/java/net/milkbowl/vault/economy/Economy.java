// Stand-in for Vault's net.milkbowl.vault.economy.Economy: only what LandWard calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy provider, found through the services manager. */
public interface Economy {
    /** Whether the player's balance holds at least the amount. */
    boolean has(OfflinePlayer player, double amount);

    /** Takes the amount from the player's balance. */
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    /** Adds the amount to the player's balance. */
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}

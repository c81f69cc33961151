package io.github.jalvito.landward.platform;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** Sends chat components and action-bar text to players. */
public final class PlayerMessages {
    public void chat(Player player, Component message) {
        player.sendMessage(message);
    }

    public void actionbar(Player player, String message) {
        // The text carries legacy section-sign colours.
        player.sendActionBar(MessageText.legacy(message));
    }
}

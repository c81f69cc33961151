// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: only what LandWard calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/** A set of placeholders {@code %<identifier>_<params>%}, answered by {@link #onRequest}. */
public abstract class PlaceholderExpansion {
    public abstract @NotNull String getIdentifier();

    public abstract @NotNull String getAuthor();

    public abstract @NotNull String getVersion();

    /** Whether the expansion stays registered when PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value of {@code params} for the player, or null when the expansion does not know it. */
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        return null;
    }

    /** Registers this expansion under its identifier, in place of one registered before under it. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}

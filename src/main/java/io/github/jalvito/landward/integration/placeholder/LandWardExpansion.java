/*
 * Answers PlaceholderAPI requests under the landward identifier. onRequest lowercases the
 * identifier and answers ownership placeholders from LandManager by the player's UUID. The
 * current_* placeholders go through current, which finds the player's chunk and the land there.
 * Any text for a missing value comes from configured message keys, translated for the player
 * through the locale service.
 */
package io.github.jalvito.landward.integration.placeholder;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.platform.PlayerSnapshots;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** Exposes LandWard values as PlaceholderAPI placeholders. */
public final class LandWardExpansion extends PlaceholderExpansion {
    private final LandWardPlugin plugin;
    private final LandManager lands;

    public LandWardExpansion(LandWardPlugin plugin, LandManager lands) {
        this.plugin = plugin;
        this.lands = lands;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "landward";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String identifier) {
        // A null player gets null, the same answer as an unknown identifier.
        if (player == null) {
            return null;
        }
        return switch (identifier.toLowerCase(Locale.ROOT)) {
            case "land_name" -> lands.ownedBy(player.getUniqueId())
                .map(Land::name)
                .orElseGet(() -> configured(player.getPlayer(), "no-land-name"));
            case "is_owner" -> String.valueOf(lands.ownedBy(player.getUniqueId()).isPresent());
            // A player without a land reports 0 owned chunks.
            case "owned_chunks" -> String.valueOf(lands.ownedBy(player.getUniqueId()).map(land -> lands.claimCount(land.id())).orElse(0));
            case "member_lands" -> String.valueOf(lands.memberLandCount(player.getUniqueId()));
            // getPlayer is null for an offline player, which current answers with unclaimed text.
            // current receives the identifier in its original case and compares it with
            // equalsIgnoreCase.
            case "current_claim", "current_owner", "current_chunk_claimed" -> current(player.getPlayer(), identifier);
            default -> null;
        };
    }

    private String current(Player player, String identifier) {
        if (player == null)
            return unclaimed(null, identifier);
        ChunkPosition chunk;
        // Reads the live location only on the thread the scheduler assigns to this player.
        // Elsewhere it takes the cached snapshot, and a missing snapshot counts as unclaimed.
        if (!plugin.scheduler().owns(player)) {
            // Off the player's own thread, use the cached snapshot instead of the live location.
            PlayerSnapshots.Snapshot snapshot = plugin.playerSnapshots().get(player.getUniqueId());
            if (snapshot == null)
                return unclaimed(player, identifier);
            chunk = snapshot.chunk();
        } else {
            Location location = player.getLocation();
            // Block to chunk coordinates: block x 17 lands in chunk 1 and block x -1 in chunk -1.
            chunk = new ChunkPosition(
                location.getWorld().getUID(),
                location.getBlockX() >> 4,
                location.getBlockZ() >> 4
            );
        }
        Land land = lands.landAt(chunk).orElse(null);
        if (land == null)
            return unclaimed(player, identifier);
        if (identifier.equalsIgnoreCase("current_claim"))
            return plugin.landName(land, plugin.localeService().localeFor(player));
        if (identifier.equalsIgnoreCase("current_chunk_claimed"))
            return "true";
        // Administrative lands report the configured server-owner name instead of a player name.
        if (lands.isAdministrative(land))
            return configured(player, "server-owner-name");
        OfflinePlayer owner = plugin.getServer().getOfflinePlayer(land.ownerId());
        // Falls back to the owner's UUID string when the server knows no name for it.
        return owner.getName() == null ? land.ownerId().toString() : owner.getName();
    }

    private String unclaimed(Player player, String identifier) {
        if (identifier.equalsIgnoreCase("current_chunk_claimed"))
            return "false";
        // Both current_owner and any other non-claim identifier fall back to the
        // unclaimed-owner-name key.
        String key = identifier.equalsIgnoreCase("current_claim") ? "unclaimed-land-name" : "unclaimed-owner-name";
        return configured(player, key);
    }

    /** Configured placeholder text is a message key, localized for the player on use. */
    private String configured(Player player, String key) {
        return PlaceholderText.resolve(
            plugin.getConfig().getString("placeholders." + key, ""),
            path -> plugin.localeService().message(plugin.localeService().localeFor(player), path)
        );
    }
}

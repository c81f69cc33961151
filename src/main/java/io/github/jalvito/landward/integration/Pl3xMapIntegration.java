/*
 * Publishes LandWard claims to Pl3xMap by writing a JSON layer file, markers/<world
 * name>/landward_claims.json, into Pl3xMap's data folder, with no API calls. sync visits every
 * loaded world and writes a file built by layer for land worlds. It deletes the file for other
 * worlds, and for all worlds when the integration is disabled. layer emits one rect marker per
 * claimed chunk in that world, colored green or purple by whether the land is administrative.
 * Tooltips are HTML-escaped and then JSON-escaped.
 */
package io.github.jalvito.landward.integration;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.locale.LocaleCatalog;
import io.github.jalvito.landward.model.ClaimedChunk;
import io.github.jalvito.landward.model.Land;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Optional Pl3xMap bridge that writes marker files into Pl3xMap's data folder.
 */
public final class Pl3xMapIntegration {

    /**
     * Appended to the JSON as a signed int; the top byte is FF, so the value is negative. This one
     * prints as -13382400.
     */
    private static final int PLAYER_GREEN = 0xFF33CD00;

    private static final int ADMIN_PURPLE = 0xFFA855F7;

    private final LandWardPlugin plugin;

    private final LandManager lands;

    /**
     * Set by the first I/O failure and never reset, so only one warning is logged per instance.
     */
    private boolean failureLogged;

    public Pl3xMapIntegration(LandWardPlugin plugin, LandManager lands) {
        this.plugin = plugin;
        this.lands = lands;
    }

    /**
     * Rewrites one marker file per land world from all current claims, or deletes the files while
     * the integration is turned off in config. An I/O failure is logged once, and the remaining
     * worlds are still written.
     */
    public void sync() {
        // Read before the Pl3xMap check, but used only inside the loop to choose between writing
        // and deleting.
        boolean enabled = plugin.getConfig().getBoolean("integrations.pl3xmap.enabled", true);
        Plugin pl3x = plugin.getServer().getPluginManager().getPlugin("Pl3xMap");
        if (pl3x == null || !pl3x.isEnabled()) return;
        for (World world : Bukkit.getWorlds()) {
            // The try is per world, so an I/O error on one world still lets the remaining worlds
            // be written or deleted.
            try {
                // One marker file per land world.
                Path file = pl3x.getDataFolder().toPath().resolve("markers")
                        .resolve(world.getName()).resolve("landward_claims.json");
                // A world where LandWard is off, or every world while the integration is off,
                // loses its file, so its claims disappear.
                if (!enabled || !plugin.isLandWorld(world)) {
                    Files.deleteIfExists(file);
                    continue;
                }
                // Creates markers/<world> on first write; Files.writeString then replaces any
                // earlier file completely.
                Files.createDirectories(file.getParent());
                Files.writeString(file, layer(world), StandardCharsets.UTF_8);
            } catch (IOException exception) {
                if (!failureLogged) {
                    plugin.getLogger().warning(
                            "Pl3xMap was detected but LandWard markers could not be written: "
                                    + exception.getMessage());
                    failureLogged = true;
                }
            }
        }
    }

    private String layer(World world) {
        StringBuilder json = new StringBuilder();
        json.append("{\n")
                .append("  \"key\": \"landward_claims\",\n")
                .append("  \"label\": \"LandWard Claims\",\n")
                .append("  \"showControls\": true,\n")
                .append("  \"defaultHidden\": false,\n")
                .append("  \"markers\": [");
        // Puts commas only between markers; with no claims in the world, the array is written
        // empty.
        boolean first = true;
        for (ClaimedChunk claim : lands.claims()) {
            // Every claim is scanned for each world, and only those whose world UUID matches are
            // kept.
            if (!claim.position().worldId().equals(world.getUID())) continue;
            Land land = lands.land(claim.landId()).orElse(null);
            // Claims whose land id no longer resolves are left off the map.
            if (land == null) continue;
            if (!first) json.append(',');
            first = false;
            int minX = claim.position().minBlockX();
            int minZ = claim.position().minBlockZ();
            boolean admin = lands.isAdministrative(land);
            int color = admin ? ADMIN_PURPLE : PLAYER_GREEN;
            // The name is HTML-escaped here and JSON-escaped when appended. For example, a name
            // A"B\ becomes A&quot;B\ and then A&quot;B\\ inside the JSON string.
            String tooltip = (admin ? "LandWard admin claim: " : "LandWard: ") + escapeHtml(plugin.landName(land, LocaleCatalog.configured(plugin.getConfig().getString("language.default"))));
            // The marker key holds only chunk coordinates, which is enough because each file
            // belongs to a single world.
            json.append("\n    {\"type\":\"rect\",\"data\":{\"key\":\"claim_")
                    .append(claim.position().x()).append('_').append(claim.position().z())
                    .append("\",\"point1\":{\"x\":").append(minX).append(",\"z\":").append(minZ)
                    .append("},\"point2\":{\"x\":").append(claim.position().maxBlockXExclusive())
                    .append(",\"z\":").append(claim.position().maxBlockZExclusive())
                    .append("}},\"options\":{\"tooltip\":{\"content\":\"")
                    .append(escape(tooltip))
                    .append("\"},\"fill\":{\"color\":").append(color).append(",\"opacity\":0.20}}}");
        }
        json.append("\n  ]\n}\n");
        return json.toString();
    }

    private static String escape(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String escapeHtml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}

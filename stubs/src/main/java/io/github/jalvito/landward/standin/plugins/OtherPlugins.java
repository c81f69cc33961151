// Stand-in for the other plug-ins LandWard talks to (Vault, PlaceholderAPI, Plan, BlueMap, squaremap, Pl3xMap, WorldGuard): installs them and shows their results.
package io.github.jalvito.landward.standin.plugins;

import com.djrapitops.plan.capability.CapabilityService;
import com.djrapitops.plan.extension.ExtensionService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.Marker;
import de.bluecolored.bluemap.api.markers.ShapeMarker;

import io.github.jalvito.landward.standin.Launcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

import xyz.jpenilla.squaremap.api.LayerProvider;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.SquaremapProvider;
import xyz.jpenilla.squaremap.api.marker.MarkerOptions;
import xyz.jpenilla.squaremap.api.marker.Polygon;

/**
 * The other plug-ins of the stand-in server. Each is installed only when asked, so LandWard also
 * runs as on a bare server. Their API state is static, as on a real server, and is forgotten when
 * a new launcher starts.
 */
public final class OtherPlugins {
    public static final List<String> NAMES = List.of("Vault", "PlaceholderAPI", "Plan", "BlueMap", "squaremap", "Pl3xMap", "WorldGuard");
    /** Regions reach from the bottom to the top of the world. */
    private static final int REGION_MIN_Y = -64;
    private static final int REGION_MAX_Y = 319;
    private static Launcher current;
    private static MemoryEconomy economy;

    private OtherPlugins() {
    }

    /**
     * Adds the named plug-in as an enabled plug-in and brings up its API; an installed one stays
     * as it is, except that Plan re-enables. Throws
     * IllegalArgumentException for a name that is not one of {@link #NAMES}.
     */
    public static void install(Launcher launcher, String name) {
        use(launcher);
        String known = NAMES.stream().filter(n -> n.equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown plug-in " + name + "; known: " + String.join(", ", NAMES)));
        if (installed(launcher, known)) {
            // Installing Plan again stands for Plan reloading: its enable listeners hear it.
            if (known.equals("Plan")) CapabilityService.enabled(true);
            return;
        }
        // Plug-ins are added here while the server runs, one console line at a time, whereas a
        // Bukkit server loads plug-ins from its plugins folder at startup.
        Plugin plugin = launcher.addPlugin(known);
        switch (known) {
            case "Vault" -> {
                // Vault itself holds no balances and only relays to an economy plug-in that
                // registers one; in this stub, installing Vault also registers this in-memory
                // economy, so balances exist with Vault alone.
                economy = new MemoryEconomy();
                launcher.server().getServicesManager().register(Economy.class, economy, plugin, ServicePriority.Normal);
            }
            case "Plan" -> {
                ExtensionService.enable();
                CapabilityService.enabled(true);
            }
            case "BlueMap" -> BlueMapAPI.enable();
            case "squaremap" -> SquaremapProvider.enable();
            default -> {
                // PlaceholderAPI, Pl3xMap and WorldGuard need nothing beyond the enabled plug-in.
            }
        }
    }

    /** Forgets every stand-in's state: expansions, Plan extensions, maps, regions and balances. */
    public static void reset() {
        PlaceholderAPI.reset();
        ExtensionService.reset();
        CapabilityService.reset();
        BlueMapAPI.reset();
        SquaremapProvider.reset();
        WorldGuard.reset();
        economy = null;
    }

    /**
     * Runs a console line meant for the other plug-ins: {@code install}, {@code money},
     * {@code papi}, {@code plan}, {@code markers} or {@code region}. False for any other line.
     */
    public static boolean handle(Launcher launcher, String[] words) {
        if (words.length == 0) return false;
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "install" -> installLine(launcher, words);
            case "money" -> money(launcher, words);
            case "papi" -> papi(launcher, words);
            case "plan" -> plan(launcher);
            case "markers" -> markers(launcher);
            case "region" -> region(launcher, words);
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void use(Launcher launcher) {
        if (current == launcher) return;
        reset();
        current = launcher;
    }

    private static boolean installed(Launcher launcher, String name) {
        return launcher.server().getPluginManager().getPlugin(name) != null;
    }

    private static void installLine(Launcher launcher, String[] words) {
        use(launcher);
        if (words.length != 2) {
            launcher.print("[install] usage: install <" + String.join("|", NAMES) + ">");
            return;
        }
        try {
            boolean before = NAMES.stream().anyMatch(n -> n.equalsIgnoreCase(words[1]) && installed(launcher, n));
            install(launcher, words[1]);
            launcher.print("[install] " + words[1] + (!before ? " installed" : words[1].equalsIgnoreCase("Plan")
                    ? " is already installed; it enabled again" : " is already installed"));
        } catch (IllegalArgumentException exception) {
            launcher.print("[install] " + exception.getMessage());
        }
    }

    /** {@code money <name> [amount]}: sets the balance when an amount is given, then prints it. */
    private static void money(Launcher launcher, String[] words) {
        use(launcher);
        if (words.length < 2 || words.length > 3) {
            launcher.print("[Vault] usage: money <name> [amount]");
            return;
        }
        if (economy == null) {
            launcher.print("[Vault] not installed");
            return;
        }
        Player player = player(launcher, words[1]);
        if (player == null) {
            launcher.print("[Vault] no online player named " + words[1]);
            return;
        }
        if (words.length == 3) {
            try {
                economy.set(player.getUniqueId(), Double.parseDouble(words[2]));
            } catch (NumberFormatException exception) {
                launcher.print("[Vault] not an amount: " + words[2]);
                return;
            }
        }
        launcher.print("[Vault] " + player.getName() + ": " + economy.balance(player.getUniqueId()));
    }

    /** {@code papi <name> <text>}: the text with the player's placeholders filled in. */
    private static void papi(Launcher launcher, String[] words) {
        use(launcher);
        if (words.length < 3) {
            launcher.print("[PlaceholderAPI] usage: papi <name> <text>");
            return;
        }
        if (!installed(launcher, "PlaceholderAPI")) {
            launcher.print("[PlaceholderAPI] not installed");
            return;
        }
        Player player = player(launcher, words[1]);
        if (player == null) {
            launcher.print("[PlaceholderAPI] no online player named " + words[1]);
            return;
        }
        String text = String.join(" ", Arrays.asList(words).subList(2, words.length));
        launcher.print("[PlaceholderAPI] " + PlaceholderAPI.setPlaceholders(player, text));
    }

    /** {@code plan}: the latest values of each registered extension, server first, then per player. */
    private static void plan(Launcher launcher) {
        use(launcher);
        if (!installed(launcher, "Plan")) {
            launcher.print("[Plan] not installed");
            return;
        }
        Map<String, Map<String, Map<String, Object>>> values = ExtensionService.latestValues();
        if (values.isEmpty()) {
            launcher.print("[Plan] no extension registered");
            return;
        }
        values.forEach((extension, scopes) -> {
            if (scopes.isEmpty()) launcher.print("[Plan] " + extension + ": no values yet");
            scopes.forEach((scope, entries) -> entries.forEach((text, value) ->
                    launcher.print("[Plan] " + extension + " " + scope + ": " + text + " = " + value)));
        });
    }

    /** {@code markers}: BlueMap's marker sets, squaremap's layers and Pl3xMap's marker files. */
    private static void markers(Launcher launcher) {
        use(launcher);
        boolean any = false;
        if (installed(launcher, "BlueMap")) {
            any = true;
            blueMapMarkers(launcher);
        }
        if (installed(launcher, "squaremap")) {
            any = true;
            squaremapMarkers(launcher);
        }
        if (installed(launcher, "Pl3xMap")) {
            any = true;
            pl3xMapMarkers(launcher, launcher.server().getPluginManager().getPlugin("Pl3xMap").getDataFolder().toPath());
        }
        if (!any) launcher.print("[markers] no map plug-in installed");
    }

    private static void blueMapMarkers(Launcher launcher) {
        BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) {
            launcher.print("[BlueMap] API not ready");
            return;
        }
        List<BlueMapMap> maps = api.getMaps().stream().sorted(Comparator.comparing(BlueMapMap::getId)).toList();
        for (BlueMapMap map : maps) {
            if (map.getMarkerSets().isEmpty()) launcher.print("[BlueMap] " + map.getId() + ": no marker sets");
            new TreeMap<>(map.getMarkerSets()).forEach((setId, set) -> {
                launcher.print("[BlueMap] " + map.getId() + " " + setId + " \"" + set.getLabel() + "\": "
                        + set.getMarkers().size() + " markers" + (set.isToggleable() ? ", toggleable" : "")
                        + (set.isDefaultHidden() ? ", hidden" : ""));
                new TreeMap<>(set.getMarkers()).forEach((markerId, marker) ->
                        launcher.print("[BlueMap] " + map.getId() + " " + setId + " " + markerId + " " + describe(marker)));
            });
        }
    }

    private static String describe(Marker marker) {
        String text = "\"" + marker.getLabel() + "\"";
        if (!(marker instanceof ShapeMarker shape)) return text;
        return text + " " + shape.getShape() + " y=" + shape.getShapeY()
                + (shape.isDepthTestEnabled() ? "" : " no-depth-test")
                + (shape.getLineColor() == null ? "" : " line=" + shape.getLineColor())
                + (shape.getFillColor() == null ? "" : " fill=" + shape.getFillColor())
                + (shape.getDetail() == null ? "" : " detail=\"" + shape.getDetail() + "\"");
    }

    private static void squaremapMarkers(Launcher launcher) {
        Map<String, MapWorld> worlds = new TreeMap<>();
        try {
            SquaremapProvider.get().mapWorlds().forEach((id, world) -> worlds.put(id.asString(), world));
        } catch (IllegalStateException exception) {
            launcher.print("[squaremap] " + exception.getMessage());
            return;
        }
        if (worlds.values().stream().allMatch(world -> world.layerRegistry().entries().isEmpty()))
            launcher.print("[squaremap] no layers");
        worlds.forEach((worldId, world) -> world.layerRegistry().entries().forEach((layerKey, layer) -> {
            launcher.print("[squaremap] " + worldId + " " + layerKey.getKey() + " \"" + layer.getLabel() + "\": "
                    + layer.getMarkers().size() + " markers" + layerFlags(layer));
            if (!(layer instanceof SimpleLayerProvider simple)) return;
            Map<String, xyz.jpenilla.squaremap.api.marker.Marker> markers = new TreeMap<>();
            simple.registeredMarkers().forEach((key, marker) -> markers.put(key.getKey(), marker));
            markers.forEach((key, marker) -> launcher.print("[squaremap] " + worldId + " " + layerKey.getKey() + " " + key + " " + describe(marker)));
        }));
    }

    private static String layerFlags(LayerProvider layer) {
        if (!(layer instanceof SimpleLayerProvider simple)) return "";
        return (simple.showControls() ? ", controls" : "") + (simple.defaultHidden() ? ", hidden" : "");
    }

    private static String describe(xyz.jpenilla.squaremap.api.marker.Marker marker) {
        StringBuilder text = new StringBuilder(marker instanceof Polygon ? "polygon" : "marker");
        if (marker instanceof Polygon polygon)
            polygon.mainPolygon().forEach(point -> text.append(" (").append(number(point.x())).append(',').append(number(point.z())).append(')'));
        MarkerOptions options = marker.markerOptions();
        if (options.strokeColor() != null) text.append(" stroke=").append(hex(options.strokeColor()));
        if (options.fillColor() != null) text.append(" fill=").append(hex(options.fillColor()));
        text.append(" opacity=").append(options.fillOpacity());
        if (options.hoverTooltip() != null) text.append(" tooltip=\"").append(options.hoverTooltip()).append('"');
        return text.toString();
    }

    private static String hex(java.awt.Color color) {
        return String.format("#%06X", color.getRGB() & 0xFFFFFF);
    }

    private static String number(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /** Each marker file under Pl3xMap's {@code markers} folder, read as JSON. */
    private static void pl3xMapMarkers(Launcher launcher, Path dataFolder) {
        Path markers = dataFolder.resolve("markers");
        List<Path> files;
        try (Stream<Path> walk = Files.isDirectory(markers) ? Files.walk(markers) : Stream.empty()) {
            files = walk.filter(file -> file.toString().endsWith(".json")).sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        if (files.isEmpty()) launcher.print("[Pl3xMap] no marker files");
        for (Path file : files) {
            String name = dataFolder.relativize(file).toString().replace('\\', '/');
            try {
                JsonObject layer = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                List<JsonElement> entries = layer.getAsJsonArray("markers").asList();
                launcher.print("[Pl3xMap] " + name + " " + layer.get("key").getAsString() + " \"" + layer.get("label").getAsString()
                        + "\": " + entries.size() + " markers");
                for (JsonElement entry : entries) launcher.print("[Pl3xMap] " + name + " " + describe(entry.getAsJsonObject()));
            } catch (IOException | JsonParseException | IllegalStateException | NullPointerException exception) {
                launcher.print("[Pl3xMap] " + name + ": unreadable marker file: " + exception.getMessage());
            }
        }
    }

    private static String describe(JsonObject marker) {
        JsonObject data = marker.getAsJsonObject("data");
        JsonObject options = marker.getAsJsonObject("options");
        StringBuilder text = new StringBuilder(data.get("key").getAsString()).append(' ').append(marker.get("type").getAsString());
        for (String point : List.of("point1", "point2")) {
            JsonObject corner = data.getAsJsonObject(point);
            if (corner != null)
                text.append(" (").append(corner.get("x").getAsString()).append(',').append(corner.get("z").getAsString()).append(')');
        }
        if (options != null && options.getAsJsonObject("fill") instanceof JsonObject fill)
            text.append(" color=").append(fill.get("color").getAsInt()).append(" opacity=").append(fill.get("opacity").getAsDouble());
        if (options != null && options.getAsJsonObject("tooltip") instanceof JsonObject tooltip)
            text.append(" tooltip=\"").append(tooltip.get("content").getAsString()).append('"');
        return text.toString();
    }

    /** {@code region <world> <id> <x1> <z1> <x2> <z2> [pvp allow|deny]}: a WorldGuard region over the whole height. */
    private static void region(Launcher launcher, String[] words) {
        use(launcher);
        if (!(words.length == 7 || (words.length == 9 && words[7].equalsIgnoreCase("pvp")
                && (words[8].equalsIgnoreCase("allow") || words[8].equalsIgnoreCase("deny"))))) {
            launcher.print("[WorldGuard] usage: region <world> <id> <x1> <z1> <x2> <z2> [pvp allow|deny]");
            return;
        }
        if (!installed(launcher, "WorldGuard")) {
            launcher.print("[WorldGuard] not installed");
            return;
        }
        World world = launcher.server().getWorlds().stream().filter(w -> w.getName().equals(words[1])).findFirst().orElse(null);
        if (world == null) {
            launcher.print("[WorldGuard] no world named " + words[1]);
            return;
        }
        int[] corners = new int[4];
        try {
            for (int i = 0; i < 4; i++) corners[i] = Integer.parseInt(words[3 + i]);
        } catch (NumberFormatException exception) {
            launcher.print("[WorldGuard] not a block coordinate: " + exception.getMessage());
            return;
        }
        ProtectedCuboidRegion region = new ProtectedCuboidRegion(words[2],
                BlockVector3.at(corners[0], REGION_MIN_Y, corners[1]), BlockVector3.at(corners[2], REGION_MAX_Y, corners[3]));
        if (words.length == 9)
            region.setFlag(Flags.PVP, StateFlag.State.valueOf(words[8].toUpperCase(Locale.ROOT)));
        WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world)).addRegion(region);
        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();
        launcher.print("[WorldGuard] region " + region.getId() + " in " + world.getName() + ": (" + min.x() + "," + min.y() + "," + min.z()
                + ") to (" + max.x() + "," + max.y() + "," + max.z() + ")"
                + (words.length == 9 ? " pvp " + words[8].toLowerCase(Locale.ROOT) : ""));
    }

    private static Player player(Launcher launcher, String name) {
        for (Player player : launcher.server().getOnlinePlayers())
            if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }
}

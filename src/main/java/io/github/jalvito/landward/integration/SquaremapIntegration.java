/*
 * Draws LandWard claims on squaremap through reflection on squaremap's provider API. sync gets the
 * squaremap API object from SquaremapProvider and passes it to syncWorld for each loaded world,
 * together with a shared layer key. syncWorld unregisters any existing LandWard layer on that
 * world. For enabled land worlds, it registers a new layer from layer() holding one polygon per
 * claimed chunk from marker(). Every reflective call on squaremap objects goes through call, which
 * matches methods by name and argument types.
 */
package io.github.jalvito.landward.integration;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.locale.LocaleCatalog;
import io.github.jalvito.landward.model.ClaimedChunk;
import io.github.jalvito.landward.model.Land;

import java.awt.Color;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Optional squaremap bridge using squaremap's provider API via reflection.
 */
public final class SquaremapIntegration {

    /**
     * Has the same RGB components, 168, 85 and 247, as the BlueMap purple.
     */
    private static final Color ADMIN_PURPLE = new Color(0xA855F7);

    private final LandWardPlugin plugin;

    private final LandManager lands;

    /**
     * Set by the first reflective failure and never reset, so later failures in any sync are not
     * logged.
     */
    private boolean failureLogged;

    public SquaremapIntegration(LandWardPlugin plugin, LandManager lands) {
        this.plugin = plugin;
        this.lands = lands;
    }

    /**
     * Rebuilds the LandWard layer on every land world, or only removes it while the integration is
     * turned off in config. The first reflective failure is logged once and stops the worlds not
     * yet processed.
     */
    public void sync() {
        Plugin squaremap = plugin.getServer().getPluginManager().getPlugin("squaremap");
        if (squaremap == null || !squaremap.isEnabled()) return;
        try {
            Class<?> providerClass = Class.forName("xyz.jpenilla.squaremap.api.SquaremapProvider");
            Object map = providerClass.getMethod("get").invoke(null);
            Object layerKey = key("landward_claims");
            // A failure in any world throws out of this loop, and the worlds after it are not
            // processed in this sync.
            for (World world : Bukkit.getWorlds()) syncWorld(map, layerKey, world);
        } catch (ReflectiveOperationException exception) {
            if (failureLogged) return;
            plugin.getLogger().warning("Squaremap markers could not be synchronized: " + exception.getMessage());
            failureLogged = true;
        }
    }

    private void syncWorld(Object map, Object layerKey, World world) throws ReflectiveOperationException {
        Class<?> worldIdClass = Class.forName("xyz.jpenilla.squaremap.api.WorldIdentifier");
        NamespacedKey bukkitKey = world.getKey();
        Object worldId = worldIdClass.getMethod("create", String.class, String.class)
                .invoke(null, bukkitKey.getNamespace(), bukkitKey.getKey());
        @SuppressWarnings("unchecked")
        Optional<Object> optionalSquaremapWorld = (Optional<Object>) call(map, "getWorldIfEnabled", worldId);
        // Empty when squaremap is not rendering this world, so nothing is added or removed there.
        if (optionalSquaremapWorld.isEmpty()) return;
        Object squaremapWorld = optionalSquaremapWorld.get();
        Object registry = call(squaremapWorld, "layerRegistry");
        // The old layer is removed before anything else so registering the rebuilt layer under the
        // same key does not collide, and so disabled worlds lose their markers.
        if ((Boolean) call(registry, "hasEntry", layerKey)) call(registry, "unregister", layerKey);
        // A world where LandWard is off, or any world while the integration is off, keeps no
        // layer, so its claims disappear.
        if (!plugin.isLandWorld(world) || !plugin.getConfig().getBoolean("integrations.squaremap.enabled", true)) return;

        Object layer = layer();
        for (ClaimedChunk claim : lands.claims()) {
            if (!claim.position().worldId().equals(world.getUID())) continue;
            Land land = lands.land(claim.landId()).orElse(null);
            if (land == null) continue;
            // Marker keys hold only chunk coordinates, because each layer belongs to one world.
            call(layer, "addMarker",
                    key("claim_" + claim.position().x() + "_" + claim.position().z()),
                    marker(land, claim));
        }
        // Registered only after all markers are added, so the world never shows a half-filled
        // LandWard layer.
        call(registry, "register", layerKey, layer);
    }

    private Object key(String value) throws ReflectiveOperationException {
        Class<?> keyClass = Class.forName("xyz.jpenilla.squaremap.api.Key");
        return keyClass.getMethod("of", String.class).invoke(null, value);
    }

    private Object layer() throws ReflectiveOperationException {
        Class<?> providerClass = Class.forName("xyz.jpenilla.squaremap.api.SimpleLayerProvider");
        Object builder = providerClass.getMethod("builder", String.class).invoke(null, "LandWard Claims");
        // true is boxed to Boolean, which matches the boolean parameter after wrap.
        call(builder, "showControls", true);
        call(builder, "defaultHidden", false);
        return call(builder, "build");
    }

    private Object marker(Land land, ClaimedChunk claim) throws ReflectiveOperationException {
        Class<?> pointClass = Class.forName("xyz.jpenilla.squaremap.api.Point");
        Method point = pointClass.getMethod("of", double.class, double.class);
        int minX = claim.position().minBlockX();
        int minZ = claim.position().minBlockZ();
        // The four corners run min-min, max-min, max-max and min-max, tracing the chunk's outline
        // in order.
        Object points = List.of(
                point.invoke(null, Double.valueOf(minX), Double.valueOf(minZ)),
                point.invoke(null, Double.valueOf(claim.position().maxBlockXExclusive()), Double.valueOf(minZ)),
                point.invoke(null, Double.valueOf(claim.position().maxBlockXExclusive()),
                        Double.valueOf(claim.position().maxBlockZExclusive())),
                point.invoke(null, Double.valueOf(minX), Double.valueOf(claim.position().maxBlockZExclusive())));
        Class<?> markerClass = Class.forName("xyz.jpenilla.squaremap.api.marker.Marker");
        Object polygon = markerClass.getMethod("polygon", List.class).invoke(null, points);
        Class<?> optionsClass = Class.forName("xyz.jpenilla.squaremap.api.marker.MarkerOptions");
        Object options = optionsClass.getMethod("builder").invoke(null);
        Color color = lands.isAdministrative(land) ? ADMIN_PURPLE : Color.GREEN;
        String tooltip = (lands.isAdministrative(land) ? "LandWard admin claim: " : "LandWard: ")
                + escapeHtml(plugin.landName(land, LocaleCatalog.configured(plugin.getConfig().getString("language.default"))));
        call(options, "strokeColor", color);
        call(options, "fillColor", color);
        // 0.20d is boxed to Double, which matches a double parameter after wrap.
        call(options, "fillOpacity", 0.20d);
        call(options, "hoverTooltip", tooltip);
        // Options are applied to the polygon after all builder calls, so they carry the colors and
        // tooltip set above.
        call(polygon, "markerOptions", options);
        return polygon;
    }

    /**
     * Uses the same matching as BlueMap's invoke: the first public method whose name and argument
     * count match and whose non-null arguments fit the wrapped parameter types.
     */
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        Method best = null;
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Class<?>[] params = method.getParameterTypes();
            boolean matches = true;
            for (int i = 0; i < params.length; i++) {
                if (args[i] != null && !wrap(params[i]).isInstance(args[i])) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                best = method;
                break;
            }
        }
        if (best == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        return best.invoke(target, args);
    }

    private static String escapeHtml(String value) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static Class<?> wrap(Class<?> primitive) {
        // Only boolean and double are boxed, matching the primitive parameter types this class
        // passes boxed values for.
        if (!primitive.isPrimitive()) return primitive;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == double.class) return Double.class;
        return primitive;
    }
}

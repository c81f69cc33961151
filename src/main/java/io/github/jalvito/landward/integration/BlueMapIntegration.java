/*
 * Mirrors LandWard claims onto BlueMap as one rectangle marker per claimed chunk, and reaches
 * BlueMap's API only through reflection. registerReadinessListener gives BlueMap a callback that
 * schedules sync on the server thread when BlueMap's API becomes available.
 * unregisterReadinessListener withdraws that same callback. sync first removes the set keyed
 * SET_ID from every map. If the integration is enabled, it then passes each claim to syncClaim,
 * which adds the set to any map of the claim's world that lacks it and puts a ShapeMarker from
 * marker into it. Reflective calls on API objects go through invoke, and only the first failure is
 * logged.
 */
package io.github.jalvito.landward.integration;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.locale.LocaleCatalog;
import io.github.jalvito.landward.model.ClaimedChunk;
import io.github.jalvito.landward.model.Land;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Optional BlueMap bridge based on reflection so no dependency is required.
 */
public final class BlueMapIntegration {
    /**
     * Key of LandWard's marker set in each BlueMap map's marker-set map; clearing and filling both
     * use it, so it must stay the same across the two steps.
     */
    private static final String SET_ID = "landward.claims";
    private final LandWardPlugin plugin;
    private final LandManager landManager;
    /**
     * Set by the first logged failure and never reset, so later failures from registration or sync
     * stay silent for this instance's lifetime.
     */
    private boolean failureLogged;
    /**
     * Keeps the exact Consumer handed to BlueMap, because unregistering has to pass back the same
     * reference; non-null also means registration already happened.
     */
    private Consumer<Object> readinessListener;

    public BlueMapIntegration(LandWardPlugin plugin, LandManager landManager) {
        this.plugin = plugin;
        this.landManager = landManager;
    }

    /** Registers for BlueMap's readiness callback when available. */
    public void registerReadinessListener() {
        Plugin blueMap = plugin.getServer().getPluginManager().getPlugin("BlueMap");
        // The non-null listener check stops a second call from registering a duplicate callback,
        // which would make every BlueMap enable run sync twice.
        if (!plugin.getConfig().getBoolean("integrations.bluemap.enabled", true)
                || blueMap == null || !blueMap.isEnabled() || readinessListener != null) return;
        try {
            Class<?> api = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            // The API instance BlueMap passes in is ignored; sync looks it up again, and runTask
            // moves the work onto the Bukkit main thread for the next tick.
            readinessListener = instance -> plugin.getServer().getScheduler().runTask(plugin, this::sync);
            api.getMethod("onEnable", Consumer.class).invoke(null, readinessListener);
        } catch (ReflectiveOperationException exception) {
            logFailure("BlueMap was detected but its readiness callback could not be registered", exception);
        }
    }

    /** Removes the readiness callback while LandWard is disabling. */
    public void unregisterReadinessListener() {
        if (readinessListener == null) return;
        try {
            Class.forName("de.bluecolored.bluemap.api.BlueMapAPI")
                    .getMethod("unregisterListener", Consumer.class).invoke(null, readinessListener);
        } catch (ReflectiveOperationException ignored) {
            // Nothing to unregister if BlueMap's API is unavailable.
        } finally {
            // Cleared even when the reflective call fails, so a later registerReadinessListener is
            // not blocked by a stale reference.
            readinessListener = null;
        }
    }

    /**
     * Rebuilds the LandWard marker set on every BlueMap map from the current claims; with the
     * integration turned off in config, the sets are only removed.
     */
    public void sync() {
        Plugin blueMap = plugin.getServer().getPluginManager().getPlugin("BlueMap");
        if (blueMap == null || !blueMap.isEnabled()) return;
        try {
            Class<?> apiClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            @SuppressWarnings("unchecked")
            Optional<Object> optional = (Optional<Object>) apiClass.getMethod("getInstance").invoke(null);
            // Empty while BlueMap's API is not loaded yet; the readiness callback runs sync again
            // once it is.
            if (optional.isEmpty()) return;
            Object api = optional.get();
            // Clearing happens before the config check, so turning the integration off still
            // removes markers that were drawn earlier.
            clearExistingMarkerSets(api);
            if (!plugin.getConfig().getBoolean("integrations.bluemap.enabled", true)) return;
            for (ClaimedChunk claim : landManager.claims()) syncClaim(api, claim);
        } catch (ReflectiveOperationException | ClassCastException exception) {
            logFailure("BlueMap was detected but markers could not be synchronized", exception);
        }
    }

    private void logFailure(String message, Exception exception) {
        if (failureLogged) return;
        plugin.getLogger().warning(message + ": " + exception.getMessage());
        failureLogged = true;
    }

    private void clearExistingMarkerSets(Object api) throws ReflectiveOperationException {
        @SuppressWarnings("unchecked")
        Collection<Object> maps = (Collection<Object>) invoke(api, "getMaps");
        for (Object map : maps) {
            @SuppressWarnings("unchecked")
            Map<String, Object> sets = (Map<String, Object>) invoke(map, "getMarkerSets");
            // Removing a key that is absent does nothing, so maps that never held LandWard's set
            // are unaffected.
            sets.remove(SET_ID);
        }
    }

    private void syncClaim(Object api, ClaimedChunk claim) throws ReflectiveOperationException {
        World world = Bukkit.getWorld(claim.position().worldId());
        Land land = landManager.land(claim.landId()).orElse(null);
        // Claims are skipped when their world is not loaded, their land no longer resolves, or
        // LandWard is off in that world.
        if (world == null || land == null || !plugin.isLandWorld(world)) return;

        @SuppressWarnings("unchecked")
        Optional<Object> optionalBlueWorld = (Optional<Object>) invoke(api, "getWorld", world);
        if (optionalBlueWorld.isEmpty()) return;
        @SuppressWarnings("unchecked")
        Collection<Object> maps = (Collection<Object>) invoke(optionalBlueWorld.get(), "getMaps");
        // One new set is built per claim but is inserted only into maps that lack the key; after
        // clearing, the first claim on a map supplies the set. The same instance can end up in
        // several maps of one world.
        Object set = markerSet(land, claim);
        for (Object map : maps) {
            @SuppressWarnings("unchecked")
            Map<String, Object> sets = (Map<String, Object>) invoke(map, "getMarkerSets");
            Object targetSet = sets.get(SET_ID);
            if (targetSet == null) {
                targetSet = set;
                sets.put(SET_ID, targetSet);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> markers = (Map<String, Object>) invoke(targetSet, "getMarkers");
            // Keyed by markerId, so re-adding a chunk replaces its marker instead of duplicating
            // it.
            markers.put(markerId(claim), marker(world, land, claim));
        }
    }

    private Object markerSet(Land land, ClaimedChunk claim) throws ReflectiveOperationException {
        Class<?> markerSetClass = Class.forName("de.bluecolored.bluemap.api.markers.MarkerSet");
        Constructor<?> constructor = markerSetClass.getConstructor(String.class, boolean.class, boolean.class);
        return constructor.newInstance("LandWard Claims", true, false);
    }

    private Object marker(World world, Land land, ClaimedChunk claim) throws ReflectiveOperationException {
        int minX = claim.position().minBlockX();
        int minZ = claim.position().minBlockZ();
        Class<?> shapeClass = Class.forName("de.bluecolored.bluemap.api.math.Shape");
        Object shape = shapeClass.getMethod("createRect", double.class, double.class, double.class, double.class)
                .invoke(null, (double) minX, (double) minZ,
                        (double) claim.position().maxBlockXExclusive(),
                        (double) claim.position().maxBlockZExclusive());
        Class<?> markerClass = Class.forName("de.bluecolored.bluemap.api.markers.ShapeMarker");
        // Drawn one block above sea level; for example, sea level 63 gives a marker height of
        // 64.0.
        float markerY = world.getSeaLevel() + 1.0f;
        Object marker = markerClass.getConstructor(String.class, shapeClass, float.class)
                .newInstance(plugin.landName(land, LocaleCatalog.configured(plugin.getConfig().getString("language.default"))), shape, markerY);
        // Boolean false matches the boolean parameter because wrap maps boolean to Boolean for the
        // isInstance check.
        invoke(marker, "setDepthTestEnabled", false);
        // Non-administrative land keeps the ShapeMarker's own default colors.
        if (landManager.isAdministrative(land)) {
            // Administrative land is drawn in purple.
            Class<?> colorClass = Class.forName("de.bluecolored.bluemap.api.math.Color");
            Object outline = colorClass.getConstructor(int.class, int.class, int.class).newInstance(168, 85, 247);
            Object fill = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                    .newInstance(168, 85, 247, 0.20f);
            invoke(marker, "setColors", outline, fill);
        }
        invoke(marker, "setDetail",
                (landManager.isAdministrative(land) ? "LandWard admin claim: " : "LandWard claim: ")
                        + escapeHtml(plugin.landName(land, LocaleCatalog.configured(plugin.getConfig().getString("language.default")))));
        return marker;
    }

    private static String escapeHtml(String value) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; for example, "<a&b>" becomes "&lt;a&amp;b&gt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String markerId(ClaimedChunk claim) {
        // Includes the world id, so identical chunk coordinates in different worlds get distinct
        // ids; for example, chunk 3,-2 in world U gives "chunk_U_3_-2".
        return "chunk_" + claim.position().worldId() + "_" + claim.position().x() + "_" + claim.position().z();
    }

    /**
     * Finds a public method by name, argument count, and whether each non-null argument is an
     * instance of the (wrapped) parameter type. A null argument matches any parameter. The first
     * match in getMethods order is used.
     */
    private static Object invoke(Object target, String name, Object... args) throws ReflectiveOperationException {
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
        // NoSuchMethodException is a ReflectiveOperationException, so callers report it through
        // their existing catch blocks.
        if (best == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        return best.invoke(target, args);
    }

    private static Class<?> wrap(Class<?> primitive) {
        // Only boolean and float are boxed here, because those are the primitive parameter types
        // this class passes boxed values for.
        if (!primitive.isPrimitive()) return primitive;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == float.class) return Float.class;
        return primitive;
    }
}

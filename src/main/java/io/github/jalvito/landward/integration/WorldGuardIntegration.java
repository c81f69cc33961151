/*
 * Asks WorldGuard, entirely through reflection, whether PvP is denied at a location and whether a
 * chunk touches any existing region. Each public check walks the same chain,
 * WorldGuard.getInstance to platform to region container, before running either a PvP flag query
 * or a scan over a world's regions. Every reflective call goes through invokeMethod, which matches
 * methods by name and runtime argument types. A failed query counts as blocking, and each kind of
 * failure is logged only once through two flags shared across calls.
 */
package io.github.jalvito.landward.integration;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.model.ChunkPosition;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;

/** Conservatively detects foreign WorldGuard regions to prevent claim overlaps. */
public final class WorldGuardIntegration {
    private final LandWardPlugin plugin;
    /**
     * Set after the first failed claim query so the warning is logged once; nothing resets it.
     */
    private boolean failureLogged;
    /**
     * Same one-time logging guard as failureLogged, kept separately for PvP query failures.
     */
    private boolean pvpFailureLogged;

    public WorldGuardIntegration(LandWardPlugin plugin) {
        this.plugin = plugin;
    }

    /** Returns whether WorldGuard says PvP is not allowed at the location; a failed query counts as blocked. */
    public boolean blocksPvp(final Location location) {
        // With WorldGuard missing or disabled, no PvP restriction comes from here.
        if (!plugin.getServer().getPluginManager().isPluginEnabled("WorldGuard"))
            return false;
        try {
            var worldGuard = Class.forName("com.sk89q.worldguard.WorldGuard").getMethod("getInstance").invoke(null);
            var platform = invoke(worldGuard, "getPlatform");
            var container = invoke(platform, "getRegionContainer");
            var query = invoke(container, "createQuery");
            // BukkitAdapter has several adapt overloads, and invokeMethod picks the one accepting
            // a Bukkit Location from the argument's runtime type.
            var adaptedLocation = invokeStatic("com.sk89q.worldedit.bukkit.BukkitAdapter", "adapt", location);
            var stateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag");
            // queryState takes the flags as varargs, so reflection must pass a StateFlag[] of
            // length one rather than the flag itself.
            var flags = Array.newInstance(stateFlagClass, 1);
            Array.set(flags, 0, Class.forName("com.sk89q.worldguard.protection.flags.Flags").getField("PVP").get(null));
            var queryState = query.getClass().getMethod(
                "queryState",
                Class.forName("com.sk89q.worldedit.util.Location"),
                Class.forName("com.sk89q.worldguard.protection.association.RegionAssociable"),
                flags.getClass()
            );
            // queryState answers ALLOW, DENY or null where no region sets the flag; only DENY
            // blocks PvP. Null is passed as the RegionAssociable argument.
            return queryState.invoke(query, adaptedLocation, null, flags) instanceof Enum<?> state && state.name().equals("DENY");
        } catch (ReflectiveOperationException | ClassCastException exception) {
            if (!pvpFailureLogged) {
                plugin.getLogger().warning("WorldGuard PvP rules could not be queried; PvP controls are disabled: " + exception.getMessage());
                pvpFailureLogged = true;
            }
            return true;
        }
    }

    /**
     * Answers true when the chunk overlaps any region of the world or when querying fails. Answers
     * false when either config switch is off (both default to true), when no WorldGuard plugin is
     * registered, or when the world has no region manager.
     */
    public boolean blocksClaim(final World world, final ChunkPosition chunk) {
        if (!plugin.getConfig().getBoolean("integrations.worldguard.enabled", true)
            || !plugin.getConfig().getBoolean("integrations.worldguard.deny-any-overlap", true)
            || plugin.getServer().getPluginManager().getPlugin("WorldGuard") == null) {
            return false;
        }

        try {
            var worldGuard = Class.forName("com.sk89q.worldguard.WorldGuard").getMethod("getInstance").invoke(null);
            var platform = invoke(worldGuard, "getPlatform");
            var container = invoke(platform, "getRegionContainer");
            var adaptedWorld = invokeStatic("com.sk89q.worldedit.bukkit.BukkitAdapter", "adapt", world);
            var regionManager = invoke(container, "get", adaptedWorld);
            if (regionManager == null) {
                return false;
            }

            // Only the map's values, the region objects, are used; the keys are ignored.
            Map<?, ?> regions = (Map<?, ?>) invoke(regionManager, "getRegions");
            return overlapsAnyRegion(regions, chunk);
        } catch (ReflectiveOperationException | ClassCastException ex) {
            if (!failureLogged) {
                plugin.getLogger().warning("WorldGuard was detected but could not be queried. Claims are denied to protect its regions: " + ex.getMessage());
                failureLogged = true;
            }
            return true;
        }
    }

    private boolean overlapsAnyRegion(Map<?, ?> regions, ChunkPosition chunk) throws ReflectiveOperationException {
        // Chunk coordinates become block bounds, so chunk x 3 covers blocks 48..63 and chunk x -1
        // covers -16..-1, because the shift keeps the sign.
        int minChunkX = chunk.x() << 4;
        int maxChunkX = minChunkX + 15;
        int minChunkZ = chunk.z() << 4;
        int maxChunkZ = minChunkZ + 15;

        for (Object region : regions.values()) {
            Object minimum = invoke(region, "getMinimumPoint");
            Object maximum = invoke(region, "getMaximumPoint");

            // Clips the region's bounding box to the chunk; for example, a region spanning x
            // 50..100 gives 50..63, and an empty range on either axis skips the region.
            int startX = Math.max(minChunkX, coordinate(minimum, "x"));
            int endX = Math.min(maxChunkX, coordinate(maximum, "x"));
            int startZ = Math.max(minChunkZ, coordinate(minimum, "z"));
            int endZ = Math.min(maxChunkZ, coordinate(maximum, "z"));
            if (startX > endX || startZ > endZ) {
                continue;
            }

            // Overlapping bounding boxes do not prove that the region's shape covers a column, so
            // every column in the intersection is tested with contains at the region's minimum y.
            int y = coordinate(minimum, "y");
            for (int x = startX; x <= endX; x++) {
                for (int z = startZ; z <= endZ; z++) {
                    // The boxed Integer arguments match an int-parameter overload of at only
                    // because wrap maps int to Integer.
                    Object point = invokeStatic("com.sk89q.worldedit.math.BlockVector3", "at", x, y, z);
                    if ((boolean) invoke(region, "contains", point)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The reflective result is unboxed to int, so the getter must return an Integer at runtime or
     * a ClassCastException follows.
     */
    private static int coordinate(Object vector, String method) throws ReflectiveOperationException {
        return (int) invoke(vector, method);
    }

    private static Object invokeStatic(String className, String method, Object... arguments) throws ReflectiveOperationException {
        return invokeMethod(Class.forName(className), null, method, arguments);
    }

    private static Object invoke(Object target, String method, Object... arguments) throws ReflectiveOperationException {
        return invokeMethod(target.getClass(), target, method, arguments);
    }

    /**
     * Scans public methods, inherited ones included, for the given name and argument count. A null
     * argument fits any parameter, and a non-null one must be an instance of the wrapped parameter
     * type. The first applicable method in getMethods order is invoked. If none fits,
     * NoSuchMethodException is thrown, and both public checks catch it as a reflective failure.
     */
    private static Object invokeMethod(Class<?> type, Object target, String name, Object... arguments) throws ReflectiveOperationException {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            boolean applicable = true;
            for (int index = 0; index < parameterTypes.length; index++) {
                if (arguments[index] != null && !wrap(parameterTypes[index]).isInstance(arguments[index])) {
                    applicable = false;
                    break;
                }
            }
            if (applicable) {
                return method.invoke(target, arguments);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * Only int and boolean are mapped to their boxed classes; other primitive types come back
     * unchanged, so boxed arguments never match those parameters.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type;
    }
}

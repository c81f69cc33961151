// Stand-in for BlueMap's de.bluecolored.bluemap.api.BlueMapAPI: only what LandWard calls.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** BlueMap's API once BlueMap is enabled: one map per server world, each holding marker sets. */
public final class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> ENABLE_LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile BlueMapAPI instance;
    private final Map<UUID, BlueMapWorld> worlds = new ConcurrentHashMap<>();

    private BlueMapAPI() {
    }

    /** The consumer is called each time BlueMap's API becomes available, at once when it already is. */
    public static void onEnable(Consumer<BlueMapAPI> consumer) {
        ENABLE_LISTENERS.add(consumer);
        BlueMapAPI api = instance;
        if (api != null) consumer.accept(api);
    }

    public static boolean unregisterListener(Consumer<BlueMapAPI> consumer) {
        return ENABLE_LISTENERS.remove(consumer);
    }

    /** Empty until BlueMap's API is available. */
    public static Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    /** Every map of every server world. */
    public Collection<BlueMapMap> getMaps() {
        List<BlueMapMap> maps = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) maps.addAll(world(world).getMaps());
        return maps;
    }

    /** The BlueMap world of a server world; empty for anything else. */
    public Optional<BlueMapWorld> getWorld(Object world) {
        return world instanceof World bukkitWorld ? Optional.of(world(bukkitWorld)) : Optional.empty();
    }

    private BlueMapWorld world(World world) {
        return worlds.computeIfAbsent(world.getUID(), _ -> new BlueMapWorld(world.getName()));
    }

    /** Stand-in hook: BlueMap's API becomes available and the enable listeners hear it. */
    public static void enable() {
        if (instance != null) return;
        BlueMapAPI api = new BlueMapAPI();
        instance = api;
        for (Consumer<BlueMapAPI> listener : ENABLE_LISTENERS) listener.accept(api);
    }

    /** Stand-in hook: forgets the API, its maps and its listeners (a new server starts). */
    public static void reset() {
        instance = null;
        ENABLE_LISTENERS.clear();
    }
}

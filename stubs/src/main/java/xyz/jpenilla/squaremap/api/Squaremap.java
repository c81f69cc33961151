// Stand-in for squaremap's xyz.jpenilla.squaremap.api.Squaremap: only what LandWard calls.
package xyz.jpenilla.squaremap.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;

/** squaremap's API: the stand-in maps every server world. */
public final class Squaremap {
    private final Map<WorldIdentifier, MapWorld> worlds = new ConcurrentHashMap<>();

    Squaremap() {
    }

    /** The mapped world with this identifier; empty when no server world has it. */
    public Optional<MapWorld> getWorldIfEnabled(WorldIdentifier identifier) {
        for (World world : Bukkit.getWorlds()) {
            NamespacedKey key = world.getKey();
            if (WorldIdentifier.create(key.getNamespace(), key.getKey()).equals(identifier))
                return Optional.of(worlds.computeIfAbsent(identifier, MapWorld::new));
        }
        return Optional.empty();
    }

    /** Stand-in hook: the worlds mapped so far. */
    public Map<WorldIdentifier, MapWorld> mapWorlds() {
        return worlds;
    }
}

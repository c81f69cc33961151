// Stand-in for BlueMap's de.bluecolored.bluemap.api.BlueMapMap: only what LandWard calls.
package de.bluecolored.bluemap.api;

import de.bluecolored.bluemap.api.markers.MarkerSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One map of a world, with its marker sets by id. */
public final class BlueMapMap {
    private final String id;
    private final BlueMapWorld world;
    private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();

    BlueMapMap(String id, BlueMapWorld world) {
        this.id = id;
        this.world = world;
    }

    public String getId() {
        return id;
    }

    public BlueMapWorld getWorld() {
        return world;
    }

    /** The live marker sets: what is put here is shown on the map. */
    public Map<String, MarkerSet> getMarkerSets() {
        return markerSets;
    }
}

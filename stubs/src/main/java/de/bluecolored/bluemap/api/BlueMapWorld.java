// Stand-in for BlueMap's de.bluecolored.bluemap.api.BlueMapWorld: only what LandWard calls.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.List;

/** A world BlueMap renders; the stand-in renders each world into one map named after it. */
public final class BlueMapWorld {
    private final String id;
    private final List<BlueMapMap> maps;

    BlueMapWorld(String id) {
        this.id = id;
        this.maps = List.of(new BlueMapMap(id, this));
    }

    public String getId() {
        return id;
    }

    public Collection<BlueMapMap> getMaps() {
        return maps;
    }
}

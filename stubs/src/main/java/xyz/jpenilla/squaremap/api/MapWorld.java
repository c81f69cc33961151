// Stand-in for squaremap's xyz.jpenilla.squaremap.api.MapWorld: only what LandWard calls.
package xyz.jpenilla.squaremap.api;

/** A world squaremap renders, with its layers. */
public final class MapWorld {
    private final WorldIdentifier identifier;
    private final Registry<LayerProvider> layers = new Registry<>();

    MapWorld(WorldIdentifier identifier) {
        this.identifier = identifier;
    }

    public WorldIdentifier identifier() {
        return identifier;
    }

    public Registry<LayerProvider> layerRegistry() {
        return layers;
    }
}

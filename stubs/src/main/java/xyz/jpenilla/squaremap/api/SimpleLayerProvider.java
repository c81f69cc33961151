// Stand-in for squaremap's xyz.jpenilla.squaremap.api.SimpleLayerProvider: only what LandWard calls.
package xyz.jpenilla.squaremap.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import xyz.jpenilla.squaremap.api.marker.Marker;

/** A layer that holds the markers added to it by key. */
public final class SimpleLayerProvider implements LayerProvider {
    private final String label;
    private final boolean showControls;
    private final boolean defaultHidden;
    private final Map<Key, Marker> markers = new ConcurrentHashMap<>();

    private SimpleLayerProvider(String label, boolean showControls, boolean defaultHidden) {
        this.label = label;
        this.showControls = showControls;
        this.defaultHidden = defaultHidden;
    }

    public static Builder builder(String label) {
        return new Builder(label);
    }

    /** Adds the marker, in place of one added before under the key. */
    public void addMarker(Key key, Marker marker) {
        markers.put(key, marker);
    }

    public Map<Key, Marker> registeredMarkers() {
        return Map.copyOf(markers);
    }

    @Override
    public String getLabel() {
        return label;
    }

    public boolean showControls() {
        return showControls;
    }

    public boolean defaultHidden() {
        return defaultHidden;
    }

    @Override
    public Collection<Marker> getMarkers() {
        return List.copyOf(markers.values());
    }

    /**
     * The stub's builder keeps only the label and the two flags, while squaremap's builder also
     * sets a layer priority and a z-index.
     */
    public static final class Builder {
        private final String label;
        private boolean showControls;
        private boolean defaultHidden;

        private Builder(String label) {
            this.label = label;
        }

        public Builder showControls(boolean showControls) {
            this.showControls = showControls;
            return this;
        }

        public Builder defaultHidden(boolean defaultHidden) {
            this.defaultHidden = defaultHidden;
            return this;
        }

        public SimpleLayerProvider build() {
            return new SimpleLayerProvider(label, showControls, defaultHidden);
        }
    }
}

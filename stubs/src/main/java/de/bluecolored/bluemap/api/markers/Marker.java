// Stand-in for BlueMap's de.bluecolored.bluemap.api.markers.Marker: only what LandWard calls.
package de.bluecolored.bluemap.api.markers;

/** Something drawn on a map, with a label. */
public abstract class Marker {
    private final String label;

    protected Marker(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}

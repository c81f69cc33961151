// Stand-in for squaremap's xyz.jpenilla.squaremap.api.marker.Marker: only what LandWard calls.
package xyz.jpenilla.squaremap.api.marker;

import java.util.List;

import xyz.jpenilla.squaremap.api.Point;

/** Something drawn on a layer, with its options. */
public abstract class Marker {
    private MarkerOptions options = MarkerOptions.builder().build();

    /** A polygon through the points, closed back to the first. */
    public static Polygon polygon(List<Point> points) {
        return new Polygon(points);
    }

    public MarkerOptions markerOptions() {
        return options;
    }

    public Marker markerOptions(MarkerOptions.Builder builder) {
        this.options = builder.build();
        return this;
    }
}

// Stand-in for squaremap's xyz.jpenilla.squaremap.api.marker.Polygon: only what LandWard calls.
package xyz.jpenilla.squaremap.api.marker;

import java.util.List;

import xyz.jpenilla.squaremap.api.Point;

/** A closed polygon. */
public final class Polygon extends Marker {
    private final List<Point> mainPolygon;

    Polygon(List<Point> mainPolygon) {
        this.mainPolygon = List.copyOf(mainPolygon);
    }

    public List<Point> mainPolygon() {
        return mainPolygon;
    }
}

// Stand-in for squaremap's xyz.jpenilla.squaremap.api.LayerProvider: only what LandWard calls.
package xyz.jpenilla.squaremap.api;

import java.util.Collection;

import xyz.jpenilla.squaremap.api.marker.Marker;

/** A layer of markers drawn on a world. */
public interface LayerProvider {
    String getLabel();

    Collection<Marker> getMarkers();
}

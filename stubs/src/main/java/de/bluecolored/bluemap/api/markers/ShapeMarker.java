// Stand-in for BlueMap's de.bluecolored.bluemap.api.markers.ShapeMarker: only what LandWard calls.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

/** A flat shape drawn at one height; colours left unset keep the map's defaults. */
public final class ShapeMarker extends Marker {
    private final Shape shape;
    private final float shapeY;
    private boolean depthTestEnabled = true;
    private Color lineColor;
    private Color fillColor;
    private String detail;

    public ShapeMarker(String label, Shape shape, float shapeY) {
        super(label);
        this.shape = shape;
        this.shapeY = shapeY;
    }

    public Shape getShape() {
        return shape;
    }

    public float getShapeY() {
        return shapeY;
    }

    public boolean isDepthTestEnabled() {
        return depthTestEnabled;
    }

    public void setDepthTestEnabled(boolean enabled) {
        this.depthTestEnabled = enabled;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setColors(Color lineColor, Color fillColor) {
        this.lineColor = lineColor;
        this.fillColor = fillColor;
    }

    /** HTML shown when the marker is clicked. */
    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}

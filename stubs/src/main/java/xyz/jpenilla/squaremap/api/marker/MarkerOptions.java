// Stand-in for squaremap's xyz.jpenilla.squaremap.api.marker.MarkerOptions: only what LandWard calls.
package xyz.jpenilla.squaremap.api.marker;

import java.awt.Color;

/** How a marker is drawn (unset colours are the map's own), and the tooltip shown when hovering it. */
public final class MarkerOptions {
    /**
     * The stub keeps only these four options, while squaremap's MarkerOptions also has stroke and
     * fill switches, stroke weight and opacity, and a click tooltip.
     */
    private final Color strokeColor;
    private final Color fillColor;
    private final double fillOpacity;
    private final String hoverTooltip;

    private MarkerOptions(Builder builder) {
        this.strokeColor = builder.strokeColor;
        this.fillColor = builder.fillColor;
        this.fillOpacity = builder.fillOpacity;
        this.hoverTooltip = builder.hoverTooltip;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Color strokeColor() {
        return strokeColor;
    }

    public Color fillColor() {
        return fillColor;
    }

    public double fillOpacity() {
        return fillOpacity;
    }

    public String hoverTooltip() {
        return hoverTooltip;
    }

    public static final class Builder {
        private Color strokeColor;
        private Color fillColor;
        private double fillOpacity = 1.0;
        private String hoverTooltip;

        private Builder() {
        }

        public Builder strokeColor(Color strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder fillColor(Color fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        public Builder fillOpacity(double fillOpacity) {
            this.fillOpacity = fillOpacity;
            return this;
        }

        public Builder hoverTooltip(String hoverTooltip) {
            this.hoverTooltip = hoverTooltip;
            return this;
        }

        public MarkerOptions build() {
            return new MarkerOptions(this);
        }
    }
}

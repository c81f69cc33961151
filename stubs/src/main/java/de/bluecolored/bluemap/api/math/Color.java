// Stand-in for BlueMap's de.bluecolored.bluemap.api.math.Color: only what LandWard calls.
package de.bluecolored.bluemap.api.math;

/** An RGB colour with an alpha from 0 (clear) to 1 (opaque). */
public final class Color {
    private final int red;
    private final int green;
    private final int blue;
    private final float alpha;

    public Color(int red, int green, int blue) {
        this(red, green, blue, 1f);
    }

    public Color(int red, int green, int blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    @Override
    public String toString() {
        return "rgba(" + red + "," + green + "," + blue + "," + alpha + ")";
    }
}

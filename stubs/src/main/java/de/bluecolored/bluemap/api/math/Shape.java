// Stand-in for BlueMap's de.bluecolored.bluemap.api.math.Shape: only what LandWard calls.
package de.bluecolored.bluemap.api.math;

/** A polygon in the x/z plane. */
public final class Shape {
    private final double[] points;

    private Shape(double... points) {
        this.points = points;
    }

    /** The rectangle with the corners (x1, z1) and (x2, z2). */
    public static Shape createRect(double x1, double z1, double x2, double z2) {
        return new Shape(x1, z1, x2, z1, x2, z2, x1, z2);
    }

    public int getPointCount() {
        return points.length / 2;
    }

    /** The corners as {@code (x,z)}, space separated. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < points.length; i += 2)
            text.append(i == 0 ? "" : " ").append('(').append(number(points[i])).append(',').append(number(points[i + 1])).append(')');
        return text.toString();
    }

    private static String number(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }
}

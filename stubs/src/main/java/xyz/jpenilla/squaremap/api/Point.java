// Stand-in for squaremap's xyz.jpenilla.squaremap.api.Point: only what LandWard calls.
package xyz.jpenilla.squaremap.api;

/** A point in the x/z plane. */
public record Point(double x, double z) {
    public static Point of(double x, double z) {
        return new Point(x, z);
    }
}

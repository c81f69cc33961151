// Stand-in for Paper's org.bukkit.WorldBorder: a square border around the world centre.
package org.bukkit;

public final class WorldBorder {
    private double size = 59_999_968;
    private double centerX;
    private double centerZ;

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        // Stores any size; Paper throws for one out of range.
        this.size = size;
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public boolean isInside(Location location) {
        double half = size / 2;
        return Math.abs(location.getX() - centerX) <= half && Math.abs(location.getZ() - centerZ) <= half;
    }
}

// Stand-in for Bukkit's Vector: a mutable 3D vector.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable {
    /**
     * No equals here, so vectors match only as one object; Bukkit's compares parts within an
     * epsilon.
     */
    private double x, y, z;

    public Vector() { }

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setX(double x) { this.x = x; return this; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector setZ(double z) { this.z = z; return this; }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double distance(Vector v) { return clone().subtract(v).length(); }

    /** Divides by the length; a zero vector gives NaN parts, as Bukkit's does. */
    public Vector normalize() { return multiply(1 / length()); }

    /** Turns the vector about the y axis by the angle in radians. */
    public Vector rotateAroundY(double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        double nx = c * x + s * z;
        double nz = -s * x + c * z;
        x = nx;
        z = nz;
        return this;
    }

    public Location toLocation(World world) { return new Location(world, x, y, z); }

    @Override public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    /**
     * Bukkit's prints full doubles; this rounds, so 0.125,1,-3 shows as 0.13,1.00,-3.00.
     */
    @Override public String toString() { return String.format(java.util.Locale.ROOT, "%.2f,%.2f,%.2f", x, y, z); }
}

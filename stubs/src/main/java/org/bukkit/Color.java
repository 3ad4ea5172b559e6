// Stand-in for Bukkit's Color: an ARGB colour value.
package org.bukkit;

/**
 * Equal parts don't make equal colours here (no equals override), unlike Bukkit's Color, which
 * compares its parts.
 */
public final class Color {
    public static final Color WHITE = fromRGB(255, 255, 255);

    private final int alpha, red, green, blue;

    private Color(int alpha, int red, int green, int blue) {
        if ((alpha | red | green | blue) >>> 8 != 0) throw new IllegalArgumentException("colour parts must be 0-255");
        this.alpha = alpha; this.red = red; this.green = green; this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) { return new Color(255, red, green, blue); }
    public static Color fromARGB(int alpha, int red, int green, int blue) { return new Color(alpha, red, green, blue); }

    public int getAlpha() { return alpha; }
    public int getRed() { return red; }
    public int getGreen() { return green; }
    public int getBlue() { return blue; }

    @Override public String toString() { return String.format("#%02x%02x%02x%02x", alpha, red, green, blue); }
}

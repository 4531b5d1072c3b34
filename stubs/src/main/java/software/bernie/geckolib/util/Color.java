// Stand-in for GeckoLib 4's Color: a packed ARGB colour value.
package software.bernie.geckolib.util;

public final class Color {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public static Color ofRGB(float red, float green, float blue) {
        return ofRGBA(red, green, blue, 1f);
    }

    public static Color ofRGBA(float red, float green, float blue, float alpha) {
        return new Color(channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue));
    }

    private static int channel(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }

    public int argbInt() {
        return this.argb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color other && other.argb == this.argb;
    }

    @Override
    public int hashCode() {
        return this.argb;
    }
}

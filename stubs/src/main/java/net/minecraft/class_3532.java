// Stand-in for Minecraft 1.21.1's MathHelper (net.minecraft.util.math.MathHelper): the scalar helpers the mod calls.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    /** sin(radians) */
    public static float method_15374(float value) {
        // This uses exact Math.sin and Math.cos, whereas MathHelper reads a precomputed sine
        // table, so the game's values can differ slightly from these.
        return (float) Math.sin(value);
    }

    /** cos(radians) */
    public static float method_15362(float value) {
        return (float) Math.cos(value);
    }

    /** floor(double) to int */
    public static int method_15357(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    /** clamp(int) */
    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** clamp(float) */
    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(double) */
    public static double method_15350(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** lerp(delta, start, end) */
    public static double method_16436(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** lerp(delta, start, end) */
    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** lerpAngleDegrees(delta, start, end): along the shorter way round. */
    public static float method_17821(float delta, float start, float end) {
        return start + delta * method_15393(end - start);
    }

    /** wrapDegrees(double) into [-180, 180). */
    public static double method_15338(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** wrapDegrees(float) into [-180, 180). */
    public static float method_15393(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
}

// Stand-in for Minecraft 1.21.1's Random (net.minecraft.util.math.random.Random): a seeded random source (the same 48-bit LCG as java.util.Random).
package net.minecraft;

public interface class_5819 {
    /** create(): seeded from the clock and a counter. */
    static class_5819 method_43047() {
        return method_43049(System.nanoTime() ^ Double.doubleToLongBits(Math.random()));
    }

    /** create(seed) */
    static class_5819 method_43049(long seed) {
        java.util.Random random = new java.util.Random(seed);
        return new class_5819() {
            @Override public void method_43052(long s) { random.setSeed(s); }
            @Override public int method_43048(int bound) { return random.nextInt(bound); }
            @Override public boolean method_43056() { return random.nextBoolean(); }
            @Override public float method_43057() { return random.nextFloat(); }
            @Override public double method_43058() { return random.nextDouble(); }
        };
    }

    /** setSeed */
    void method_43052(long seed);

    /** nextInt(bound): 0 (inclusive) to bound (exclusive). */
    int method_43048(int bound);

    /** nextBoolean */
    boolean method_43056();

    /** nextFloat: 0 to 1. */
    float method_43057();

    /** nextDouble: 0 to 1. */
    double method_43058();
}

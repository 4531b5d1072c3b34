// Stand-in for Minecraft 1.21.1's ChunkSectionPos (net.minecraft.util.math.ChunkSectionPos): section coordinates with the real 22/20/22-bit long packing.
package net.minecraft;

public class class_4076 extends class_2382 {

    private class_4076(int x, int y, int z) {
        super(x, y, z);
    }

    /** from(sectionX, sectionY, sectionZ) */
    public static class_4076 method_18676(int x, int y, int z) {
        return new class_4076(x, y, z);
    }

    /** asLong(x, y, z): x in the top 22 bits, z in the next 22, y in the low 20. */
    public static long method_18685(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    /** unpackX */
    public static int method_18686(long packed) {
        return (int) (packed >> 42);
    }

    /** unpackY */
    public static int method_18689(long packed) {
        return (int) (packed << 44 >> 44);
    }

    /** unpackZ */
    public static int method_18690(long packed) {
        return (int) (packed << 22 >> 42);
    }
}

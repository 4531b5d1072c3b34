// Stand-in for Minecraft 1.21.1's BlockPos (net.minecraft.util.math.BlockPos): integer block coordinates with the real 26/12/26-bit long packing.
package net.minecraft;

public class class_2338 extends class_2382 {
    private static final int SIZE_BITS_X = 26;
    private static final int SIZE_BITS_Z = 26;
    private static final int SIZE_BITS_Y = 64 - SIZE_BITS_X - SIZE_BITS_Z;
    private static final long BITS_X = (1L << SIZE_BITS_X) - 1L;
    private static final long BITS_Y = (1L << SIZE_BITS_Y) - 1L;
    private static final long BITS_Z = (1L << SIZE_BITS_Z) - 1L;
    private static final int BIT_SHIFT_Z = SIZE_BITS_Y;
    private static final int BIT_SHIFT_X = SIZE_BITS_Y + SIZE_BITS_Z;

    /** ORIGIN */
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** ofFloored(x, y, z) */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
    }

    /** ofFloored(Position) */
    public static class_2338 method_49638(class_2374 pos) {
        return method_49637(pos.method_10216(), pos.method_10214(), pos.method_10215());
    }

    /** asLong(x, y, z): x in the top 26 bits, z in the next 26, y in the low 12. */
    public static long method_10064(int x, int y, int z) {
        return ((long) x & BITS_X) << BIT_SHIFT_X | ((long) y & BITS_Y) | ((long) z & BITS_Z) << BIT_SHIFT_Z;
    }

    /** unpackLongX */
    public static int method_10061(long packed) {
        return (int) (packed << 64 - BIT_SHIFT_X - SIZE_BITS_X >> 64 - SIZE_BITS_X);
    }

    /** unpackLongY */
    public static int method_10071(long packed) {
        return (int) (packed << 64 - SIZE_BITS_Y >> 64 - SIZE_BITS_Y);
    }

    /** unpackLongZ */
    public static int method_10083(long packed) {
        return (int) (packed << 64 - BIT_SHIFT_Z - SIZE_BITS_Z >> 64 - SIZE_BITS_Z);
    }

    /** fromLong */
    public static class_2338 method_10092(long packed) {
        return new class_2338(method_10061(packed), method_10071(packed), method_10083(packed));
    }

    /** asLong() */
    public long method_10063() {
        return method_10064(method_10263(), method_10264(), method_10260());
    }

    /** up(): one block higher. */
    public class_2338 method_10084() {
        return new class_2338(method_10263(), method_10264() + 1, method_10260());
    }

    /** toImmutable: this; a Mutable returns a plain copy. */
    public class_2338 method_10062() {
        return this;
    }

    /** BlockPos.Mutable */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            this(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        /** set(x, y, z) */
        public class_2339 method_10103(int x, int y, int z) {
            setXYZ(x, y, z);
            return this;
        }

        /** set(x, y, z), floored */
        public class_2339 method_10102(double x, double y, double z) {
            return method_10103(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
        }

        @Override
        public class_2338 method_10062() {
            return new class_2338(method_10263(), method_10264(), method_10260());
        }
    }
}

// Stand-in for Minecraft 1.21.1's ChunkPos (net.minecraft.util.math.ChunkPos): chunk x/z with the real long packing (x low, z high).
package net.minecraft;

public class class_1923 {
    /** x */
    public final int field_9181;
    /** z */
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    /** toLong(x, z): x in the low 32 bits, z in the high 32. */
    public static long method_8331(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /** getPackedX */
    public static int method_8325(long pos) {
        return (int) (pos & 0xFFFFFFFFL);
    }

    /** getPackedZ */
    public static int method_8332(long pos) {
        return (int) (pos >>> 32 & 0xFFFFFFFFL);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(method_8331(field_9181, field_9180));
    }

    @Override
    public String toString() {
        return "[" + field_9181 + ", " + field_9180 + "]";
    }
}

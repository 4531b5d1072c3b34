// Stand-in for Minecraft 1.21.1's ChunkNibbleArray (net.minecraft.world.chunk.ChunkNibbleArray): 16x16x16 light levels, four bits each.
package net.minecraft;

public class class_2804 {
    /** Bytes of a full array: 4096 nibbles. */
    public static final int BYTES = 2048;

    /** Null until the first write; then two nibbles a byte, the even index in the low four bits. */
    private byte[] bytes;
    /** Level read everywhere while {@link #bytes} is null. */
    private final int defaultValue;

    public class_2804(int defaultValue) {
        this.defaultValue = defaultValue & 15;
    }

    public class_2804(byte[] bytes) {
        if (bytes.length != BYTES) {
            throw new IllegalArgumentException("ChunkNibbleArray should be " + BYTES + " bytes, not " + bytes.length);
        }
        this.bytes = bytes;
        this.defaultValue = 0;
    }

    /** copy */
    public class_2804 method_12144() {
        if (bytes == null) {
            return new class_2804(defaultValue);
        }
        return new class_2804(bytes.clone());
    }

    /** Level 0..15 at section-local x, y, z (each 0..15). */
    public int get(int x, int y, int z) {
        return get(index(x, y, z));
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    private int get(int index) {
        if (bytes == null) {
            return defaultValue;
        }
        int shift = (index & 1) << 2;
        return bytes[index >> 1] >> shift & 15;
    }
}

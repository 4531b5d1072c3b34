// Stand-in for Minecraft 1.21.1's ChunkSection (net.minecraft.world.chunk.ChunkSection): a 16x16x16 cube of block states.
package net.minecraft;

public class class_2826 {
    /** States by y << 8 | z << 4 | x; null means air. */
    private final class_2680[] states = new class_2680[4096];
    private int nonAir;

    public class_2826() {
    }

    /** isEmpty: no block other than air. */
    public boolean method_38292() {
        return nonAir == 0;
    }

    /** State at section-local x, y, z (each taken & 15). */
    public class_2680 getBlockState(int x, int y, int z) {
        class_2680 s = states[index(x, y, z)];
        return s != null ? s : class_2246.field_10124.method_9564();
    }

    /** Puts a state at section-local x, y, z; returns the one it replaced. */
    public class_2680 setBlockState(int x, int y, int z, class_2680 state) {
        int i = index(x, y, z);
        class_2680 old = states[i];
        class_2680 now = state == null || state.method_26215() ? null : state;
        states[i] = now;
        if (old != null) {
            nonAir--;
        }
        if (now != null) {
            nonAir++;
        }
        return old != null ? old : class_2246.field_10124.method_9564();
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }
}

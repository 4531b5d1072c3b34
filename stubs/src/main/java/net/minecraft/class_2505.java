// Stand-in for Minecraft 1.21.1's NbtSizeTracker (net.minecraft.nbt.NbtSizeTracker): caps how much NBT a read may take.
package net.minecraft;

public class class_2505 {
    private static final int MAX_DEPTH = 512;

    private final long maxBytes;
    private long allocatedBytes;
    private int depth;

    public class_2505(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /** of(maxBytes) */
    public static class_2505 method_53899(long maxBytes) {
        return new class_2505(maxBytes);
    }

    /** Counts bytes a tag takes; past the cap the read fails. */
    void add(long bytes) {
        if (allocatedBytes + bytes > maxBytes) {
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: "
                    + (allocatedBytes + bytes) + " bytes where max allowed: " + maxBytes);
        }
        allocatedBytes += bytes;
    }

    void pushStack() {
        if (depth >= MAX_DEPTH) {
            throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
        depth++;
    }

    void popStack() {
        depth--;
    }
}

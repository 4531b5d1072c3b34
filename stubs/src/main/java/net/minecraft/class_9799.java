// Stand-in for Minecraft 1.21.1's BufferAllocator (net.minecraft.client.util.BufferAllocator): remembers its size and whether it was closed; no native memory.
package net.minecraft;

public class class_9799 implements AutoCloseable {
    private final int size;
    private boolean closed;

    public class_9799(int size) {
        this.size = size;
    }

    @Override
    public void close() {
        closed = true;
    }
}

// Stand-in for Minecraft 1.21.1's BufferAllocator (net.minecraft.client.util.BufferAllocator): no native memory; size and closing are taken and dropped.
package net.minecraft;

public class class_9799 implements AutoCloseable {
    public class_9799(int size) {
    }

    @Override
    public void close() {
    }
}

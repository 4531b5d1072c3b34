// Stand-in for Minecraft 1.21.1's ClientChunkManager (net.minecraft.client.world.ClientChunkManager): loads, finds and unloads the client world's chunks.
package net.minecraft;

import java.util.function.Consumer;

public class class_631 {
    private final class_638 world;

    public class_631(class_638 world) {
        this.world = world;
    }

    /** isChunkLoaded. */
    public boolean method_12123(int x, int z) {
        return world.isChunkPresent(x, z);
    }

    /** getLightingProvider. */
    public class_3568 method_12130() {
        return world.method_22336();
    }

    /** setChunkMapCenter. */
    public void method_20317(int x, int z) {
    }

    /** unload: drops the chunk at that position. */
    public void method_2859(class_1923 pos) {
        world.unloadChunk(pos.field_9181, pos.field_9180);
    }

    /**
     * loadChunkFromPacket: a new chunk at x, z filled from the section data of a chunk data packet (as ChunkData.writeSections
     * wrote it), kept in the world; null when the data cannot be read. The stand-in's chunks carry no block entities, so the
     * visitor is not called.
     */
    public class_2818 method_16020(int x, int z, class_2540 buf, class_2487 nbt, Consumer<?> blockEntityVisitor) {
        class_2818 chunk = new class_2818(world, new class_1923(x, z));
        try {
            class_6603.readSections(buf, chunk);
        } catch (RuntimeException unreadable) {
            return null;
        }
        world.loadChunk(chunk);
        return chunk;
    }
}

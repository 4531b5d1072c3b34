// Stand-in for Minecraft 1.21.1's ChunkDataS2CPacket (net.minecraft.network.packet.s2c.play.ChunkDataS2CPacket): one chunk's block data from the server, for the mod to run without the game.
package net.minecraft;

public final class class_2672 implements class_2596<class_634> {
    private final int chunkX, chunkZ;
    private final class_6603 chunkData;

    public class_2672(int chunkX, int chunkZ, class_6603 chunkData) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.chunkData = chunkData;
    }

    /** The packet the server would send for {@code chunk}. */
    public class_2672(class_2818 chunk) {
        this(chunk.getPos().field_9181, chunk.getPos().field_9180, new class_6603(chunk));
    }

    public int method_11523() { return chunkX; }
    public int method_11524() { return chunkZ; }
    public class_6603 method_38598() { return chunkData; }

    @Override
    public String toString() {
        return "ChunkData[" + chunkX + ", " + chunkZ + "]";
    }
}

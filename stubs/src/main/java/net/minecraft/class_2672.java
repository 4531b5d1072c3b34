// Stand-in for Minecraft 1.21.1's ChunkDataS2CPacket (net.minecraft.network.packet.s2c.play.ChunkDataS2CPacket): one chunk's position and block data from the server, for the mod to run without the game.
package net.minecraft;

import java.util.BitSet;

public final class class_2672 implements class_2596<class_634> {
    /** chunkX, chunkZ */
    private final int field_12236, field_12235;
    /** chunkData */
    private final class_6603 field_34870;

    /** The chunk's sections; the stand-in sends no light data, so the lighting provider and bit sets are not read. */
    public class_2672(class_2818 chunk, class_3568 lightProvider, BitSet skyBits, BitSet blockBits) {
        this.field_12236 = chunk.getPos().field_9181;
        this.field_12235 = chunk.getPos().field_9180;
        this.field_34870 = new class_6603(chunk);
    }

    /** getChunkX */
    public int method_11523() { return field_12236; }

    /** getChunkZ */
    public int method_11524() { return field_12235; }

    /** getChunkData */
    public class_6603 method_38598() { return field_34870; }
}

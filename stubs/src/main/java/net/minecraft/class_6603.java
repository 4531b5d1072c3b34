// Stand-in for Minecraft 1.21.1's ChunkData (net.minecraft.network.packet.s2c.play.ChunkData): a chunk's sections as packet bytes, for the mod to run without the game.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Section format of this stand-in (the game's paletted containers are not modelled): an int section
 * count, then per section (bottom first) a boolean "has blocks"; a section with blocks follows with
 * its palette (int size, then int state ids) and 4096 palette indices in y, z, x order, one byte each
 * for palettes up to 256 states, else a short. State ids are numbered as states are first written,
 * for the life of the process.
 */
public final class class_6603 {
    private static final List<class_2680> STATES = new CopyOnWriteArrayList<>();
    private static final Map<class_2680, Integer> STATE_IDS = new ConcurrentHashMap<>();

    /** sectionsData */
    private final byte[] field_34864;

    /** The sections of the chunk, written as the packet carries them. */
    public class_6603(class_2818 chunk) {
        ByteBuf buf = Unpooled.buffer();
        method_38591(new class_2540(buf), chunk);
        this.field_34864 = new byte[buf.readableBytes()];
        buf.readBytes(field_34864);
    }

    /** getSectionsDataBuf */
    public class_2540 method_38586() {
        return new class_2540(Unpooled.wrappedBuffer(field_34864));
    }

    /** getHeightmap: the stand-in's chunks carry no heightmaps. */
    public class_2487 method_38594() {
        return new class_2487();
    }

    /** writeSections: every section of {@code chunk}, bottom first. */
    public static void method_38591(class_2540 buf, class_2818 chunk) {
        class_2826[] sections = chunk.method_12006();
        buf.writeInt(sections.length);
        for (class_2826 section : sections) {
            boolean hasBlocks = !section.method_38292();
            buf.writeBoolean(hasBlocks);
            if (!hasBlocks) continue;
            List<Integer> palette = new ArrayList<>();
            Map<Integer, Integer> local = new HashMap<>();
            int[] indices = new int[4096];
            for (int i = 0; i < 4096; i++) {
                int id = stateId(section.getBlockState(i & 15, i >> 8, i >> 4 & 15));
                indices[i] = local.computeIfAbsent(id, k -> {
                    palette.add(k);
                    return palette.size() - 1;
                });
            }
            buf.writeInt(palette.size());
            for (int id : palette) buf.writeInt(id);
            boolean bytes = palette.size() <= 256;
            for (int index : indices) {
                if (bytes) buf.writeByte(index);
                else buf.writeShort(index);
            }
        }
    }

    /** Stand-in addition: fills {@code chunk}'s sections from bytes written by {@link #method_38591}. */
    public static void readSections(class_2540 buf, class_2818 chunk) {
        class_2826[] sections = chunk.method_12006();
        int count = buf.readInt();
        for (int s = 0; s < count; s++) {
            if (!buf.readBoolean()) continue;
            int size = buf.readInt();
            class_2680[] palette = new class_2680[size];
            for (int i = 0; i < size; i++) palette[i] = STATES.get(buf.readInt());
            boolean bytes = size <= 256;
            for (int i = 0; i < 4096; i++) {
                int index = bytes ? buf.readUnsignedByte() : buf.readUnsignedShort();
                if (s < sections.length) sections[s].setBlockState(i & 15, i >> 8, i >> 4 & 15, palette[index]);
            }
        }
    }

    private static synchronized int stateId(class_2680 state) {
        Integer id = STATE_IDS.get(state);
        if (id == null) {
            id = STATES.size();
            STATES.add(state);
            STATE_IDS.put(state, id);
        }
        return id;
    }
}

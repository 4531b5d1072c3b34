// Stand-in for Minecraft 1.21.1's NbtIo (net.minecraft.nbt.NbtIo): reads gzip-compressed binary NBT with java.io data streams.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Reads a gzip stream into a class_2487 and fails with an IOException when the root tag is not a
 * compound. Each tag's estimated size, and each compound or list nesting level, is charged to the
 * class_2505 tracker, which throws once its cap is passed. Lists come back as plain java.util.List
 * values and arrays as Java arrays, unlike the game, whose reader builds NbtList and other NBT
 * element objects.
 */
public final class class_2507 {
    private class_2507() {
    }

    /** readCompressed: a gzip stream holding one named root compound. */
    public static class_2487 method_10629(InputStream stream, class_2505 tracker) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
        byte type = in.readByte();
        if (type != 10) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return readCompound(in, tracker);
    }

    private static class_2487 readCompound(DataInput in, class_2505 tracker) throws IOException {
        tracker.pushStack();
        tracker.add(48);
        class_2487 compound = new class_2487();
        byte type;
        while ((type = in.readByte()) != 0) {
            String key = in.readUTF();
            tracker.add(28 + 2L * key.length());
            compound.putRaw(key, readPayload(type, in, tracker));
        }
        tracker.popStack();
        return compound;
    }

    private static Object readPayload(byte type, DataInput in, class_2505 tracker) throws IOException {
        switch (type) {
            case 1: tracker.add(9); return in.readByte();
            case 2: tracker.add(10); return in.readShort();
            case 3: tracker.add(12); return in.readInt();
            case 4: tracker.add(16); return in.readLong();
            case 5: tracker.add(12); return in.readFloat();
            case 6: tracker.add(16); return in.readDouble();
            case 7: {
                int length = in.readInt();
                tracker.add(24 + (long) length);
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                return bytes;
            }
            case 8: {
                String s = in.readUTF();
                tracker.add(36 + 2L * s.length());
                return s;
            }
            case 9: {
                tracker.pushStack();
                byte elementType = in.readByte();
                int length = in.readInt();
                if (elementType == 0 && length > 0) {
                    throw new IOException("Missing type on ListTag");
                }
                tracker.add(37 + 4L * Math.max(length, 0));
                List<Object> list = new ArrayList<>(Math.max(0, Math.min(length, 1024)));
                for (int i = 0; i < length; i++) {
                    list.add(readPayload(elementType, in, tracker));
                }
                tracker.popStack();
                return list;
            }
            case 10: return readCompound(in, tracker);
            case 11: {
                int length = in.readInt();
                tracker.add(24 + 4L * length);
                int[] ints = new int[length];
                for (int i = 0; i < length; i++) ints[i] = in.readInt();
                return ints;
            }
            case 12: {
                int length = in.readInt();
                tracker.add(24 + 8L * length);
                long[] longs = new long[length];
                for (int i = 0; i < length; i++) longs[i] = in.readLong();
                return longs;
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}

/*
 * Parses big-endian binary payloads describing the ravens of one ship. decode reads a
 * length-prefixed UTF-8 ship id, an unsigned count byte, then exactly that many fixed-size bird
 * records, returning null for the whole packet on any truncation, leftover bytes, out-of-range
 * field or repeated bird id. decodeClear accepts a payload holding only a ship id. Both read from
 * a duplicate buffer, so the caller's position is left unchanged.
 */
package com.daldelin.airships.client.ships.siege;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

record RavenStatePacket(String shipId, List<RavenStatePacket.Bird> birds) {
    /**
     * Sum of one record's fields: int 4, three bytes 3, six doubles 48, five floats 20, plus the
     * alive byte 1, giving 76.
     */
    static final int RECORD_BYTES = 76;

    private static final int MAX_BIRDS = 64;
    private static final int MAX_ID_BYTES = 128;

    RavenStatePacket {
        // The bird list is stored as an unmodifiable copy, so changes to the caller's list do not
        // reach the record.
        birds = List.copyOf(birds);
    }

    record Bird(int id, boolean alive, double x, double y, double z, float yaw, float pitch,
            float roll, float speed, int state, byte attackSeq, byte hurtSeq,
            double localX, double localY, double localZ, float localYaw) {
    }

    static RavenStatePacket decode(ByteBuffer source) {
        ByteBuffer buffer = source.duplicate().order(ByteOrder.BIG_ENDIAN);
        try {
            String shipId = readShipId(buffer);
            int count = Byte.toUnsignedInt(buffer.get());
            // Rejects counts above 64 even though the byte allows 255, and requires the rest to be
            // exactly the records; count 3 needs 228 bytes remaining, one more or fewer gives
            // null.
            if (count > MAX_BIRDS || buffer.remaining() != count * RECORD_BYTES) {
                return null;
            }

            List<Bird> birds = new ArrayList<>(count);
            Set<Integer> ids = new HashSet<>();
            for (int index = 0; index < count; index++) {
                int id = buffer.getInt();
                int alive = Byte.toUnsignedInt(buffer.get());
                double x = buffer.getDouble();
                double y = buffer.getDouble();
                double z = buffer.getDouble();
                float yaw = buffer.getFloat();
                float pitch = buffer.getFloat();
                float roll = buffer.getFloat();
                float speed = buffer.getFloat();
                int state = Byte.toUnsignedInt(buffer.get());
                byte attack = buffer.get();
                byte hurt = buffer.get();
                double localX = buffer.getDouble();
                double localY = buffer.getDouble();
                double localZ = buffer.getDouble();
                float localYaw = buffer.getFloat();

                // Ids must be non-negative and unique within the packet, alive must be 0 or 1 and
                // state 0 to 5; yaw and localYaw need only be finite, and the attack and hurt
                // bytes are taken as they are.
                if (id < 0 || !ids.add(id) || alive > 1 || state > 5
                        || !bounded(x, 30_000_064.0)
                        || !bounded(z, 30_000_064.0)
                        || !bounded(y, 32_768.0)
                        || !Float.isFinite(yaw)
                        || !Float.isFinite(pitch)
                        || !Float.isFinite(roll)
                        || Math.abs(pitch) > 180f
                        || Math.abs(roll) > 360f
                        || !Float.isFinite(speed)
                        || speed < 0f
                        || speed > 256f
                        || !bounded(localX, 32_768.0)
                        || !bounded(localY, 32_768.0)
                        || !bounded(localZ, 32_768.0)
                        || !Float.isFinite(localYaw)) {
                    return null;
                }
                birds.add(new Bird(id, alive == 1, x, y, z, yaw, pitch, roll, speed,
                        state, attack, hurt, localX, localY, localZ, localYaw));
            }
            return new RavenStatePacket(shipId, birds);
        } catch (BufferUnderflowException | IllegalArgumentException
                | CharacterCodingException malformed) {
            return null;
        }
    }

    static String decodeClear(ByteBuffer source) {
        ByteBuffer buffer = source.duplicate().order(ByteOrder.BIG_ENDIAN);
        try {
            String shipId = readShipId(buffer);
            // Any byte after the ship id makes the clear payload invalid.
            return buffer.hasRemaining() ? null : shipId;
        } catch (BufferUnderflowException | IllegalArgumentException
                | CharacterCodingException malformed) {
            return null;
        }
    }

    private static String readShipId(ByteBuffer buffer) throws CharacterCodingException {
        int length = buffer.getInt();
        // The length is checked against the remaining bytes before allocating, so a huge or
        // negative prefix fails without a large array.
        if (length < 1 || length > MAX_ID_BYTES || length > buffer.remaining()) {
            throw new IllegalArgumentException("ship id length");
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        // REPORT makes malformed or unmappable bytes throw instead of being replaced with
        // substitute characters.
        String id = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        // Whitespace-only ids and ids containing control characters are rejected.
        if (id.isBlank() || id.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("ship id");
        }
        return id;
    }

    private static boolean bounded(double value, double limit) {
        // NaN and infinities fail isFinite, so they are never accepted whatever the limit.
        return Double.isFinite(value) && Math.abs(value) <= limit;
    }
}

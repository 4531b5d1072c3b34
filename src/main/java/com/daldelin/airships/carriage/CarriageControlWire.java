/*
 * Encodes and decodes small cabin control packets as a version byte, a type byte, a UUID string
 * and one payload byte. Both sides run the same validate rules, so anything encode accepts also
 * passes decode.
 */
package com.daldelin.airships.carriage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public final class CarriageControlWire {
    public static final String CHANNEL = "votivemods:carriage_control";
    public static final int VERSION = 1, TOGGLE = 0, INPUT = 1, STATUS = 2, MAX_BYTES = 64;
    public static final int FORWARD = 1, BACKWARD = 2, LEFT = 4, RIGHT = 8, SUSPEND = 16, SPRINT = 32;
    public static final String SPRINT_CHANNEL = "votivemods:carriage_sprint";
    public static final int BRAKE = 2, OWN = 1, CRUISE = 2, BUSY = 4;

    public record Packet(int type, String id, int flags) {}
    private CarriageControlWire() {}

    public static byte[] encode(int type, String id, int payload) throws IOException {
        validate(type, id, payload);
        var bytes = new ByteArrayOutputStream(); var out = new DataOutputStream(bytes);
        // writeUTF puts a two-byte length before the id, so a packet is 1 + 1 + 2 + 36 + 1 = 41
        // bytes, under MAX_BYTES.
        out.writeByte(VERSION); out.writeByte(type); out.writeUTF(id); out.writeByte(payload);
        return bytes.toByteArray();
    }

    public static Packet decode(byte[] payload) throws IOException {
        if (payload.length > MAX_BYTES) throw new IOException("Cabin packet too large");
        var in = new DataInputStream(new ByteArrayInputStream(payload));
        if (in.readUnsignedByte() != VERSION) throw new IOException("Unsupported cabin protocol");
        int type = in.readUnsignedByte(); var id = in.readUTF(); int flags = in.readUnsignedByte();
        validate(type, id, flags);
        // Rejects bytes left after the payload byte; input that is too short fails inside the
        // reads with an EOFException instead.
        if (in.available() != 0) throw new IOException("Trailing cabin packet data");
        return new Packet(type, id, flags);
    }

    private static void validate(int type, String id, int payload) throws IOException {
        try { if (id.length() != 36) throw new IllegalArgumentException(); UUID.fromString(id); }
        catch (IllegalArgumentException error) { throw new IOException("Invalid carriage id", error); }
        // TOGGLE carries no payload, INPUT only the six flag bits (mask 63), and STATUS only 0,
        // FORWARD, FORWARD|BRAKE (3) or BUSY.
        boolean valid = switch (type) { case TOGGLE -> payload == 0; case INPUT -> payload >= 0 && (payload & ~63) == 0; case STATUS -> payload == 0 || payload == FORWARD || payload == (FORWARD | BRAKE) || payload == BUSY; default -> false; };
        if (!valid) throw new IOException("Invalid cabin control");
    }
}

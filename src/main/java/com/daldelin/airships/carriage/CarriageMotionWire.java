/*
 * Packs a carriage id and its motion frame into a fixed 49-byte message and unpacks it again: one
 * version byte, the UUID as two longs, then eight floats.
 */
package com.daldelin.airships.carriage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/** Compact binary snapshot of a carriage's motion frame. */
public final class CarriageMotionWire {
    public static final String CHANNEL = "votivemods:carriage_motion";
    public static final int MAX_BYTES = 128; private CarriageMotionWire() {}

    public record Snapshot(String id, CarriageRig.Frame frame) {}

    public static byte[] write(String id, CarriageRig.Frame frame) throws IOException {
        var uuid = UUID.fromString(id); var bytes = new ByteArrayOutputStream();
        var out = new DataOutputStream(bytes); out.writeByte(1);
        out.writeLong(uuid.getMostSignificantBits()); out.writeLong(uuid.getLeastSignificantBits());
        // Values are narrowed to float, and their order here must match both read and the
        // parameter order of the Frame constructor.
        for (double v : new double[] { frame.steer(), frame.groundY(), frame.pitch(), frame.roll(),
            frame.leftY(), frame.leftPitch(), frame.rightY(), frame.rightPitch() }) out.writeFloat((float) v);
        return bytes.toByteArray();
    }

    public static Snapshot read(byte[] payload) throws IOException {
        // 1 + 16 + 8 × 4 = 49; the exact size check rejects both short and trailing data before
        // any read.
        if (payload.length != 49) throw new IOException("Invalid carriage motion size");
        var in = new DataInputStream(new ByteArrayInputStream(payload));
        if (in.readByte() != 1) throw new IOException("Unsupported carriage motion");
        // The id comes back in UUID.toString form, so an upper-case id given to write reads back
        // in lower case.
        String id = new UUID(in.readLong(), in.readLong()).toString();
        return new Snapshot(id, new CarriageRig.Frame(in.readFloat(), in.readFloat(), in.readFloat(),
            in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()));
    }
}

/*
 * Encodes and decodes carriage packets. Each packet starts with a version byte, a type byte and
 * the carriage id as a 36-character UUID string, followed by fields for that type. Types 0 and 2
 * are snapshots carrying pose, speed, door state, flags and up to 16 seats; type 1 and types 10 to
 * 15 are actions carrying at most a side byte. Readers check version, type, ranges and exact
 * length and throw IOException on any mismatch.
 */
package com.daldelin.airships.carriage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/** Versioned byte packet for the complete authoritative carriage pose and visible occupants. */
public final class CarriageWire {
    private CarriageWire() { }

    public static final String CHANNEL = "votivemods:carriage";

    public static final String MODELS_CHANNEL = "votivemods:carriage_models";

    /**
     * Every reader compares this exactly, so changing it makes readers reject packets from any
     * other version.
     */
    public static final int VERSION = 1;

    public static final int SNAPSHOT = 0;

    public static final int REMOVE = 1;

    public static final int MODEL_SNAPSHOT = 2;

    public static final int DOOR = 10;

    public static final int DRIVE = 11;

    public static final int STAND = 12;

    public static final int REQUEST = 13;

    public static final int SIT = 14;

    public static final int CARGO = 15;

    /**
     * A full plain snapshot with 16 seats is 825 bytes: 40 header, 44 pose and speed, 18 door
     * state, 3 for flags and count, and 45 per seat.
     */
    public static final int MAX_BYTES = 4096;

    public static final int MAX_SEATS = 16;

    public record Seat(UUID player, CarriageGeometry.Vec feet, float yaw, boolean driver) {
    }

    public record Snapshot(String id, CarriageGeometry.Pose pose, double speed,
                           CarriageState state, boolean access, boolean locked, List<Seat> seats) {
        /**
         * Copies the seat list and state so later changes to the caller's objects do not alter the
         * snapshot.
         */
        public Snapshot {
            seats = List.copyOf(seats);
            state = state.copy();
        }
    }

    public record Action(int type, String id, int side) {
    }

    public static byte[] snapshot(Snapshot value) throws IOException {
        // The plain snapshot type has no model field, so any other model must use the
        // MODEL_SNAPSHOT form.
        if (!"dilizhans".equals(value.state.model)) {
            throw new IOException("Only the dilizhans has a v1 snapshot");
        }
        return snapshot(value, false);
    }

    public static byte[] snapshot(Snapshot value, boolean withModel) throws IOException {
        var bytes = new ByteArrayOutputStream();
        var out = new DataOutputStream(bytes);
        // Field order from here on must match readSnapshot exactly.
        header(out, withModel ? MODEL_SNAPSHOT : SNAPSHOT, value.id);
        if (withModel) {
            CarriageProfile.of(value.state.model);
            out.writeUTF(value.state.model);
        }
        CarriageGeometry.Vec origin = value.pose.origin;
        out.writeDouble(origin.x());
        out.writeDouble(origin.y());
        out.writeDouble(origin.z());
        out.writeFloat((float) value.pose.yaw);
        out.writeFloat((float) value.pose.pitch);
        out.writeFloat((float) value.pose.roll);
        out.writeDouble(value.speed);
        var state = value.state;
        // Validation runs mid-write; a throw discards the partly filled buffer.
        state.validate();
        out.writeFloat((float) state.left);
        out.writeFloat((float) state.right);
        out.writeBoolean(state.leftOpen);
        out.writeBoolean(state.rightOpen);
        out.writeDouble(state.distance);
        out.writeBoolean(value.access);
        out.writeBoolean(value.locked);
        if (value.seats.size() > MAX_SEATS) throw new IOException("Too many carriage occupants");
        // Written as one byte, which the cap of 16 keeps well inside the unsigned byte that
        // readSnapshot reads.
        out.writeByte(value.seats.size());
        for (Seat seat : value.seats) {
            out.writeLong(seat.player.getMostSignificantBits());
            out.writeLong(seat.player.getLeastSignificantBits());
            out.writeDouble(seat.feet.x());
            out.writeDouble(seat.feet.y());
            out.writeDouble(seat.feet.z());
            out.writeFloat(seat.yaw);
            out.writeBoolean(seat.driver);
        }
        out.flush();
        return bytes.toByteArray();
    }

    public static Snapshot readSnapshot(byte[] data) throws IOException {
        var in = input(data);
        if (in.readUnsignedByte() != VERSION) throw new IOException("Unexpected carriage packet");
        int type = in.readUnsignedByte();
        if (type != SNAPSHOT && type != MODEL_SNAPSHOT) throw new IOException("Unexpected carriage packet");
        String id = id(in);
        String model = "dilizhans";
        if (type == MODEL_SNAPSHOT) {
            model = in.readUTF();
            try {
                CarriageProfile.of(model);
            } catch (IllegalArgumentException error) {
                throw new IOException("Unknown carriage model " + model, error);
            }
        }
        var origin = new CarriageGeometry.Vec(in.readDouble(), in.readDouble(), in.readDouble());
        float yaw = in.readFloat(), pitch = in.readFloat(), roll = in.readFloat();
        double speed = in.readDouble();
        // Coordinates must lie within 3e7 horizontally and 4096 vertically, and speed must be
        // finite and within ±1.
        if (Math.abs(origin.x()) > 3.0E7 || Math.abs(origin.z()) > 3.0E7
                || Math.abs(origin.y()) > 4096 || !Double.isFinite(speed)
                || Math.abs(speed) > 1.0) {
            throw new IOException("Invalid carriage pose");
        }
        var pose = new CarriageGeometry.Pose(origin, yaw, pitch, roll);
        var state = new CarriageState();
        state.model = model;
        state.left = in.readFloat(); state.right = in.readFloat();
        state.leftOpen = in.readBoolean(); state.rightOpen = in.readBoolean();
        // Road pitch and roll are not sent; they are copied from the pose, so validate checks the
        // pose angles against 45 degrees.
        state.distance = in.readDouble(); state.roadPitch = pitch; state.roadRoll = roll;
        state.validate();
        boolean access = in.readBoolean(), locked = in.readBoolean();
        int seatCount = in.readUnsignedByte();
        if (seatCount > MAX_SEATS) throw new IOException("Invalid carriage occupant count");
        var seats = new ArrayList<Seat>(seatCount);
        var seen = new HashSet<UUID>();
        for (int i = 0; i < seatCount; i++) {
            var player = new UUID(in.readLong(), in.readLong());
            var feet = new CarriageGeometry.Vec(in.readDouble(), in.readDouble(), in.readDouble());
            float seatYaw = in.readFloat();
            boolean driver = in.readBoolean();
            // Each player may appear only once, the feet vector must be within length 10, and the
            // yaw must be finite.
            if (!seen.add(player) || feet.lengthSquared() > 100.0 || !Float.isFinite(seatYaw)) {
                throw new IOException("Invalid carriage seat");
            }
            seats.add(new Seat(player, feet, seatYaw, driver));
        }
        // ByteArrayInputStream reports exactly the bytes remaining, so extra data rejects the
        // packet; a short packet fails earlier with an EOFException from the reads.
        if (in.available() != 0) throw new IOException("Trailing carriage packet data");
        return new Snapshot(id, pose, speed, state, access, locked, seats);
    }

    private static boolean action(int type) {
        return type == DOOR || type == DRIVE || type == STAND || type == REQUEST || type == REMOVE
                || type == SIT || type == CARGO;
    }

    public static byte[] action(int type, String id, int side) throws IOException {
        if (!action(type)) throw new IOException("Unknown carriage action");
        var bytes = new ByteArrayOutputStream();
        var out = new DataOutputStream(bytes);
        header(out, type, id);
        // Only DOOR and SIT carry a side, and writeByte keeps just its low 8 bits.
        if (type == DOOR || type == SIT) out.writeByte(side);
        return bytes.toByteArray();
    }

    public static Action readAction(byte[] data) throws IOException {
        var in = input(data);
        if (in.readUnsignedByte() != VERSION) throw new IOException("Unsupported carriage protocol");
        int type = in.readUnsignedByte();
        String id = id(in);
        if (!action(type)) throw new IOException("Unknown carriage action");
        int side = type == DOOR || type == SIT ? in.readUnsignedByte() : 0;
        // Doors accept side 1 or 2; SIT treats side as a seat index below 16.
        if ((type == DOOR && (side < 1 || side > 2)) || (type == SIT && side >= MAX_SEATS)
                || in.available() != 0) {
            throw new IOException("Invalid carriage action");
        }
        return new Action(type, id, side);
    }

    /**
     * Peeks at the type without checking it or reading further, so a caller can choose
     * readSnapshot or readAction.
     */
    public static int type(byte[] data) throws IOException {
        var in = input(data);
        if (in.readUnsignedByte() != VERSION) throw new IOException("Unsupported carriage protocol");
        return in.readUnsignedByte();
    }

    private static DataInputStream input(byte[] data) throws IOException {
        // At least the version and type bytes must be present, and 4096 bytes bounds any packet.
        if (data.length < 2 || data.length > MAX_BYTES) throw new IOException("Invalid carriage packet size");
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void header(DataOutputStream out, int type, String id) throws IOException {
        // The id must be exactly 36 characters and parse as a UUID before anything is written.
        if (id.length() != 36) throw new IOException("Invalid carriage id");
        UUID.fromString(id);
        out.writeByte(VERSION);
        out.writeByte(type);
        out.writeUTF(id);
    }

    private static String id(DataInputStream in) throws IOException {
        // readUTF reads a 2-byte length and modified UTF-8. The same 36-character and UUID checks
        // as header apply, with parse failures turned into IOException.
        String id = in.readUTF();
        if (id.length() != 36) throw new IOException("Invalid carriage id");
        try {
            UUID.fromString(id);
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid carriage id", error);
        }
        return id;
    }
}

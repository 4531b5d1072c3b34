/*
 * Encodes and decodes carriage snapshots, carriage actions, motion frames and cabin-control
 * packets. The tests check that values survive the round trip and that sizes are fixed. They also
 * check that out-of-range values or lengths raise IOException.
 */
package com.daldelin.airships.carriage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daldelin.airships.carriage.CarriageGeometry.Pose;
import com.daldelin.airships.carriage.CarriageGeometry.Vec;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Round trips of the carriage, motion and cabin-control packets. */
class CarriageWireTest {
    /**
     * Used as the carriage id by every packet built here.
     */
    private static final String ID = "123e4567-e89b-12d3-a456-426614174000";

    /**
     * Builds a snapshot with left 0.5 and leftOpen set, a distance of 123.25 and two seats. The
     * pose pitch of -5 comes back as state.roadPitch.
     */
    private static CarriageWire.Snapshot snapshot(String model) {
        var state = new CarriageState();
        state.model = model;
        state.left = 0.5; state.leftOpen = true; state.distance = 123.25;
        var seats = List.of(
            new CarriageWire.Seat(new UUID(1, 2), new Vec(0.3, 1.0, 0.7), 0f, true),
            new CarriageWire.Seat(new UUID(3, 4), new Vec(-0.3, 0.925, 0.825), 180f, false));
        return new CarriageWire.Snapshot(ID, new Pose(new Vec(100.5, 64, -20.25), 90, -5, 2.5), 0.25, state, true, false, seats);
    }

    @Test
    void snapshotWithModelRoundTrips() throws IOException {
        var sent = snapshot("trade_wagon");
        // The form with true also writes the model, so a trade_wagon survives; the plain form
        // refuses it below.
        var read = CarriageWire.readSnapshot(CarriageWire.snapshot(sent, true));
        assertEquals(ID, read.id());
        assertEquals("trade_wagon", read.state().model);
        CarriageGeometryTest.assertVec(sent.pose().origin, read.pose().origin, 0);
        assertEquals(90, read.pose().yaw);
        assertEquals(-5, read.state().roadPitch);
        assertEquals(0.25, read.speed());
        assertEquals(0.5, read.state().left);
        assertEquals(true, read.state().leftOpen);
        assertEquals(123.25, read.state().distance);
        assertEquals(true, read.access());
        assertEquals(sent.seats(), read.seats());
    }

    @Test
    void plainSnapshotIsDilizhansOnlyAndExact() throws IOException {
        assertThrows(IOException.class, () -> CarriageWire.snapshot(snapshot("trade_wagon")));
        byte[] bytes = CarriageWire.snapshot(snapshot("dilizhans"));
        // The length is 195 bytes: 105 plus 45 for each of the two seats.
        assertEquals(105 + 2 * 45, bytes.length);
        assertEquals(CarriageWire.SNAPSHOT, CarriageWire.type(bytes));
        assertEquals("dilizhans", CarriageWire.readSnapshot(bytes).state().model);
        // The reader demands the exact length, so one extra byte fails.
        var error = assertThrows(IOException.class, () -> CarriageWire.readSnapshot(Arrays.copyOf(bytes, bytes.length + 1)));
        assertEquals("Trailing carriage packet data", error.getMessage());
    }

    @Test
    void actionsRoundTripAndCheckTheirSide() throws IOException {
        assertEquals(new CarriageWire.Action(CarriageWire.DOOR, ID, 2),
            CarriageWire.readAction(CarriageWire.action(CarriageWire.DOOR, ID, 2)));
        // A DRIVE action drops its number: 9 goes in and 0 comes back.
        assertEquals(new CarriageWire.Action(CarriageWire.DRIVE, ID, 0),
            CarriageWire.readAction(CarriageWire.action(CarriageWire.DRIVE, ID, 9)));
        // Door 3 and seat 16 are out of range. The failure may come from writing or from reading,
        // since both run inside the lambda.
        assertThrows(IOException.class, () -> CarriageWire.readAction(CarriageWire.action(CarriageWire.DOOR, ID, 3)));
        assertThrows(IOException.class, () -> CarriageWire.readAction(CarriageWire.action(CarriageWire.SIT, ID, 16)));
        // SNAPSHOT is not an action type, so writing it fails.
        assertThrows(IOException.class, () -> CarriageWire.action(CarriageWire.SNAPSHOT, ID, 0));
    }

    @Test
    void motionFrameRoundTripsInFortyNineBytes() throws IOException {
        var frame = new CarriageRig.Frame(-12.5, 0.25, 3.5, -1.75, 0.5, -8, -0.125, 6.25);
        byte[] bytes = CarriageMotionWire.write(ID, frame);
        assertEquals(49, bytes.length);
        assertEquals(new CarriageMotionWire.Snapshot(ID, frame), CarriageMotionWire.read(bytes));
        // The first byte is checked on reading: changing it to 2 fails, as does a frame cut to 48
        // bytes.
        bytes[0] = 2;
        assertThrows(IOException.class, () -> CarriageMotionWire.read(bytes));
        assertThrows(IOException.class, () -> CarriageMotionWire.read(Arrays.copyOf(bytes, 48)));
    }

    @Test
    void controlPacketsRoundTripWithinTheirFlags() throws IOException {
        int flags = CarriageControlWire.FORWARD | CarriageControlWire.LEFT | CarriageControlWire.SPRINT;
        byte[] bytes = CarriageControlWire.encode(CarriageControlWire.INPUT, ID, flags);
        assertEquals(41, bytes.length);
        assertEquals(new CarriageControlWire.Packet(CarriageControlWire.INPUT, ID, flags), CarriageControlWire.decode(bytes));
        int status = CarriageControlWire.OWN | CarriageControlWire.CRUISE;
        assertEquals(status, CarriageControlWire.decode(CarriageControlWire.encode(CarriageControlWire.STATUS, ID, status)).flags());
        // Each packet type allows its own flags: STATUS takes OWN | CRUISE but not CRUISE alone,
        // and INPUT refuses 64.
        assertThrows(IOException.class, () -> CarriageControlWire.encode(CarriageControlWire.STATUS, ID, CarriageControlWire.CRUISE));
        assertThrows(IOException.class, () -> CarriageControlWire.encode(CarriageControlWire.INPUT, ID, 64));
        // A 42-byte copy, the packet plus one trailing zero, is rejected.
        assertThrows(IOException.class, () -> CarriageControlWire.decode(Arrays.copyOf(bytes, 42)));
        // Encoding the same packet twice gives identical bytes.
        assertArrayEquals(bytes, CarriageControlWire.encode(CarriageControlWire.INPUT, ID, flags));
    }
}

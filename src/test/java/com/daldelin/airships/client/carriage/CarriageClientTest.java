/*
 * Drives the client's carriage receivers in this JVM through the Carriage helpers, then reads
 * ShipRegistry and CarriageClient directly to see what each payload built or removed. The last
 * test instead replays a snapshot in a separate host JVM and reads the printed registry. Tests
 * share the registry and the beat baseline, so each removes its carriages or clears CarriageClient
 * at the end.
 */
package com.daldelin.airships.client.carriage;

import static com.daldelin.airships.client.carriage.Carriage.bench;
import static com.daldelin.airships.client.carriage.Carriage.driver;
import static com.daldelin.airships.client.carriage.Carriage.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.carriage.CarriageLayout;
import com.daldelin.airships.carriage.CarriageMotionWire;
import com.daldelin.airships.carriage.CarriageRig;
import com.daldelin.airships.client.HostScript;
import com.daldelin.airships.client.ships.ShipRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

/** The carriage receivers: snapshots, removals, motion frames and model lists from the server. */
class CarriageClientTest {
    @Test
    void snapshotBuildsTheCarriageAndRemovalForgetsIt() throws Exception {
        Carriage.boot();
        UUID rider = UUID.randomUUID(), coach = UUID.randomUUID();
        var c = new Carriage("dilizhans");
        c.x = 20.5; c.yaw = 30; c.speed = 0.1; c.access = false;
        c.seats = List.of(bench(rider, 2), driver(coach));
        c.send();
        var ship = c.ship();
        assertNotNull(ship.carriage, "a snapshot is the first sign of a carriage");
        // The control point is the snapshot's x and z at height 64: x was set to 20.5, and z keeps
        // its default 14.5.
        assertEquals(new class_243(20.5, 64, 14.5), ship.controlPoint);
        assertEquals(30.0, ship.yaw);
        assertFalse(ship.playerHasAccess);
        // The ship's top is the layout's top plus 2.0.
        assertEquals(CarriageLayout.DILIZHANS.bounds.maxY() + 2.0, ship.aabbMaxY);
        assertEquals(c.seats.get(0), CarriageClient.seat(rider));
        assertEquals(CarriageClient.vec(CarriageLayout.passengerSeat(2).feet()),
                ShipRegistry.otherPlayersPositions.get(rider).displayRelativePosition, "a new rider snaps to the seat");
        var coachCache = ShipRegistry.otherPlayersPositions.get(coach);
        assertTrue(coachCache.isCaptain);
        // A bench rider's display position snaps exactly to the seat's feet, while the driver's
        // target lies one unit above the driver position.
        assertEquals(CarriageClient.vec(CarriageLayout.DILIZHANS.driver).method_1031(0, 1, 0), coachCache.targetRelativePosition);

        c.remove();
        assertFalse(ShipRegistry.ships.containsKey(c.id));
        assertNull(CarriageClient.seat(rider));
        assertFalse(ShipRegistry.otherPlayersPositions.containsKey(coach));
    }

    @Test
    void motionReachesOnlyAKnownCarriageAndModelListsAreDropped() throws Exception {
        Carriage.boot();
        var c = new Carriage("trade_wagon").send();
        var frame = new CarriageRig.Frame(10, 0.125, 2, -1, 0.25, 5, -0.25, -5);
        c.motion(frame);
        assertEquals(frame, c.ship().carriage.rig);
        // After a single frame both rig and previousRig hold it, so the later checks on rig show
        // whether any other payload changed it.
        assertEquals(frame, c.ship().carriage.previousRig, "the first rig holds still");

        var stranger = new Carriage("trade_wagon");
        stranger.motion(frame);
        assertFalse(ShipRegistry.ships.containsKey(stranger.id), "motion never creates a carriage");
        byte[] bytes = CarriageMotionWire.write(c.id, new CarriageRig.Frame(0, 0, 0, 0, 0, 0, 0, 0));
        // The first 48 bytes of a valid frame are dropped without an exception, leaving the
        // earlier frame in place. A 129-byte payload throws instead.
        Carriage.deliver("votivemods:carriage_motion", Arrays.copyOf(bytes, 48));
        assertEquals(frame, c.ship().carriage.rig, "a short frame is rejected");
        assertThrows(IllegalArgumentException.class, () -> Carriage.deliver("votivemods:carriage_motion", new byte[129]));

        int ships = ShipRegistry.ships.size();
        // The model list is accepted, since deliver returns true, but it adds no ship.
        assertTrue(Carriage.deliver("votivemods:carriage_models", new byte[] {1, 2, 0, 5}));
        assertEquals(ships, ShipRegistry.ships.size());
        c.remove();
    }

    @Test
    void doorsRebuildCollisionAndLeavingRidersLoseOnlyTheirOwnPlace() throws Exception {
        Carriage.boot();
        UUID stays = UUID.randomUUID(), moves = UUID.randomUUID(), leaves = UUID.randomUUID();
        var c = new Carriage("dilizhans");
        c.seats = List.of(bench(stays, 0), bench(moves, 1), bench(leaves, 2));
        c.send();
        var ship = c.ship();
        var shut = CarriageClient.boxes(ship);
        c.state.distance = 3;
        c.send();
        // assertSame proves the box list is the same instance: changing only distance keeps it,
        // and changing left builds a new one.
        assertSame(shut, CarriageClient.boxes(ship), "no door moved, no rebuild");
        c.state.left = 1;
        c.send();
        assertNotEquals(shut, CarriageClient.boxes(ship), "an open door moves its box");

        var other = new Carriage("wooden_cart");
        other.seats = List.of(bench(moves, 0));
        // The rider moves is seated on the wooden cart before the coach drops him. The coach's
        // next snapshot then removes only leaves, who is seated nowhere else.
        other.send();
        c.seats = List.of(bench(stays, 0));
        c.send();
        assertFalse(ShipRegistry.otherPlayersPositions.containsKey(leaves));
        assertEquals(other.id, ShipRegistry.otherPlayersPositions.get(moves).shipId, "a rider now on another carriage keeps it");
        assertEquals(c.id, ShipRegistry.otherPlayersPositions.get(stays).shipId);

        var bad = new Carriage("dilizhans");
        bad.speed = 1.5;
        bad.send();
        // The same snapshot with speed 1.5 builds no ship at all.
        assertFalse(ShipRegistry.ships.containsKey(bad.id), "a speed past 1 is rejected");
        c.remove();
        other.remove();
    }

    @Test
    void serverBeatsExpireCarriagesThatStopUpdating() throws Exception {
        Carriage.boot();
        try {
            long age = 9_000_000;
            // 9,000,000 is only a baseline; the beats are counted from the differences that
            // follow.
            CarriageClient.serverBeat(age);
            var c = new Carriage("dilizhans");
            c.seats = List.of(bench(UUID.randomUUID(), 0));
            c.send();
            // 20 ticks of world age make a beat: ages 10 apart count every other one.
            for (int i = 1; i <= 14; i++) CarriageClient.serverBeat(age + 10 * i);
            // With the reset the carriage is eight beats old; the beat at 20 is the ninth.
            CarriageClient.serverBeat(0); // the world age went back: a new baseline, one beat
            run("tick 1");
            assertNotNull(c.ship(), "eight beats old");
            CarriageClient.serverBeat(20);
            // The seat goes as soon as the ninth beat arrives, while the ship itself is only gone
            // after the following tick.
            assertNull(CarriageClient.seat(c.seats.get(0).player()), "the seat expires with its snapshot");
            run("tick 1");
            assertNull(c.ship(), "nine beats old");
        } finally {
            // clear runs in finally so that the beat baseline and the carriages from this test do
            // not leak into later tests.
            CarriageClient.clear();
        }
    }

    @Test
    void carriageExpiresAfterNineSilentServerBeats() throws Exception {
        var c = new Carriage("dilizhans");
        String ships = "show com.daldelin.airships.client.ships.ShipRegistry ships";
        String out = HostScript.play(String.join("\n", Carriage.line("votivemods:carriage", c.snapshot()),
                "tick 160", ships, "tick 40", ships));
        // The first registry print follows 160 ticks and the second follows 200; only the first
        // may still list the carriage's id.
        assertTrue(out.contains("ships = 1 [" + c.id + "]\n") && out.contains("ships = 0 []\n"), out);
    }
}

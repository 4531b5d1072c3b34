/*
 * Scripted server packets on the ships channel drive the client through ShipWire.play, which hands
 * them to ClientHost.run, and the tests then read ShipRegistry and ShipClientHandler to check what
 * each packet changed. Most tests boot the host, spawn a hull with a type-0 line from
 * ShipWire.hull, send the packet under test and finish by sending type 6 with the ship's id, plus
 * type 3 where the helm was taken. The registry is static, so that closing line keeps one test's
 * ship out of the next. The last two tests run a whole script through HostScript.play with a
 * setting string and check the lines it prints.
 */
package com.daldelin.airships.client.ships;

import static com.daldelin.airships.client.ships.ShipWire.hull;
import static com.daldelin.airships.client.ships.ShipWire.near;
import static com.daldelin.airships.client.ships.ShipWire.play;
import static com.daldelin.airships.client.ships.ShipWire.ships;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.client.HostScript;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_745;

import org.junit.jupiter.api.Test;

import stubs.ClientHost;

/** What the server tells about a known ship: orientation (8), wheel (14), head lock (15), passengers (16), a block (22). */
class ShipStateTest {
    /**
     * Control offset (0, 0, 0) for hulls whose control point sits at their own origin.
     */
    private static final int[] NO_OFFSET = {0, 0, 0};

    @Test
    void orientationIsKeptByTheShipAndFollowedByTheHelmOnlyForTheControlledShip() {
        ClientHost.boot();
        String id = "st-orient-8";
        ShipClientHandler handler = ShipClientHandler.getInstance();
        // Orientation arrives while no helm is held, so the ship records it but the handler's
        // orientation must not become NORTH.
        play(hull(id, true, 4.5, 70, -14.5, 0f, NO_OFFSET, 0, 0, 0), ships(8, "str " + id + " str NORTH"));
        assertEquals("NORTH", ShipRegistry.ships.get(id).orientation);
        assertFalse("NORTH".equals(handler.getShipOrientation()));

        // Type 7 with this id takes the helm first, so the following type 8 reaches both the ship
        // and the handler.
        play(ships(7, "str " + id + " double 0 double 0 double 0 double 0 double 1 double 0"),
                ships(8, "str " + id + " str WEST"));
        assertEquals("WEST", ShipRegistry.ships.get(id).orientation);
        assertEquals("WEST", handler.getShipOrientation());
        // Leaves the helm and drops the ship, then ticks once so the removal is processed before
        // the next test.
        play(ships(3, ""), ships(6, "str " + id), "tick 1");
    }

    @Test
    void theWheelTurnsTowardTheServersTurnAtItsPace() {
        ClientHost.boot();
        String id = "st-wheel-14";
        // Wheel position -2 from the server; a single tick shows the first step of the angle.
        play(hull(id, true, 6.5, 70, -14.5, 0f, NO_OFFSET, 0, 0, 0), ships(14, "str " + id + " int -2"), "tick 1");
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
        assertEquals(-2, ship.steeringWheelRotation);
        assertEquals(-2.5f, ship.steeringAngle);
        play("tick 30");
        // Worked pace: the angle moves 2.5 degrees a tick toward -2 × 30 = -60, so it takes 60 /
        // 2.5 = 24 ticks, and the 30 ticks here end at -60 and stay there.
        assertEquals(-60f, ship.steeringAngle, "30 degrees a step, reached in 24 ticks, then held");
        play(ships(6, "str " + id));
    }

    @Test
    void headRotationLockIsSetAndLifted() {
        ClientHost.boot();
        // The lock is keyed by a player UUID alone, so no hull is spawned for this test.
        UUID rider = UUID.fromString("5e1c0a2b-0000-4000-8000-00000000000f");
        play(ships(15, "uuid " + rider + " bool true"));
        assertTrue(ShipRegistry.isHeadRotationLocked(rider));
        play(ships(15, "uuid " + rider + " bool false"));
        assertFalse(ShipRegistry.isHeadRotationLocked(rider));
    }

    @Test
    void passengersPlacesReachTheirCachesAndAnotherPlayerGlidesToIt() {
        class_310 client = ClientHost.boot();
        String id = "st-deck-16";
        UUID localId = client.field_1724.method_5667();
        UUID mateId = UUID.fromString("5e1c0a2b-0000-4000-8000-000000000016");
        class_745 mate = new class_745(client.field_1687, new GameProfile(mateId, "Mate"));
        client.field_1687.method_53875(mate);
        // Local entry: place (5, 5, 5), yaw 33, pitch 0, both flags false.
        String me5 = " double 5 double 5 double 5 float 33 float 0 bool false bool false";
        // The mate is at (1, 2, 3) with yaw 45 and pitch 10, and is flagged both captain and
        // moving.
        String mateAt = "uuid " + mateId + " double 1 double 2 double 3 float 45 float 10 bool true bool true";
        try {
            // Hull, helm and then a count-2 passenger list holding the mate and the local player,
            // so both caches are filled in one packet.
            play(hull(id, true, 8.5, 70, -14.5, 0f, NO_OFFSET, 0, 0, 0),
                    ships(7, "str " + id + " double 0 double 0 double 0 double 0 double 1 double 0"),
                    ships(16, "str " + id + " int 2 " + mateAt + " uuid " + localId + me5),
                    "tick 1");
            ShipPacketHandler.PassengerPosCache m = ShipRegistry.otherPlayersPositions.get(mateId);
            assertEquals(id, m.shipId);
            assertEquals(new class_243(1, 2, 3), m.targetRelativePosition);
            assertEquals(45f, m.targetYaw);
            assertEquals(10f, m.targetPitch);
            assertTrue(m.isCaptain && m.isMoving);
            assertEquals(new class_243(1, 2, 3), m.displayRelativePosition, "first place shown at once");
            // The local captain's entry takes the look, never the server's place.
            ShipPacketHandler.PassengerPosCache me = ShipRegistry.otherPlayersPositions.get(localId);
            assertEquals(33f, me.targetYaw);
            // (0, 1, 0) matches the last three doubles of the type-7 helm packet, not the (5, 5,
            // 5) the server sent.
            assertEquals(new class_243(0, 1, 0), me.targetRelativePosition);
            assertTrue(me.isCaptain);

            // The mate's target moves from x 1 to x 3, and the displayed place follows one block
            // per tick: 1, then 2, then 3.
            play(ships(16, "str " + id + " int 1 uuid " + mateId + " double 3 double 2 double 3 float 45 float 10 bool false bool false"),
                    "tick 1");
            near(new class_243(2, 2, 3), m.displayRelativePosition);
            play("tick 1");
            near(new class_243(3, 2, 3), m.displayRelativePosition);

            // More than 200 entries: the packet is dropped.
            play(ships(16, "str " + id + " int 201" + (" " + mateAt).repeat(201)));
            // The target is still the (3, 2, 3) from the last accepted packet, so none of the 201
            // entries was applied.
            assertEquals(new class_243(3, 2, 3), m.targetRelativePosition);

            // Off the helm, the local player gets no entry from the server's list.
            play(ships(3, ""), ships(16, "str " + id + " int 1 uuid " + localId + me5));
            assertNull(ShipRegistry.otherPlayersPositions.get(localId));
        } finally {
            // Takes the mate entity out of the client world whether or not the assertions passed,
            // so no other test sees it.
            client.field_1687.method_2945(mate.method_5628(), class_1297.class_5529.field_26998);
            play(ships(3, ""), ships(6, "str " + id), "tick 1");
        }
    }

    @Test
    void aBlockUpdateChangesThatBlocksStateOnly() {
        ClientHost.boot();
        String id = "st-block-22";
        // Control offset 1: relative (1, 0, 0) is the local origin; the first update comes before any frame.
        play("move -4.5 64 16.5", "look 0 0",
                hull(id, false, -4.5, 64, 20.5, 0f, new int[] {1, 0, 0}, 1, 0, 0, 2, 0, 0),
                ships(22, "str " + id + " int 1 int 0 int 0 str \" minecraft:oak_slab[type=top] \""));
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
        assertEquals("minecraft:oak_slab[type=top]", ship.blocks.get(0).blockData);
        // Changing a state moves blocksRevision up by one per update (2 here, 3 after the next)
        // while layoutRevision stays 1.
        assertEquals(1, ship.layoutRevision);
        assertEquals(2, ship.blocksRevision);
        assertTrue(ship.meshDirty);

        // After a frame the lookup goes through the block map keyed by local positions.
        play("tick 1");
        assertFalse(ship.needsBlockMapRebuild);
        // Block data "{}" leaves block 1 with null data and leaves block 0 as it was.
        play(ships(22, "str " + id + " int 2 int 0 int 0 str {}"));
        assertNull(ship.blocks.get(1).blockData);
        assertEquals("minecraft:oak_slab[type=top]", ship.blocks.get(0).blockData);
        assertEquals(3, ship.blocksRevision);

        // A position outside the hull changes nothing.
        play(ships(22, "str " + id + " int 9 int 9 int 9 str minecraft:stone"));
        assertEquals(3, ship.blocksRevision);
        assertEquals(1, ship.layoutRevision);
        play(ships(6, "str " + id));
    }

    @Test
    void sodiumMeshesTheWaterInsideAParkedHullAsAirUntilTheShipGoes() throws Exception {
        // A sea ship of a 5 x 5 floor walled one block up, at y 60 in water up to y 61: its 3 x 3 hold is dry.
        String out = HostScript.play(String.join("\n", "fill 40 55 40 56 61 56 minecraft:water",
                hull("dry-1", false, 48.5, 60, 48.5, 0f, NO_OFFSET, tub(1)), "tick 25", ships(6, "str dry-1"), "tick 1"),
                "votiveairships.hold.standdry=true");
        // Section (3, 3, 3) holds 9 x 7 x 9 water blocks, 4 of them in the hold (y 61, x and z 48..49).
        assertEquals(List.of("[3, 3, 3]: 563 blocks, 563 fluid", "[3, 3, 3]: 567 blocks, 567 fluid"), out.lines()
                .filter(l -> l.startsWith("host: sodium meshed section [3, 3, 3]")).map(l -> l.substring(28)).toList());
    }

    @Test
    void aPlayerInTheDryHoldOfAFloatingHullIsOutOfTheWaterUntilABreachFloodsIt() throws Exception {
        // A 5 x 5 floor walled two blocks up, at y 60 in water up to y 62: its 3 x 3 x 2 hold is dry.
        String breach = ships(52, "str dry-2 float 2 float 1 float 0 float 1 float 0 float 0 int 1 short 2"
                + " int 2 int 1 int 0 int 2 int 2 int 0 bool false");
        // The player stands in the hold at y 61 for 20 ticks before the breach and 20 ticks after
        // it.
        String out = HostScript.play(String.join("\n", "fill 40 55 40 56 62 56 minecraft:water",
                hull("dry-2", false, 48.5, 60, 48.5, 0f, NO_OFFSET, tub(2)), "teleport 48.5 61 48.5 0 0", "tick 20", breach,
                "tick 20", ships(6, "str dry-2"), "tick 1"), "votiveairships.debug.hold=true");
        // Keeps only the hold debug lines, cut down to the span from touchingWater= through the
        // air count.
        List<String> hold = out.lines().filter(l -> l.contains("[Ships][hold]"))
                .map(l -> l.replaceAll(".* (touchingWater=.*air=\\d+).*", "$1")).toList();
        assertEquals(List.of("touchingWater=false submerged=false swimming=false camera=field_27888 air=300",
                "touchingWater=true submerged=true swimming=false camera=WATER air=281"), hold);
    }

    /** The relative x y z triples of a 5 x 5 floor whose rim is walled {@code wall} blocks up. */
    private static int[] tub(int wall) {
        // 25 floor blocks plus wall blocks on each of the 16 rim cells, three ints apiece; for
        // wall 1 that is 41 blocks, or 123 ints.
        int[] xyz = new int[(25 + 16 * wall) * 3];
        int n = 0;
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Rim cells, where |x| or |z| is 2, rise from y 0 to y wall; inner cells hold only
                // the floor block at y 0.
                for (int y = 0; y <= (Math.abs(x) == 2 || Math.abs(z) == 2 ? wall : 0); y++) {
                    xyz[n++] = x;
                    xyz[n++] = y;
                    xyz[n++] = z;
                }
            }
        }
        return xyz;
    }
}

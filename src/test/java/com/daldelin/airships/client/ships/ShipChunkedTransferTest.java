/*
 * Plays a hull sent in pieces through the client's ship handler and checks ShipRegistry.ships:
 * start announces a transfer and its declared block total, each chunk adds blocks under that
 * transfer id, and only the end message registers the ship. Both tests share the static registry
 * and the list of sent packets, so each boots first and removes its ship with type 6.
 */
package com.daldelin.airships.client.ships;

import static com.daldelin.airships.client.ships.ShipWire.PLANKS;
import static com.daldelin.airships.client.ships.ShipWire.mark;
import static com.daldelin.airships.client.ships.ShipWire.play;
import static com.daldelin.airships.client.ships.ShipWire.ships;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

import stubs.ClientHost;

/** A hull too big for one packet: start (11), chunks (12), end (13). */
class ShipChunkedTransferTest {

    /** Type 11: transfer, ship, airship, pose, control offset (0, 1, 0), declared blocks, chests unlocked with access. */
    private static String start(String transfer, String ship, int total) {
        // The two trailing flags, false then true, come back as chestsLocked false and
        // playerHasAccess true in the first test.
        return ships(11, "str " + transfer + " str " + ship
                + " bool true double 1.5 double 80 double -3.5 float 45 int 0 int 1 int 0 int " + total + " bool false bool true");
    }

    private static String chunk(String transfer, int... xyz) {
        // The count is xyz.length / 3, then one x y z plus PLANKS per triple; (0, 0, 0, 1, 0, 0)
        // gives count 2 and two plank entries. A length that is not a multiple of three indexes
        // past the array in the loop.
        StringBuilder b = new StringBuilder("str " + transfer + " int " + xyz.length / 3);
        for (int i = 0; i < xyz.length; i += 3) b.append(" int ").append(xyz[i]).append(" int ").append(xyz[i + 1])
                .append(" int ").append(xyz[i + 2]).append(' ').append(PLANKS);
        return ships(12, b.toString());
    }

    @Test
    void chunksAreCollectedIntoOneShipAtTheEnd() {
        ClientHost.boot();
        String id = "chk-ship-1";
        // Three blocks are declared and three arrive over two chunks, yet the ship stays out of
        // the registry until type 13.
        play(start("chk-t1", id, 3), chunk("chk-t1", 0, 0, 0, 1, 0, 0), chunk("chk-t1", 0, 1, 0));
        assertFalse(ShipRegistry.ships.containsKey(id), "nothing before the end");
        play(ships(13, "str chk-t1"));

        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
        assertEquals(List.of("0 0 0", "1 0 0", "0 1 0"),
                ship.blocks.stream().map(b -> b.relativeX + " " + b.relativeY + " " + b.relativeZ).toList());
        assertEquals(new class_243(1.5, 80, -3.5), ship.controlPoint);
        assertEquals(45.0, ship.yaw);
        assertEquals(new class_243(0, 1, 0), ship.controlOffset);
        assertTrue(ship.isAirship && ship.playerHasAccess && !ship.chestsLocked);
        // A ship's first layout gets revision 1.
        assertEquals(1, ship.layoutRevision);
        // Removes the ship so the shared registry keeps nothing from this test.
        play(ships(6, "str " + id));
    }

    @Test
    void lostChunksDropTheHullAStrayChunkAsksForShipsAgainAndAResentHullKeepsItsLayout() {
        ClientHost.boot();
        play("tick 3");
        // One chunk of two never came: the hull is thrown away.
        play(start("chk-t2", "chk-ship-2", 2), chunk("chk-t2", 0, 0, 0), ships(13, "str chk-t2"));
        assertFalse(ShipRegistry.ships.containsKey("chk-ship-2"));

        // A chunk of a transfer never started (its start was lost): the mod asks for every ship again.
        int mark = mark();
        play(chunk("chk-t3", 0, 0, 0));
        // mark() is the current size of the sent list, so this sublist holds only what the stray
        // chunk caused.
        assertEquals(1, ClientPlayNetworking.SENT.subList(mark, mark()).stream()
                .filter(s -> s.id().toString().equals("votivemods:load_all_ships")).count());

        // The same hull sent again: same layout revision, so nothing built from it is thrown away.
        String id = "chk-ship-4";
        play(start("chk-t4", id, 1), chunk("chk-t4", 0, 0, 0), ships(13, "str chk-t4"));
        // The same block under a new transfer id keeps revision 1; moving the one block to (0, 0,
        // 1) raises it to 2.
        play(start("chk-t5", id, 1), chunk("chk-t5", 0, 0, 0), ships(13, "str chk-t5"));
        assertEquals(1, ShipRegistry.ships.get(id).layoutRevision);
        play(start("chk-t6", id, 1), chunk("chk-t6", 0, 0, 1), ships(13, "str chk-t6"));
        assertEquals(2, ShipRegistry.ships.get(id).layoutRevision);
        play(ships(6, "str " + id));
    }
}

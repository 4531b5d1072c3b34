/*
 * Runs example/ship.txt one line at a time on a booted client and checks after each line what it
 * should have done: the load-all request after the first tick, the blocks and pose after type 0,
 * the new pose and speed after type 1, and the ship gone after type 6. The second test plays the
 * same type 0 line through HostScript and checks that respawning in another world empties the
 * registry and sends the request again.
 */
package com.daldelin.airships.client.ships;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.client.HostScript;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

import stubs.ClientHost;

/** The mod started through its entrypoints on the stand-in host, playing example/ship.txt step by step. */
class ShipJoinTest {
    /**
     * The ship id used in example/ship.txt.
     */
    private static final String ID = "5e1c0a2b-7d3f-4c11-9a6e-2f4b8c9d0e01";

    @Test
    void joinRequestsShipsThenAShipArrivesMovesAndGoes() throws Exception {
        ClientHost.boot();
        int seen = 0;
        for (String line : Files.readAllLines(Path.of("example/ship.txt"))) {
            ClientHost.run(List.of(line));
            // Checked only until the first ship message; anyMatch looks over every packet sent so
            // far, and the request must carry no bytes.
            if (line.startsWith("tick") && seen == 0) {
                assertTrue(ClientPlayNetworking.SENT.stream().anyMatch(s -> s.id().toString().equals("votivemods:load_all_ships")
                        && s.bytes().length == 0), "load-all request sent after join");
            } else if (line.startsWith("votivemods:ships byte 0 ")) {
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(ID);
                assertNotNull(ship, "ship in the registry after type 0");
                assertEquals(List.of("OAK_PLANKS", "OAK_PLANKS", "OAK_PLANKS", "OAK_SLAB", "OAK_STAIRS"),
                        ship.blocks.stream().map(b -> b.material).toList());
                // The fifth block listed, the stairs, is the one with block data to check.
                ShipPacketHandler.ShipBlock stairs = ship.blocks.get(4);
                assertEquals(List.of(0, 1, -1), List.of(stairs.relativeX, stairs.relativeY, stairs.relativeZ));
                assertEquals("minecraft:oak_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]", stairs.blockData);
                assertEquals(new class_243(24.5, 70.0, 8.5), ship.controlPoint);
                assertEquals(90.0, ship.yaw);
                assertEquals(new class_243(0, 1, 0), ship.controlOffset);
                seen++;
            } else if (line.startsWith("votivemods:ships byte 1 ")) {
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(ID);
                assertEquals(new class_243(26.5, 70.5, 8.5), ship.controlPoint);
                assertEquals(95.0, ship.yaw);
                assertEquals(0.4, ship.serverSpeed);
                seen++;
            } else if (line.startsWith("votivemods:ships byte 6 ")) {
                assertFalse(ShipRegistry.ships.containsKey(ID), "ship gone after type 6");
                seen++;
            }
        }
        // Three matching lines in total, one for each type in the file.
        assertEquals(3, seen, "example/ship.txt sends types 0, 1 and 6");
    }

    @Test
    void respawnInAnotherWorldClearsTheShipsAndAsksForAllAgain() throws Exception {
        String ship = Files.readAllLines(Path.of("example/ship.txt")).stream()
                .filter(l -> l.startsWith("votivemods:ships byte 0 ")).findFirst().orElseThrow();
        String out = HostScript.play(String.join("\n", "tick 3", ship, "respawn minecraft:the_nether", "tick 2",
                "show com.daldelin.airships.client.ships.ShipRegistry ships"));
        // One request after joining, one after the respawn.
        assertEquals(2, out.lines().filter("C2S votivemods:load_all_ships"::equals).count(), out);
        // The newline makes the match end at the empty list.
        assertTrue(out.contains("ships = 0 []\n"), out);
    }
}

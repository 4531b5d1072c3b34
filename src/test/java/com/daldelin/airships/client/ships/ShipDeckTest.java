package com.daldelin.airships.client.ships;

import static com.daldelin.airships.client.ships.ShipWire.hull;
import static com.daldelin.airships.client.ships.ShipWire.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.client.HostScript;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A player on a ship's deck, played on the host with the mixins applied (the collision mixin on Entity.move, the climbing one on isClimbing). */
class ShipDeckTest {
    @Test
    void aPlayerDroppedOnARaftStandsOnItsDeckAndAHullWallStopsAWalk() throws Exception {
        // Four planks in a row southward from the control point (8.5 70.5 20.5), a wall plank on the last one.
        String out = HostScript.play(String.join("\n",
                hull("raft-1", false, 8.5, 70.5, 20.5, 0f, new int[] {0, 0, 0}, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 3, 0, 1, 3),
                "move 8.5 75 20.5", "look 0 0", "tick 30", "key key.forward down", "tick 20", "key key.forward up", "tick 2"));
        assertEquals(List.of("0 raft-1"), printed(out, "ship_passenger"), "boards once, above the deck");
        List<String> positions = printed(out, "ship_position");
        // On the deck top (one above the control point) and 0.3 (half the player) short of the wall's face at 2.5.
        assertEquals("raft-1 0.0 1.0 2.2 0.0 0.0 false", positions.get(positions.size() - 1), out);
    }

    @Test
    void aRaftWhoseBlocksAllLoseTheirCollisionNoLongerHoldsThePlayer() throws Exception {
        String planks = hull("raft-2", false, 8.5, 70.5, 20.5, 0f, new int[] {0, 0, 0}, 0, 0, 0, 0, 0, 1);
        String out = HostScript.play(String.join("\n", planks, "move 8.5 75 20.5", "tick 30",
                planks.replace(ShipWire.PLANKS, "str TORCH str minecraft:torch"), "tick 30", "where"));
        String at = out.lines().filter(l -> l.startsWith("host: player at (8.5, ")).findFirst().orElseThrow();
        assertTrue(Double.parseDouble(at.split("[(,]")[2]) < 70, at);
    }

    @Test
    void aPlayerWalkingIntoAShipsLadderClimbsIt() throws Exception {
        // Three ladders facing north stacked on the control point (8.5 64 12.5), walked into from the north.
        String out = HostScript.play(String.join("\n",
                hull("ladder-1", false, 8.5, 64, 12.5, 0f, new int[] {0, 0, 0}, 0, 0, 0, 0, 1, 0, 0, 2, 0)
                        .replace(ShipWire.PLANKS, "str LADDER str minecraft:ladder[facing=north]"),
                "move 8.5 64 10.5", "look 0 0", "key key.forward down", "tick 30", "where"));
        String at = out.lines().filter(l -> l.startsWith("host: player at (8.5, ")).findFirst().orElseThrow();
        assertTrue(Double.parseDouble(at.split("[(,]")[2]) > 65.5, at);
    }

    @Test
    void useOnAShipsChestOpensTheNearestOfTheChestsInSight() throws Exception {
        // Two chests in a row ahead of the player, the farther one listed first; the helm is off to the side.
        String chests = hull("chests-1", true, 11.5, 65, 10.5, 0f, new int[] {3, 0, 0}, 0, 0, 1, 0, 0, 0)
                .replace(ShipWire.PLANKS, "str CHEST str minecraft:chest");
        String out = HostScript.play(String.join("\n", "move 8.5 64 8.5", "look 0 0", chests, "tick 1",
                "key key.use down", "tick 1", "key key.use up"));
        assertEquals(List.of("4 chests-1 0 0 0"), printed(out, "ship_control"), out);
    }
}

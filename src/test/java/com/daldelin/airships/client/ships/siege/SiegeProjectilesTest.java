/*
 * Feeds scripted server lines through the test host to the siege client's packet handlers and
 * checks what they leave behind: the handlers' private registries, read by reflection, plus
 * particles spawned since a mark, vertices queued per texture layer and payloads sent back.
 * Projectiles spawn (50) and end (51), hull and world breaches (52, 58) strip cells and throw
 * debris, and tethers are added, updated and removed (53–55). The helpers build packet lines with
 * fixed positions near the booted player so expected numbers can be traced by hand. The registries
 * are static and shared, so most tests clear them or remove their hulls before returning.
 */
package com.daldelin.airships.client.ships.siege;

import static com.daldelin.airships.client.ships.siege.Siege.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import com.daldelin.airships.client.HostScript;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;

import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_2398;

import org.junit.jupiter.api.Test;

/** Projectiles (50, 51), hull breaches (52), tethers (53–55) and world breaches (58). */
class SiegeProjectilesTest {
    /**
     * Read once when the class loads, so the assertions see later packets and ticks only while the
     * mod keeps changing these same collection objects in place; keyed by the projectile id each
     * spawn line carries.
     */
    private static final Map<Integer, SiegeProjectilesClient.Flight> FLIGHTS = field(SiegeProjectilesClient.class, "flights");
    private static final List<SiegeProjectilesClient.Stuck> STUCK = field(SiegeProjectilesClient.class, "stuck");
    private static final Map<Integer, TetherClient.Rope> ROPES = field(TetherClient.class, "ropes");
    private static final List<TetherClient.Return> RETURNS = field(TetherClient.class, "returns");
    /**
     * Left as a raw list because only its size is checked.
     */
    private static final List<?> PIECES = field(ShipDebris.class, "pieces");

    /** Spawn (50) at (4.5, 66, 8.5) flying +X at 0.5 a tick, gravity 0.05, drag 0.99, from weapon 0 of the ship. */
    private static void spawn(int id, int kind, int fire, String ship) {
        // Field order: id, kind byte, fire byte, position, velocity (0.5, 0, 0), gravity and drag
        // as floats, ship id, then weapon index 0 and a trailing -1.
        s2c(50, "int " + id + " byte " + kind + " byte " + fire + " double 4.5 double 66 double 8.5 double 0.5 double 0 double 0"
                + " float 0.05 float 0.99 str " + ship + " int 0 int -1");
    }

    /** End (51): hit point, direction, ship id, ship-local point (1, 2, 3) with no direction, stuck ticks. */
    private static void end(int id, int result, String hit, String dir, String ship, int stuck) {
        // Each space in hit and dir becomes a type tag, so "6 63.9 8.5" turns into "double 6
        // double 63.9 double 8.5"; both strings must be exactly three numbers split by single
        // spaces.
        s2c(51, "int " + id + " byte " + result + " double " + hit.replace(" ", " double ") + " float " + dir.replace(" ", " float ")
                + " str " + ship + " float 1 float 2 float 3 float 0 float 0 float 0 int 0 int " + stuck);
    }

    /** Tether add (53) from weapon 0 of the ship, operated by the local player, its tip at (8.5, 64.5, 20.5) pointing +Z. */
    private static void rope(int id, String ship, int anchorKind, String anchorShip) {
        // An empty anchor ship is passed as the quoted "\"\""; the two final floats come back as
        // the rope's length and maximum length.
        s2c(53, "int " + id + " str " + ship + " int 0 int -1 uuid 00000000-0000-4000-8000-000000000001 byte " + anchorKind
                + " str " + anchorShip + " double 8.5 double 64.5 double 20.5 float 0 float 0 float 1 int -1 float 10 float 20");
    }

    /** Oak planks at x 0 and 1, glowstone at x 2. */
    private static ShipPacketHandler.ActiveShipClient hull3(String id) {
        // The int 3 is the block count, and each block is its relative x, y, z, a name and a block
        // id; the glowstone at x 2 is what later forces a full mesh rebuild.
        s2c(0, "str " + id + " bool true double 8.5 double 64 double 20.5 float 0 int 3 int 0 int 0 int 0 str OAK_PLANKS str minecraft:oak_planks"
                + " int 1 int 0 int 0 str OAK_PLANKS str minecraft:oak_planks int 2 int 0 int 0 str GLOWSTONE str minecraft:glowstone"
                + " int 0 int 0 int 0 bool true bool false");
        return ShipRegistry.ships.get(id);
    }

    @Test
    void spawnedBoltFliesBurningAndIsDrawn() {
        boot();
        // Kind 0 with the fire byte set and no ship.
        spawn(7001, 0, 1, "\"\"");
        SiegeProjectilesClient.Flight f = FLIGHTS.get(7001);
        assertTrue(f.fire);
        // Both counts are taken before the tick, so only what the tick adds is compared.
        int p = particles(), v = drawn("siege/ballista");
        run("tick 1");
        // Trace: x 4.5 + 0.5 = 5.0; y stays 66 because the move uses the old vy of 0; vy then
        // becomes 0 × 0.99 − 0.05. The move must come before gravity, or y would read 65.95.
        // Gravity arrives as a float, so the expected vy is the float 0.05 widened to double.
        assertEquals(List.of(5.0, 66.0, -(double) 0.05f), List.of(f.x, f.y, f.vy), "moved by its velocity, then drag and gravity");
        assertEquals(1, shown(p, class_2398.field_11240), "flame trail");
        assertTrue(drawn("siege/ballista") > v, "bolt drawn");
        // Drops this bolt from the shared map so later tests start without it.
        SiegeProjectilesClient.clear();
    }

    @Test
    void endedBoltSticksInTheBlockItHit() {
        boot();
        spawn(7002, 0, 0, "\"\"");
        int p = particles();
        // Hit at y 63.9 lies inside the block at y 63, just under the player's feet at 64; 30
        // stuck ticks.
        end(7002, 1, "6 63.9 8.5", "0 -2 0", "\"\"", 30);
        assertFalse(FLIGHTS.containsKey(7002));
        SiegeProjectilesClient.Stuck s = STUCK.get(STUCK.size() - 1);
        // The direction (0, −2, 0) is stored at unit length as (0, −1), and the 30 stuck ticks
        // become the countdown.
        assertEquals(List.of(6.0, 63.9, 0.0, -1.0, 30), List.of(s.x, s.y, s.dx, s.dy, s.ticksLeft));
        assertNull(s.shipId);
        // Twelve block-crack particles, and the first one spawned carries the block found at the
        // hit point in the booted world.
        assertEquals(12, shown(p, class_2398.field_11217), "spray from the block hit");
        assertEquals(class_2246.field_10219, ((class_2388) mc().field_1687.particles.get(p)).method_10278().method_26204());
        int v = drawn("siege/ballista");
        run("tick 1");
        assertTrue(drawn("siege/ballista") > v, "stuck bolt drawn");
        SiegeProjectilesClient.clear();
    }

    @Test
    void flightRules() {
        boot();
        int v = drawn("siege/mini_hwacha");
        spawn(7010, 3, 1, "\"\"");
        run("tick 1");
        assertTrue(drawn("siege/mini_hwacha") > v, "hwacha arrow drawn");
        int p = particles();
        // Spawning alone, with no tick, already shows the muzzle particles for kind 2.
        spawn(7011, 2, 0, "\"\"");
        assertEquals(List.of(8L, 3L), List.of(shown(p, class_2398.field_11217), shown(p, class_2398.field_11203)), "cannon muzzle");
        p = particles();
        // The assertion message ties result 4 at y 62 to a splash into water.
        end(7011, 4, "7 62 8.5", "1 0 0", "\"\"", 0);
        assertEquals(List.of(58L, 16L), List.of(shown(p, class_2398.field_11202), shown(p, class_2398.field_18306)), "ball into water");
        p = particles();
        // Id 7999 was never spawned, yet the end still yields impact particles, so an end packet
        // does not need a known flight.
        end(7999, 3, "7 65 8.5", "1 0 0", "\"\"", 0);
        assertEquals(List.of(10L, 1L), List.of(shown(p, class_2398.field_11205), shown(p, class_2398.field_11209)), "unknown flight still hits");
        SiegeProjectilesClient.clear();
    }

    @Test
    void stuckAndHarpoonRules() {
        boot();
        hull("p-ship", 8.5, 64, 20.5);
        // Result 2 onto p-ship with 50 stuck ticks.
        end(7020, 2, "9 66 21", "1 0 0", "p-ship", 50);
        SiegeProjectilesClient.Stuck s = STUCK.get(STUCK.size() - 1);
        // The stored point is the packet's ship-local (1, 2, 3), not the world hit, and its
        // all-zero local direction falls back to (0, 0, −1).
        assertEquals(List.of("p-ship", 1.0, 2.0, 3.0, 0.0, 0.0, -1.0), List.of(s.shipId, s.x, s.y, s.z, s.dx, s.dy, s.dz),
                "ship-local; no direction points along -Z");
        int n = STUCK.size();
        // Zero stuck ticks: the end is shown but nothing is kept.
        end(7021, 1, "6 63.9 8.5", "0 -1 0", "\"\"", 0);
        assertEquals(n, STUCK.size(), "no stuck ticks, nothing sticks");
        // Removing the ship and ticking once drops every stuck entry bound to it.
        remove("p-ship");
        run("tick 1");
        assertFalse(STUCK.contains(s), "gone with its ship");
        n = RETURNS.size();
        spawn(7030, 1, 0, "t-none");
        // Result 0 with a zero direction; the queued return gets (1, 0, 0), which is the flight's
        // velocity (0.5, 0, 0) at unit length.
        end(7030, 0, "6 66 8.5", "0 0 0", "\"\"", 0);
        TetherClient.Return r = RETURNS.get(n);
        assertEquals(List.of("t-none", 1.0, 0.0, 0.0), List.of(r.sourceShip, r.dx, r.dy, r.dz), "a vanished harpoon reels home along its flight");
        SiegeProjectilesClient.clear();
        TetherClient.clear();
    }

    @Test
    void hullBreachStripsTheCellsAndThrowsDebris() {
        boot();
        ShipPacketHandler.ActiveShipClient ship = hull3("h-ship");
        // Revision, particle and debris counts snapshotted before the breach.
        int rev = ship.blocksRevision, p = particles(), pieces = PIECES.size();
        // The cell (1, 0, 0) is listed twice after the short count of 2; only one block goes, and
        // the revision rises once.
        s2c(52, "str h-ship float 1 float 0.5 float 0 float 1 float 0 float 0 int 42 short 2 int 1 int 0 int 0 int 1 int 0 int 0");
        assertEquals(List.of(0, 2), ship.blocks.stream().map(b -> b.relativeX).toList());
        assertEquals(rev + 1, ship.blocksRevision);
        assertEquals(List.of(14L, 8L), List.of(shown(p, class_2398.field_11217), shown(p, class_2398.field_11251)), "crumble and smoke");
        // Debris is capped at 240 pieces, and the list is shared between tests, so the cap enters
        // the expected count: with 238 pieces already present, 240 is expected, not 242.
        assertEquals(Math.min(240, pieces + 4), PIECES.size(), "one chunk and three fragments");
        remove("h-ship");
    }

    @Test
    void hullBreachRules() {
        boot();
        ShipPacketHandler.ActiveShipClient ship = hull3("h-rule");
        // Shared packet head; each use appends its own short count and cells.
        String head = "str h-rule float 0 float 0 float 0 float 1 float 0 float 0 int 1 ";
        // The tick builds the mesh first, which decides whether later removals are queued or force
        // a rebuild.
        run("tick 1");
        int rev = ship.blocksRevision;
        // Cell (5, 0, 0) is not in the hull, so the revision stays put.
        s2c(52, head + "short 1 int 5 int 0 int 0");
        assertEquals(rev, ship.blocksRevision, "cells already gone change nothing");
        int p = particles();
        // The trailing false suppresses the smoke.
        s2c(52, head + "short 1 int 1 int 0 int 0 bool false");
        assertEquals(List.of(2, 0L), List.of(ship.blocks.size(), shown(p, class_2398.field_11251)), "no smoke when the flag says so");
        // With the mesh already built, removing a plain block only queues its cell and leaves the
        // mesh clean.
        assertEquals(List.of(false, 1), List.of(ship.meshDirty, ship.pendingRemoved.size()), "built mesh: the cell queued for removal");
        // Removing the glowstone at x 2 marks the mesh dirty and discards the pending list.
        s2c(52, head + "short 1 int 2 int 0 int 0");
        assertEquals(List.of(true, true), List.of(ship.meshDirty, ship.pendingRemoved == null), "a light block takes the full rebuild");
        remove("h-rule");
    }

    @Test
    void tetherAddsAndIsDrawnFromGunToHook() {
        boot();
        hull("t-ship", 8.5, 64, 12.5);
        // One ballista at the ship origin, so the rope starts at weapon 0.
        s2c(30, "str t-ship int 1 str WOWSBallista double 0 double 0 double 0 float 0");
        rope(8001, "t-ship", 0, "\"\"");
        TetherClient.Rope r = ROPES.get(8001);
        assertEquals(List.of("t-ship", 0, 10.0f, 20.0f), List.of(r.sourceShip, r.anchorKind, r.length, r.maxLength));
        int v = drawn("siege/harpoon_ballista");
        run("tick 1");
        // Seven rope segments at 4 vertices each, plus 24 for the hook (six faces of 4).
        assertTrue(drawn("siege/harpoon_ballista") - v >= 7 * 4 + 24, "a seven-segment rope and the hook");
        TetherClient.clear();
        remove("t-ship");
    }

    @Test
    void scrollReelsTheOperatedTetherAndAHeldAxeCutsIt() throws Exception {
        // Runs the whole script in one host session and returns its output. The first attack is
        // made empty-handed; the second is made holding the axe.
        String out = HostScript.play(String.join("\n",
                "votivemods:ships byte 0 str t-ship bool true double 8.5 double 64 double 12.5 float 0 int 0 int 0 int 0 int 0"
                        + " bool true bool false",
                "votivemods:ships byte 30 str t-ship int 1 str WOWSBallista double 0 double 0 double 0 float 0",
                "votivemods:ships byte 53 int 8010 str t-ship int 0 int -1 uuid 00000000-0000-4000-8000-000000000001 byte 0"
                        + " str \"\" double 8.5 double 64.5 double 20.5 float 0 float 0 float 1 int -1 float 10 float 20",
                "votivemods:ships byte 54 int 8010 float 7 float 0.5", "tick 1", "scroll 1",
                "move 10.5 64 17", "look 90 27", "key key.attack down", "tick 1", "key key.attack up",
                "hold minecraft:iron_axe", "key key.attack down", "tick 1", "key key.attack up"));
        // Only two siege payloads appear, the reel-out from "scroll 1" and the cut from the axe
        // swing, so the empty-handed attack sends none.
        assertEquals(List.of("C2S votivemods:siege 0500001f4a00000001", "C2S votivemods:siege 0600001f4a"),
                out.lines().filter(l -> l.startsWith("C2S votivemods:siege")).toList(), "reel out, then the cut");
    }

    @Test
    void tetherStateSetsLengthAndTension() {
        boot();
        rope(8002, "\"\"", 0, "\"\"");
        s2c(54, "int 8002 float 12 float 0.8");
        assertEquals(List.of(12.0f, 0.8f), List.of(ROPES.get(8002).length, ROPES.get(8002).tension));
        TetherClient.clear();
    }

    @Test
    void tetherRemoveReelsTheHookHomeOnlyForReasonZero() {
        boot();
        // Baseline for the shared returns list.
        int n = RETURNS.size();
        rope(8003, "\"\"", 0, "\"\"");
        rope(8004, "\"\"", 0, "\"\"");
        // Anchor kind 1 names a ship that does not exist, so this tip cannot be resolved.
        rope(8005, "\"\"", 1, "no-such-ship");
        s2c(55, "int 8003 byte 0");
        s2c(55, "int 8004 byte 1");
        s2c(55, "int 8005 byte 0");
        // All three ropes go, whatever the reason byte or anchor.
        assertTrue(ROPES.isEmpty());
        // Only 8003 qualifies: 8004 has reason 1 and 8005's tip cannot be resolved.
        assertEquals(n + 1, RETURNS.size(), "only a resolvable tip removed for reason 0 reels home");
        // A return lasts 15 ticks: still present after 14 and gone on the next.
        run("tick 14");
        assertEquals(n + 1, RETURNS.size());
        run("tick 1");
        assertEquals(n, RETURNS.size(), "reel done after 15 ticks");
    }

    @Test
    void scrollReelsTheRopeThePlayerOperates() {
        boot();
        rope(8006, "\"\"", 0, "\"\"");
        int m = mark();
        // A zero delta is not handled and sends nothing.
        assertFalse(TetherClient.onScroll(0.0));
        assertTrue(TetherClient.onScroll(1.0));
        assertTrue(TetherClient.onScroll(-2.0));
        assertEquals(2, sent(m).size());
        // A delta of 1.0 sends +1 and −2.0 sends −1, so only the sign reaches the payload. The
        // rope is found because rope() names the local player as its operator.
        assertArrayEquals(bytes((byte) 5, 8006, 1), sent(m).get(0));
        assertArrayEquals(bytes((byte) 5, 8006, -1), sent(m).get(1));
        TetherClient.clear();
    }

    @Test
    void worldBreachCrumblesTheBrokenBlocks() {
        boot();
        int p = particles(), pieces = PIECES.size();
        // Hit point (3.5, 64.5, 3.5), then two cells: stone at (3, 64, 3) and air at (4, 64, 3).
        s2c(58, "double 3.5 double 64.5 double 3.5 float 1 float 0 float 0 int 7 short 2 int 3 int 64 int 3 str minecraft:stone"
                + " int 4 int 64 int 3 str minecraft:air");
        assertEquals(List.of(14L, 8L), List.of(shown(p, class_2398.field_11217), shown(p, class_2398.field_11203)),
                "the stone crumbles, the air does not; a burst at the hit point");
        // The first particle carries the stone named by the first cell.
        assertEquals(class_2246.field_10340, ((class_2388) mc().field_1687.particles.get(p)).method_10278().method_26204());
        // The same 240-piece debris cap as the hull breach.
        assertEquals(Math.min(240, pieces + 4), PIECES.size());
    }
}

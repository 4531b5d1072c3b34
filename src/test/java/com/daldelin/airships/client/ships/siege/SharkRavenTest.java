/*
 * Shark and raven packets are injected with s2c, the client registries are read through
 * Siege.field, and the tests check positions, animations, draw counts and the hit payloads sent
 * back. Types 59 and 61 are per-ship snapshots with a count and one entry per creature. Types 60
 * and 62 drop one ship's creatures, and the tests use them, SharkClient.clear or Siege.remove to
 * leave the static maps empty for the next test. Hits go through SharkClient.tryHit and
 * RavenClient.tryHit, and each hit is compared byte for byte with the payload sent after a mark().
 */
package com.daldelin.airships.client.ships.siege;

import static com.daldelin.airships.client.ships.siege.Siege.*;
import static com.daldelin.airships.client.ships.siege.SiegeWeaponsTest.playing;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** Sharks (59, 60) and ravens (61, 62): their registries, their frame and the hits sent back. */
class SharkRavenTest {
    /**
     * Client registries keyed by creature id, read straight from the static fields.
     */
    private static final Map<Integer, SharkClient.Shark> SHARKS = field(SharkClient.class, "sharks");
    private static final Map<Integer, RavenClient.Raven> RAVENS = field(RavenClient.class, "ravens");

    /** One shark of the snapshot (59): id, alive, position, yaw 0, pitch 0, state, bite and hurt counters. */
    private static String shark(int id, int alive, double z, int state, int bite) {
        return " int " + id + " byte " + alive + " double 8.5 double 64 double " + z + " float 0 float 0 byte " + state + " byte " + bite + " byte 0";
    }

    /** One raven of the state packet (61): 76 bytes. */
    private static String raven(int id, int alive, double z, int state) {
        // Worked size: 4 + 1 + 3 × 8 + 4 × 4 + 3 × 1 + 3 × 8 + 4 = 76 bytes.
        return " int " + id + " byte " + alive + " double 8.5 double 65.3 double " + z + " float 0 float 0 float 0 float 0.3 byte " + state
                + " byte 0 byte 0 double 0 double 1 double 0 float 90";
    }

    @Test
    void sharkSnapshotSwimsInAndIsDrawn() {
        boot();
        s2c(59, "str s-ship byte 1" + shark(501, 1, 12.5, 0, 0) + " float 0 float 0.1");
        SharkClient.Shark s = SHARKS.get(501);
        assertEquals(List.of("s-ship", 8.5, 64.0, 12.5, 0.1f), List.of(s.shipId, s.x, s.y, s.z, s.speed));
        int v = drawn("sharks/tiger_shark");
        run("tick 1");
        assertTrue(drawn("sharks/tiger_shark") > v);
        // State 0 plays the walk animation.
        assertEquals("walk", playing(s));
        SharkClient.clear();
    }

    @Test
    void sharkClearRemovesTheShipsSharks() {
        boot();
        s2c(59, "str s-ship byte 1" + shark(502, 1, 12.5, 0, 0));
        s2c(59, "str s-other byte 1" + shark(503, 1, 20.5, 0, 0));
        s2c(60, "str s-ship");
        // Type 60 for s-ship removes shark 502 and leaves s-other's shark 503.
        assertEquals(List.of(false, true), List.of(SHARKS.containsKey(502), SHARKS.containsKey(503)));
        SharkClient.clear();
    }

    @Test
    void hittingASharkReportsIt() {
        class_310 mc = boot();
        s2c(59, "str s-ship byte 1" + shark(504, 1, 12.5, 0, 0));
        run("look 0 16");
        int m = mark();
        assertTrue(SharkClient.tryHit(mc));
        // Hit payload: type 8 followed by the shark's id.
        assertArrayEquals(bytes((byte) 8, 504), sent(m).get(0));
        run("look 180 0");
        assertFalse(SharkClient.tryHit(mc), "looking away");
        // Point-blank: the eye is inside the body.
        s2c(59, "str s-ship byte 1" + shark(505, 1, 9.0, 0, 0).replace("double 64 ", "double 65.5 "));
        run("look 0 0");
        m = mark();
        assertTrue(SharkClient.tryHit(mc), "point-blank");
        assertArrayEquals(bytes((byte) 8, 505), sent(m).get(0));
        SharkClient.clear();
    }

    @Test
    void sharkSnapshotRules() {
        boot();
        s2c(59, "str s-rule byte 2" + shark(510, 1, 12.5, 0, 0) + shark(511, 1, 16.5, 0, 0));
        s2c(59, "str s-other byte 1" + shark(512, 1, 20.5, 0, 0));
        run("tick 1");
        int p = particles();
        // Shark 510 moves from z 12.5 to 13.5 in state 2 with a bite; 511 is left out, and 513 is
        // new but dead.
        s2c(59, "str s-rule byte 2" + shark(510, 1, 13.5, 2, 1) + shark(513, 0, 0, 0, 0));
        SharkClient.Shark s = SHARKS.get(510);
        assertEquals(List.of(false, false, true), List.of(SHARKS.containsKey(511), SHARKS.containsKey(513), SHARKS.containsKey(512)),
                "omitted live shark gone, dead unknown never made, other ship's kept");
        // Worked speed: the step is 13.5 − 12.5 = 1 block, and half of it gives 0.5.
        assertEquals(0.5f, s.speed, 1e-6, "no tail: half the step");
        assertTrue(shown(p, class_2398.field_11247) >= 10, "gnaw bubbles");
        run("tick 1");
        assertEquals("bite2", playing(s), "a bite while gnawing");
        s2c(59, "str s-rule byte 1" + shark(510, 0, 13.5, 0, 1));
        // An empty snapshot for s-rule follows the one where 510 died.
        s2c(59, "str s-rule byte 0");
        assertTrue(SHARKS.get(510).dead, "the corpse stays when omitted");
        run("tick 20");
        assertNull(playing(s), "no loop once dead");
        SharkClient.clear();
    }

    @Test
    void ravenStateFliesInAndIsDrawn() {
        boot();
        s2c(61, "str r-ship byte 1" + raven(601, 1, 11.5, 0));
        RavenClient.Raven r = RAVENS.get(601);
        assertEquals(List.of("r-ship", new class_243(8.5, 65.3, 11.5)), List.of(r.shipId, r.position));
        run("tick 1");
        int v = drawn("birds/raven");
        run("tick 1");
        // The draw count rises by 24 for each bone drawn, so four wing bones give 96.
        assertEquals(4 * 24, drawn("birds/raven") - v, "body-less placeholder: four open wing bones");
        assertNotNull(playing(r));
        s2c(62, "str r-ship");
    }

    @Test
    void ravenClearRemovesTheShipsRavens() {
        boot();
        s2c(61, "str r-ship byte 1" + raven(602, 1, 11.5, 0));
        s2c(61, "str r-other byte 1" + raven(603, 1, 20.5, 0));
        s2c(62, "str r-ship");
        assertEquals(List.of(false, true), List.of(RAVENS.containsKey(602), RAVENS.containsKey(603)));
        s2c(62, "str r-other");
    }

    @Test
    void hittingARavenReportsIt() {
        class_310 mc = boot();
        s2c(61, "str r-ship byte 1" + raven(604, 1, 11.5, 0));
        int m = mark();
        assertTrue(RavenClient.tryHit(mc));
        // Raven hit payload: type 9 followed by the raven's id.
        assertArrayEquals(bytes((byte) 9, 604), sent(m).get(0));
        s2c(61, "str r-ship byte 1" + raven(604, 1, 30.5, 0));
        assertFalse(RavenClient.tryHit(mc), "snapped beyond reach");
        s2c(62, "str r-ship");
    }

    @Test
    void ravenStateRules() {
        boot();
        // A hull for r-rule, so its ravens can perch in ship-local coordinates.
        hull("r-rule", 8.5, 64, 12.5);
        s2c(61, "str r-rule byte 2" + raven(610, 1, 11.5, 0) + raven(611, 1, 12.5, 0));
        s2c(61, "str r-other byte 1" + raven(612, 1, 20.5, 0));
        // Each packet here is refused whole: one has a trailing byte, one repeats id 613, and one
        // has state 6.
        for (String bad : List.of("byte 1" + raven(613, 1, 11.5, 0) + " byte 0",
                "byte 2" + raven(613, 1, 11.5, 0) + raven(613, 1, 12.5, 0), "byte 1" + raven(613, 1, 11.5, 6))) {
            s2c(61, "str r-rule " + bad);
        }
        assertFalse(RAVENS.containsKey(613), "trailing bytes, repeated id, bad state: packet refused");
        // Raven 610 goes to state 2 and 611 arrives dead; unlike a shark corpse, the dead raven is
        // removed.
        s2c(61, "str r-rule byte 2" + raven(610, 1, 11.5, 2) + raven(611, 0, 12.5, 0));
        assertEquals(List.of(true, false, true), List.of(RAVENS.containsKey(610), RAVENS.containsKey(611), RAVENS.containsKey(612)));
        s2c(62, "str r-other");
        // Perched on its ship: placed from ship-local coordinates, folded wings only.
        RavenClient.Raven r = RAVENS.get(610);
        assertEquals(0, new class_243(8.5, 65, 12.5).method_1022(r.positionAt(RavenClient.now(), 1.0f)), 1e-9);
        run("tick 1");
        int v = drawn("birds/raven");
        run("tick 1");
        assertEquals(2 * 24, drawn("birds/raven") - v, "folded wings while perched");
        assertEquals("standing", playing(r));
        // The same id 610 under r-next replaces the bird rather than updating it.
        s2c(61, "str r-next byte 1" + raven(610, 1, 11.5, 0));
        assertFalse(RAVENS.get(610) == r, "an id under another ship is a new bird");
        remove("r-next");
        remove("r-rule");
        assertFalse(RAVENS.containsKey(610));
    }

    @Test
    void creatureAssetsHoldTheBonesAndAnimationsLookedUp() {
        boot();
        s2c(59, "str a-ship byte 1" + shark(520, 1, 12.5, 0, 0));
        s2c(61, "str a-ship byte 1" + raven(620, 1, 11.5, 0));
        run("tick 1");
        SharkClient.Shark shark = SHARKS.get(520);
        RavenClient.Raven raven = RAVENS.get(620);
        s2c(60, "str a-ship");
        s2c(62, "str a-ship");
        // The renderer singletons, read through their static instance fields, to check that the
        // geo assets resolve every bone and animation name looked up.
        SharkRenderer sharks = field(SharkRenderer.class, "instance");
        RavenRenderer ravens = field(RavenRenderer.class, "instance");
        assertNotNull(sharks.getGeoModel().getAnimationProcessor().getBone("Dorsal"));
        for (String a : List.of("walk", "sprint", "land", "bite", "bite1", "bite2", "hurt")) {
            assertNotNull(sharks.getGeoModel().getAnimation(shark, a), "shark animation " + a);
        }
        for (String a : List.of("standing", "gliding", "flapping")) {
            assertNotNull(ravens.getGeoModel().getAnimation(raven, a), "raven animation " + a);
        }
    }
}

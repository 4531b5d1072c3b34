package com.daldelin.airships.client.ships.siege;

import static com.daldelin.airships.client.ships.siege.Siege.*;
import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.airships.client.HostScript;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_2398;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;

import org.junit.jupiter.api.Test;

/** Broadside cannons (56, 57) and their aim key; the mortar's panel, shells and impacts (63–65) and its screen. */
class CannonMortarTest {
    private static final String AIM = "key key.votiveairships.cannon_aim ";
    private static final Map<Integer, ?> SHELLS = field(MortarClient.class, "shells");

    /** The player takes the helm (type 7) of an empty hull at (8.5, 64, 12.5). */
    private static class_310 helm(String id) {
        class_310 mc = boot();
        hull(id, 8.5, 64, 12.5);
        s2c(7, "str " + id + " double 8.5 double 64 double 12.5 double 0 double 1 double 0");
        run("look -90 -15");
        return mc;
    }

    private static void leave(String id) {
        s2c(3, "");
        remove(id);
        CannonClient.clear();
    }

    /** Guns (56): speed 3, gravity 0.05, drag 0.99, elevation -10..30, the guns, traverse 20, a camera for side 1. */
    private static void guns(String id, String more) {
        s2c(56, "str " + id + " float 3 float 0.05 float 0.99 float -10 float 30 float 5 short " + more
                + " float 20 byte 2 byte 1 float 0 float 3 float 1 byte 7 float 0 float 0 float 0");
    }

    private static final String SIDE1 = "2 float 2 float 1 float 0 byte 1 float 2 float 1 float 2 byte 1";

    private static final String LAST = "byte 1 double 30.5 double 64 double 8.5";

    /** Mortar panel (63) for a piece off the ship at (8.5, 64, 8.5): range 100, blast 3. */
    private static void panel(String key, int canFire, int cooldownMs, String last) {
        s2c(63, "byte 0 int -1 str " + key + " double 8.5 double 64 double 8.5 float 1 float 1 float 1.5 float 20 float 0.5"
                + " float 100 float 3 int 5 int 0 int " + cooldownMs + " byte " + canFire + " " + last);
    }

    /** A shell (64) from (8.5, 66, 8.5) to (x, 64, 8.5) in 40 ticks; an impact (65) at (20.5, 64, 8.5). */
    private static void shell(int id, double x) {
        s2c(64, "int " + id + " double 8.5 double 66 double 8.5 double " + x + " double 64 double 8.5 float 10 int 40 int 0");
    }

    private static void impact(int id, int result) {
        s2c(65, "int " + id + " byte " + result + " double 20.5 double 64 double 8.5 float 3 float 1 float 0");
    }

    private static void enter(class_310 mc) {
        mc.field_1774.method_1466(mc.method_22683().method_4490(), 257, 0, 1, 0);
    }

    private static void target(class_310 mc, String x, String y, String z) {
        List<?> c = ((MortarScreen) mc.field_1755).children();
        ((class_342) c.get(0)).method_1852(x);
        ((class_342) c.get(1)).method_1852(y);
        ((class_342) c.get(2)).method_1852(z);
    }

    @Test
    void whileAimingTheMouseTurnsTheGunsNotThePlayer() throws Exception {
        String out = HostScript.play(String.join("\n",
                "votivemods:ships byte 0 str c-aim bool true double 8.5 double 64 double 12.5 float 0 int 0 int 0 int 0 int 0"
                        + " bool true bool false",
                "votivemods:ships byte 7 str c-aim double 8.5 double 64 double 12.5 double 0 double 1 double 0", "look -90 0",
                "votivemods:ships byte 56 str c-aim float 3 float 0.05 float 0.99 float -10 float 30 float 5 short " + SIDE1
                        + " float 20 byte 2 byte 1 float 0 float 3 float 1 byte 7 float 0 float 0 float 0",
                AIM + "down", "tick 1", AIM + "up", "look 0 0", "key key.attack down", "tick 1", "key key.attack up",
                "show net.minecraft.class_310 instance.field_1724.yaw"));
        assertTrue(out.contains("C2S votivemods:siege 07010000000041a00000\n"), "side 1 fired at the traverse's 20 degrees");
        assertTrue(out.contains("field_1724.yaw = -90.0\n"), out);
    }

    @Test
    void cannonsArmTheHelmsBroadside() {
        class_310 mc = helm("c-56");
        int m = mark();
        assertFalse(CannonClient.tryFire(mc), "no guns yet");
        guns("c-56", SIDE1);
        assertTrue(CannonClient.tryFire(mc));
        assertArrayEquals(bytes((byte) 7, (byte) 1, mc.field_1724.method_36455()), sent(m).get(0), "side 1 looked at, the player's pitch");
        class_1921 arcs = class_1921.method_23580(class_2960.method_60655("votiveairships", "textures/entity/siege/cannon_arc.png"));
        int v = drawn(arcs);
        run("tick 1");
        assertTrue(drawn(arcs) > v, "the side's arcs drawn");
        leave("c-56");
    }

    @Test
    void reloadHoldsTheSideUntilItIsDone() {
        class_310 mc = helm("c-57");
        guns("c-57", SIDE1);
        s2c(57, "str c-57 byte 1 int 60000");
        int m = mark();
        assertTrue(CannonClient.tryFire(mc), "click swallowed");
        assertEquals(0, sent(m).size(), "reloading: nothing fired");
        s2c(57, "str other byte 0 int 60000");
        assertTrue(CannonClient.tryFire(mc));
        assertEquals(1, sent(m).size(), "another ship's reload resets this one's");
        leave("c-57");
    }

    @Test
    void aimKeyAimsTheSideAndFiresWhereAimed() {
        class_310 mc = helm("c-aim");
        guns("c-aim", SIDE1);
        run(AIM + "down", "tick 1", AIM + "up");
        assertTrue(CannonClient.isAiming());
        assertTrue(CannonClient.onLook(200, 0), "mouse turns the aim");
        int m = mark();
        assertTrue(CannonClient.tryFire(mc));
        assertArrayEquals(bytes((byte) 7, (byte) 1, mc.field_1724.method_36455(), 20.0f), sent(m).get(0), "azimuth held to the traverse");
        run(AIM + "down", "tick 1", AIM + "up");
        assertFalse(CannonClient.isAiming());
        leave("c-aim");
    }

    @Test
    void cannonAimRules() {
        class_310 mc = helm("c-rule");
        guns("c-rule", "3 float 2 float 1 float 0 byte 1 float -2 float 1 float 0 byte 3 float 0 float 0 float 0 byte 9");
        run(AIM + "down", AIM + "up", AIM + "down", "tick 1", AIM + "up");
        assertFalse(CannonClient.isAiming(), "two presses in a tick cancel");
        run(AIM + "down", "tick 1", AIM + "up");
        assertTrue(CannonClient.onScroll(1));
        int m = mark();
        CannonClient.tryFire(mc);
        assertEquals(3, sent(m).get(0)[1], "scroll goes to the next side with guns");
        // The mortar order goes to the nearest artillery mortar, by its index in the whole list.
        s2c(30, "str c-rule int 3 str WOWSBallista double 0 double 0 double 0 float 0"
                + " str WOWSArtilleryMortar double 2 double 0 double 0 float 0 str WOWSArtilleryMortar double -6 double 0 double 0 float 0");
        assertTrue(CannonClient.onScroll(-1));
        CannonClient.onLook(0, 400);
        m = mark();
        CannonClient.tryMortar(mc);
        assertArrayEquals(bytes((byte) 10, (byte) 0, (byte) 1, "c-rule", 1, 11.5, 64.0, 13.5), sent(m).get(0));
        s2c(3, "");
        run("tick 1");
        assertFalse(CannonClient.isAiming(), "leaving the helm drops the aim");
        leave("c-rule");
    }

    @Test
    void panelOpensTheMortarScreenOnTheLastTarget() {
        class_310 mc = boot();
        panel("m-63", 1, 0, LAST);
        assertInstanceOf(MortarScreen.class, mc.field_1755);
        assertArrayEquals(new double[] {30.5, 64, 8.5}, MortarClient.preview);
        assertEquals("30.5", ((class_342) ((MortarScreen) mc.field_1755).children().get(0)).method_1882());
        mc.method_1507(null);
    }

    @Test
    void enterOnTheScreenFiresTheMortar() {
        class_310 mc = boot();
        panel("m-fire", 1, 0, LAST);
        int m = mark();
        enter(mc);
        assertArrayEquals(bytes((byte) 10, (byte) 0, (byte) 0, -1, 30.5, 64.0, 8.5), sent(m).get(0));
        assertNull(mc.field_1755, "closed after firing");
        s2c(63, "byte 1 str m-ship int 2 str m-aboard double 8.5 double 64 double 8.5 float 1 float 1 float 1.5 float 20 float 0.5"
                + " float 100 float 3 int 5 int 0 int 0 byte 1 byte 1 double 30.5 double 64 double 8.5");
        target(mc, "20", "", "8,5");
        m = mark();
        enter(mc);
        assertArrayEquals(bytes((byte) 10, (byte) 0, (byte) 1, "m-ship", 2, 20.0, Double.NaN, 8.5), sent(m).get(0),
                "aboard: ship and index; empty Y means the surface");
    }

    @Test
    void shellFliesFromTheMuzzleAndIsDrawn() {
        boot();
        int p = particles();
        shell(9001, 40.5);
        assertTrue(SHELLS.containsKey(9001));
        assertEquals(List.of(1L, 12L, 3L), List.of(shown(p, class_2398.field_11236), shown(p, class_2398.field_11237),
                shown(p, class_2398.field_17430)), "muzzle blast");
        int v = drawn("siege/cannonball");
        run("tick 1");
        assertTrue(drawn("siege/cannonball") > v, "shell drawn");
        MortarClient.clear();
    }

    @Test
    void impactEndsTheShellWithABlast() {
        boot();
        shell(9002, 20.5);
        int p = particles();
        impact(9002, 1);
        assertFalse(SHELLS.containsKey(9002));
        assertEquals(List.of(1L, 40L, 16L), List.of(shown(p, class_2398.field_11221), shown(p, class_2398.field_11217),
                shown(p, class_2398.field_11203)), "blast, ground debris, tail");
    }

    @Test
    void shellAndImpactRules() {
        boot();
        shell(9003, 20.5);
        List<?> sounds = mc().field_1687.sounds;
        int s = sounds.size();
        run("tick 9");
        assertEquals(0, Collections.frequency(sounds.subList(s, sounds.size()), class_3417.field_14600));
        run("tick 2");
        assertEquals(1, Collections.frequency(sounds.subList(s, sounds.size()), class_3417.field_14600), "whistle once, 30 ticks out");
        int p = particles();
        impact(9003, 0);
        assertEquals(List.of(false, p), List.of(SHELLS.containsKey(9003), particles()), "result 0: gone quietly");
    }

    @Test
    void screenRefusesAndRemembers() {
        class_310 mc = boot();
        int m = mark();
        panel("m-no", 0, 0, LAST);
        enter(mc);
        panel("m-cool", 1, 60000, LAST);
        enter(mc);
        panel("m-rule", 1, 0, "byte 0");
        target(mc, "208.5", "64", "8.5");
        enter(mc);
        target(mc, "10.5", "64", "8.5");
        enter(mc);
        target(mc, "-", "64", "8.5");
        enter(mc);
        assertEquals(0, sent(m).size(), "no right, cooling down, too far, too close, no X");
        target(mc, "-20", "65", "4");
        mc.method_1507(null);
        panel("m-rule", 1, 0, LAST);
        assertArrayEquals(new double[] {-20, 65, 4}, MortarClient.preview, "the remembered target wins over the last");
        // Aiming by look: the button closes the panel, a click takes the block under the crosshair.
        ((class_4185) ((MortarScreen) mc.field_1755).children().get(3)).method_25306();
        assertTrue(MortarClient.isAiming());
        assertNull(mc.field_1755);
        run("look 0 45", "tick 1");
        assertTrue(MortarClient.tryConfirmAim(mc));
        assertInstanceOf(MortarScreen.class, mc.field_1755);
        assertArrayEquals(new double[] {8.5, 64, 10.5}, MortarClient.preview);
        mc.method_1507(null);
    }
}

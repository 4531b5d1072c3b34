/*
 * Siege weapons are tested in two ways. Whole scripts run through HostScript.play, and their
 * printed "C2S votivemods:siege" lines are compared with hex built from expected values. Other
 * tests boot the client with the statically imported Siege helpers, inject server packets with
 * s2c, and compare what was sent after a mark(), or read client state such as MortarClient.preview
 * and the shells map. The packet builders here write the script's type/value pairs in the field
 * order each packet type reads. Tests that open the mortar screen close it at the end, and shell
 * tests clear MortarClient, so the next test starts without them.
 */
package com.daldelin.airships.client.ships.siege;

import static com.daldelin.airships.client.ships.siege.Siege.*;
import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.airships.client.HostScript;

import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2398;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;

import org.junit.jupiter.api.Test;

/** Broadside cannons (56, 57) and their aim key; the mortar's panel, shells and impacts (63–65) and its screen. */
class CannonMortarTest {
    /**
     * Key line prefix; "down" or "up" is appended to press or release the cannon aim key.
     */
    private static final String AIM = "key key.votiveairships.cannon_aim ";
    /**
     * MortarClient's shells map, read through Siege.field so tests can check which shell ids are
     * in flight.
     */
    private static final Map<Integer, ?> SHELLS = field(MortarClient.class, "shells");

    /**
     * Script lines: the player takes the helm (type 7) of an empty hull at (8.5, 64, 12.5), looking east (side 1) at
     * this pitch (-15 comes out -15.000001 in the look's cursor steps).
     */
    private static String helm(String id, int pitch) {
        // The type-0 hull lists zero blocks with offset (0, 0, 0), and the type-7 line takes its
        // helm at the same place.
        return "votivemods:ships byte 0 str " + id + " bool true double 8.5 double 64 double 12.5 float 0 int 0 int 0 int 0 int 0"
                + " bool true bool false\nvotivemods:ships byte 7 str " + id
                + " double 8.5 double 64 double 12.5 double 0 double 1 double 0\nlook -90 " + pitch;
    }

    /** Guns (56): speed 3, gravity 0.05, drag 0.99, elevation -10..30, the guns, traverse 20, a camera for side 1. */
    private static String guns(String id, String more) {
        // The more argument starts with the short gun count and then gives each gun three floats
        // and a side byte: SIDE1 is two guns, both on side 1.
        return "votivemods:ships byte 56 str " + id + " float 3 float 0.05 float 0.99 float -10 float 30 float 5 short " + more
                + " float 20 byte 2 byte 1 float 0 float 3 float 1 byte 7 float 0 float 0 float 0";
    }

    /**
     * Holds attack for exactly one tick, so a test can tell whether the click was claimed or left
     * to the game.
     */
    private static final String CLICK = "key key.attack down\ntick 1\nkey key.attack up";
    /**
     * One tick of the aim key, which switches the side's aim on or off.
     */
    private static final String AIMING = AIM + "down\ntick 1\n" + AIM + "up";

    /** The votivemods:siege payloads a host run printed. */
    private static List<String> fired(String out) {
        // Cuts the 21-character "C2S votivemods:siege " prefix, leaving the payload hex.
        return out.lines().filter(l -> l.startsWith("C2S votivemods:siege ")).map(l -> l.substring(21)).toList();
    }

    private static String hex(Object... values) {
        // Encodes the expected values with Siege.bytes and formats them in lowercase hex, so they
        // can be compared with the printed payloads as strings.
        return HexFormat.of().formatHex(bytes(values));
    }

    private static final String SIDE1 = "2 float 2 float 1 float 0 byte 1 float 2 float 1 float 2 byte 1";

    /**
     * A last-target flag of 1 followed by (30.5, 64, 8.5); a panel given "byte 0" instead has no
     * last target.
     */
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
        // 257 is GLFW's Enter key code, and action 1 is a press.
        mc.field_1774.method_1466(mc.method_22683().method_4490(), 257, 0, 1, 0);
    }

    private static void target(class_310 mc, String x, String y, String z) {
        // Children 0, 1 and 2 of the mortar screen are the X, Y and Z fields; child 3 is the
        // look-aim button used later.
        List<?> c = ((MortarScreen) mc.field_1755).children();
        ((class_342) c.get(0)).method_1852(x);
        ((class_342) c.get(1)).method_1852(y);
        ((class_342) c.get(2)).method_1852(z);
    }

    @Test
    void cannonsArmTheHelmsBroadside() throws Exception {
        // The first click comes before any guns exist, the second after SIDE1 arms side 1, and the
        // show line dumps the pending buffers so the arc texture can be found.
        String out = HostScript.play(String.join("\n", helm("c-56", -15), CLICK, guns("c-56", SIDE1), CLICK,
                "show net.minecraft.class_310 instance.bufferBuilders.entityVertexConsumers.pending"));
        // No guns yet: the first click is left to the game (a claimed one would hold the next in the click cooldown).
        assertEquals(List.of(hex((byte) 7, (byte) 1, -15.000001f)), fired(out), "side 1 looked at, the player's pitch");
        assertTrue(out.contains("siege/cannon_arc.png]]\n"), "the side's arcs drawn");
    }

    @Test
    void reloadHoldsTheSideUntilItIsDone() throws Exception {
        // Aimed, so the second click is not held by the click cooldown.
        String out = HostScript.play(String.join("\n", helm("c-57", -15), guns("c-57", SIDE1), AIMING,
                "votivemods:ships byte 57 str c-57 byte 1 int 60000", CLICK, "votivemods:ships byte 57 str other byte 0 int 60000",
                CLICK));
        // A fourth float, the traverse, appears only while aimed; the payload fired after the
        // reset carries 0 because the guns were not turned.
        assertEquals(List.of(hex((byte) 7, (byte) 1, -15.000001f, 0f)), fired(out),
                "reloading: nothing fired; another ship's reload resets this one's");
    }

    @Test
    void aimKeyAimsTheSideAndFiresWhereAimed() throws Exception {
        // Looking from yaw -90 to 0 asks for 90 degrees, but the guns stop at their traverse of
        // 20; a second AIMING ends the aim before the last click.
        String out = HostScript.play(String.join("\n", helm("c-aim", 0), guns("c-aim", SIDE1), AIMING, "look 0 0", CLICK,
                "show net.minecraft.class_310 instance.field_1724.yaw", AIMING, CLICK));
        assertEquals(List.of(hex((byte) 7, (byte) 1, 0f, 20f), hex((byte) 7, (byte) 1, 0f)), fired(out),
                "side 1 at the traverse's 20 degrees; pressed again, the aim ends and a click fires where the player looks");
        assertTrue(out.contains("field_1724.yaw = -90.0\n"), "the mouse turned the guns, not the player");
    }

    @Test
    void cannonAimRules() throws Exception {
        String aim = "show com.daldelin.airships.client.ships.siege.CannonClient aim";
        // These guns sit on sides 1, 3 and 9; the first down, up and down arrive without a tick
        // between them.
        String out = HostScript.play(String.join("\n", helm("c-rule", -15),
                guns("c-rule", "3 float 2 float 1 float 0 byte 1 float -2 float 1 float 0 byte 3 float 0 float 0 float 0 byte 9"),
                AIM + "down", AIM + "up", AIM + "down", "tick 1", AIM + "up", aim, AIMING, "scroll 1", CLICK,
                // The mortar order goes to the nearest artillery mortar, by its index in the whole list.
                "votivemods:ships byte 30 str c-rule int 3 str WOWSBallista double 0 double 0 double 0 float 0"
                        + " str WOWSArtilleryMortar double 2 double 0 double 0 float 0"
                        + " str WOWSArtilleryMortar double -6 double 0 double 0 float 0",
                "scroll -1", "look -90 45", "key key.use down", "tick 1", "key key.use up", "votivemods:ships byte 3", "tick 1", aim));
        assertEquals(List.of("false", "false"), out.lines().filter(l -> l.startsWith("host: CannonClient.aim = "))
                .map(l -> l.substring(25)).toList(), "two presses in a tick cancel; leaving the helm drops the aim");
        // Scroll 1 moves the aim from side 1 to side 3, skipping empty side 2. The mortar at
        // relative x 2 is nearer than the one at -6, and it sits at index 1 after the ballista, so
        // the order carries index 1.
        assertEquals(List.of(hex((byte) 7, (byte) 3, -15.000001f, 0f), hex((byte) 10, (byte) 0, (byte) 1, "c-rule", 1, 11.5, 64.0, 13.5)),
                fired(out), "scroll goes to the next side with guns; the mouse (400 down) aims the mortar");
    }

    @Test
    void panelOpensTheMortarScreenOnTheLastTarget() {
        class_310 mc = boot();
        panel("m-63", 1, 0, LAST);
        assertInstanceOf(MortarScreen.class, mc.field_1755);
        // With no target remembered, the preview and the X field start at LAST's (30.5, 64, 8.5).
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
        // Fire payload off a ship: type 10, byte 0, not-aboard byte 0, index -1, then the target's
        // three doubles.
        assertArrayEquals(bytes((byte) 10, (byte) 0, (byte) 0, -1, 30.5, 64.0, 8.5), sent(m).get(0));
        assertNull(mc.field_1755, "closed after firing");
        s2c(63, "byte 1 str m-ship int 2 str m-aboard double 8.5 double 64 double 8.5 float 1 float 1 float 1.5 float 20 float 0.5"
                + " float 100 float 3 int 5 int 0 int 0 byte 1 byte 1 double 30.5 double 64 double 8.5");
        // An empty Y field and a comma decimal "8,5" are both accepted.
        target(mc, "20", "", "8,5");
        m = mark();
        enter(mc);
        assertArrayEquals(bytes((byte) 10, (byte) 0, (byte) 1, "m-ship", 2, 20.0, Double.NaN, 8.5), sent(m).get(0),
                "aboard: ship and index; empty Y means the surface");
    }

    @Test
    void shellFliesFromTheMuzzleAndIsDrawn() {
        boot();
        // Particle count before the shell, so shown(p, ...) counts only the particles this shell
        // adds.
        int p = particles();
        shell(9001, 40.5);
        assertTrue(SHELLS.containsKey(9001));
        assertEquals(List.of(1L, 12L, 3L), List.of(shown(p, class_2398.field_11236), shown(p, class_2398.field_11237),
                shown(p, class_2398.field_17430)), "muzzle blast");
        int v = drawn("siege/cannonball");
        run("tick 1");
        assertTrue(drawn("siege/cannonball") > v, "shell drawn");
        // Drops shell 9001, which would otherwise stay in the static map for the next test.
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
        // Sounds recorded by the world; s marks where this shell's sounds begin.
        List<?> sounds = mc().field_1687.sounds;
        int s = sounds.size();
        run("tick 9");
        assertEquals(0, Collections.frequency(sounds.subList(s, sounds.size()), class_3417.field_14600));
        run("tick 2");
        // Worked timing: a 40-tick flight whistles 30 ticks out, on tick 10, so none is heard
        // after 9 ticks and exactly one after 11.
        assertEquals(1, Collections.frequency(sounds.subList(s, sounds.size()), class_3417.field_14600), "whistle once, 30 ticks out");
        int p = particles();
        impact(9003, 0);
        // Impact result 0 removes the shell and adds no particles.
        assertEquals(List.of(false, p), List.of(SHELLS.containsKey(9003), particles()), "result 0: gone quietly");
    }

    @Test
    void screenRefusesAndRemembers() {
        class_310 mc = boot();
        // One mark covers all five refused Enter presses below.
        int m = mark();
        panel("m-no", 0, 0, LAST);
        enter(mc);
        panel("m-cool", 1, 60000, LAST);
        enter(mc);
        panel("m-rule", 1, 0, "byte 0");
        // 208.5 lies 200 blocks from the piece at x 8.5, twice the range of 100.
        target(mc, "208.5", "64", "8.5");
        enter(mc);
        // 10.5 is only 2 blocks from the piece, which is refused as too close.
        target(mc, "10.5", "64", "8.5");
        enter(mc);
        target(mc, "-", "64", "8.5");
        enter(mc);
        assertEquals(0, sent(m).size(), "no right, cooling down, too far, too close, no X");
        // Typed but not fired, then the screen is closed; the next panel opens on this target.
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
        // Looking at pitch 45 picks the block under the crosshair, and confirming the aim reopens
        // the screen with that block as the preview.
        assertArrayEquals(new double[] {8.5, 64, 10.5}, MortarClient.preview);
        mc.method_1507(null);
    }
}

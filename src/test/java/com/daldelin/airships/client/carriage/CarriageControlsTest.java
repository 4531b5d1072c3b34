/*
 * Checks the packets a seated player's keys produce, in two ways. In this JVM, it decodes
 * CarriageControlWire packets into "type:flags" strings and CarriageWire actions sent after a
 * recorded index of ClientPlayNetworking.SENT. In a separate host JVM, it compares the hex of the
 * control lines the host prints. In-JVM tests grant control with a STATUS packet carrying OWN
 * before expecting input, and remove the carriage in finally so later tests start without it.
 */
package com.daldelin.airships.client.carriage;

import static com.daldelin.airships.client.carriage.Carriage.actions;
import static com.daldelin.airships.client.carriage.Carriage.bench;
import static com.daldelin.airships.client.carriage.Carriage.me;
import static com.daldelin.airships.client.carriage.Carriage.run;
import static com.daldelin.airships.client.carriage.Carriage.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.carriage.CarriageControlWire;
import com.daldelin.airships.carriage.CarriageWire;
import com.daldelin.airships.client.HostScript;
import com.daldelin.airships.client.ships.ShipRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** What a seated player's keys send back: cabin input, cruise toggles and standing up. */
class CarriageControlsTest {
    private static List<String> controls(int from) throws IOException {
        List<String> out = new ArrayList<>();
        for (byte[] b : sent(CarriageControlWire.CHANNEL, from)) {
            // The type and flags are joined as text so that a whole tick sequence compares as one
            // list, as in "1:5".
            var p = CarriageControlWire.decode(b);
            out.add(p.type() + ":" + p.flags());
        }
        return out;
    }

    /** G as the keyboard mixin hands it to the mod. */
    private static boolean g(int action) {
        // The return value says whether the mod consumed the key; the tests read true as consumed
        // and false as passed on.
        return CarriageCabinControls.onKey(class_310.method_1551(), GLFW.GLFW_KEY_G, action);
    }

    private static String shown(class_310 client) {
        // The newest chat message the player received is the one the last action produced.
        return client.field_1724.receivedMessages().getLast().getString();
    }

    @Test
    void benchPassengerSendsInputOnceGrantedAndStandsOnSneak() throws Exception {
        Carriage.boot();
        var c = new Carriage("dilizhans");
        c.seats = List.of(bench(me(), 0));
        c.send();
        try {
            int n = ClientPlayNetworking.SENT.size();
            run("tick 2");
            // A bench seat alone sends nothing until a STATUS packet with OWN arrives.
            assertEquals(List.of(), controls(n), "nothing before the server grants control");
            c.status(CarriageControlWire.OWN);
            run("tick 1", "key key.forward down", "tick 1", "key key.left down", "tick 1",
                    "key key.forward up", "key key.left up", "tick 1");
            // Trace: one 0 on the first tick, then 1 with forward held, 5 with left added (bits 1
            // and 4), and 0 once both are released.
            assertEquals(List.of("1:0", "1:1", "1:5", "1:0"), controls(n));
            n = ClientPlayNetworking.SENT.size();
            run("tick 9");
            assertEquals(List.of(), controls(n));
            run("tick 1");
            // With input unchanged, nine ticks send nothing and the tenth sends the current flags
            // again.
            assertEquals(List.of("1:0"), controls(n), "heartbeat on the tenth quiet tick");

            n = ClientPlayNetworking.SENT.size();
            // Sneak held for three ticks yields one STAND action.
            run("key key.sneak down", "tick 3", "key key.sneak up", "tick 1");
            assertEquals(List.of(new CarriageWire.Action(CarriageWire.STAND, c.id, 0)), actions(n), "one stand per press");
            // The controls show 16 while sneak is held, then 0.
            assertEquals(List.of("1:16", "1:0"), controls(n), "sneak never drives");
        } finally {
            c.remove();
        }
    }

    @Test
    void sprintBitIsSentOnceTheServerDeclaresItsChannel() throws Exception {
        var c = new Carriage("dilizhans");
        c.seats = List.of(bench(UUID.fromString("00000000-0000-4000-8000-000000000001"), 0));
        // The first tick sends 1 for forward alone. Once the host declares the sprint channel, the
        // next tick sends 33, which is 1 plus the sprint bit 32.
        assertEquals(List.of(hex(CarriageControlWire.INPUT, c, 1), hex(CarriageControlWire.INPUT, c, 33)),
                controlsPlayed(c, "key key.forward down", "key key.sprint down", "tick 1", "channel votivemods:carriage_sprint",
                        "tick 1"), "forward, then forward and sprint");
    }

    @Test
    void gPressedOnABenchSendsOneToggle() throws Exception {
        var c = new Carriage("dilizhans");
        c.seats = List.of(bench(UUID.fromString("00000000-0000-4000-8000-000000000001"), 3));
        assertEquals(List.of(hex(CarriageControlWire.TOGGLE, c, 0), hex(CarriageControlWire.INPUT, c, 0)),
                controlsPlayed(c, "key key.keyboard.g down", "tick 1", "key key.keyboard.g up"),
                "G through the keyboard mixin: one toggle, then input");
    }

    /** Plays the carriage with the host player owning it, then these lines: the carriage controls the mod sent, as hex. */
    private static List<String> controlsPlayed(Carriage c, String... lines) throws IOException, InterruptedException {
        // The snapshot and the OWN status come first as byte lines, so the host player holds
        // control before the caller's key lines run.
        List<String> script = new ArrayList<>(List.of(Carriage.line("votivemods:carriage", c.snapshot()),
                Carriage.line(CarriageControlWire.CHANNEL, CarriageControlWire.encode(CarriageControlWire.STATUS, c.id,
                        CarriageControlWire.OWN))));
        script.addAll(List.of(lines));
        String control = "C2S " + CarriageControlWire.CHANNEL + " ";
        // Only the host's C2S lines on the control channel are kept, with their prefix stripped,
        // leaving hex. hex builds the expected strings with HexFormat so the two can be compared
        // directly.
        return HostScript.play(String.join("\n", script)).lines().filter(l -> l.startsWith(control))
                .map(l -> l.substring(control.length())).toList();
    }

    private static String hex(int type, Carriage c, int value) throws IOException {
        return HexFormat.of().formatHex(CarriageControlWire.encode(type, c.id, value));
    }

    @Test
    void gTogglesCruiseOnlyFromABenchWithAccessWhenTheCabinIsFree() throws Exception {
        class_310 client = Carriage.boot();
        var c = new Carriage("dilizhans");
        c.seats = List.of(bench(me(), 3));
        c.send();
        try {
            c.status(CarriageControlWire.OWN);
            int n = ClientPlayNetworking.SENT.size();
            assertTrue(g(GLFW.GLFW_PRESS));
            run("tick 1");
            // A repeat is consumed like the press but sends no second toggle; only the press
            // counts, as the single "0:0" below shows.
            assertTrue(g(GLFW.GLFW_REPEAT), "held G is still consumed");
            assertFalse(g(GLFW.GLFW_RELEASE));
            run("tick 1");
            assertEquals(List.of("0:0", "1:0"), controls(n), "one toggle, then input");

            // method_15995(false) is undone with true before the assertion, so the later steps run
            // under the normal setting.
            client.method_15995(false);
            n = ClientPlayNetworking.SENT.size();
            g(GLFW.GLFW_PRESS);
            run("tick 1");
            client.method_15995(true);
            // Under that setting G sends no toggle, and the tick's only control carries 16.
            assertEquals(List.of("1:16"), controls(n), "an unfocused window blocks input and toggles");

            c.status(CarriageControlWire.BUSY);
            n = ClientPlayNetworking.SENT.size();
            g(GLFW.GLFW_PRESS);
            run("tick 1");
            // A BUSY status stops both the toggle and input, and the reason is shown to the player
            // instead.
            assertEquals(List.of(), controls(n), "no toggle and no input while another rider steers");
            assertEquals("Someone else is driving this carriage.", shown(client));

            c.access = false;
            c.send();
            g(GLFW.GLFW_PRESS);
            run("tick 1");
            // With access false in a fresh snapshot, G gives the no-access message.
            assertEquals("You have no access to this carriage.", shown(client));

            c.seats = List.of(Carriage.driver(me()));
            c.send();
            // From the driver seat onKey returns false, so G is left for other handlers.
            assertFalse(g(GLFW.GLFW_PRESS), "G is the driver's own key");
        } finally {
            c.remove();
        }
    }

    @Test
    void drivingCarriageStopsAndStandsOnSneakAndRemovalEndsControl() throws Exception {
        Carriage.boot();
        var c = new Carriage("dilizhans");
        c.seats = List.of(Carriage.driver(me()));
        c.send();
        // Until this line is delivered, the driver seat alone does not make the client report the
        // carriage as controlled; the assertion below checks that it now does.
        run("votivemods:ships byte 7 str " + c.id + " double 8.5 double 64 double 14.5 double 0 double 1.75 double 2.05");
        assertEquals(c.id, ShipRegistry.getControlledShipId());
        int n = ClientPlayNetworking.SENT.size();
        run("key key.sneak down", "tick 2", "key key.sneak up", "tick 1");
        assertEquals(List.of(new CarriageWire.Action(CarriageWire.STAND, c.id, 0)), actions(n));
        c.remove();
        // Removing the carriage also clears the controlled ship id.
        assertNull(ShipRegistry.getControlledShipId(), "a forgotten carriage is no longer driven");
    }
}

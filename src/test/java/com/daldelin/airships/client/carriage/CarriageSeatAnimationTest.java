/*
 * Checks the poses of players seated on a carriage. The first test reads the local player's layer
 * from the player animation library: inactive while standing, a bench pose and then a driver pose
 * per body part while seated, and inactive after removal. The others replay host scripts and read
 * the lines printed by show commands. They check that a seated remote player is held on the seat
 * and drawn seated, that a driver who stands loses the seated arm yaw, and that an emote's arm
 * shows through the seated pose.
 */
package com.daldelin.airships.client.carriage;

import static com.daldelin.airships.client.carriage.Carriage.me;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import com.daldelin.airships.client.HostScript;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The seated pose of assets/votiveairships/carriage/seated_hands_on_knees.json on the local player's animation stack. */
class CarriageSeatAnimationTest {
    /**
     * Fallback handed to get3DTransform; a part the pose leaves alone returns it unchanged, as the
     * head check shows.
     */
    private static final Vec3f SOME = new Vec3f(0.3F, 0.2F, 0.1F);

    @Test
    void seatedPlayerTakesTheHandsOnKneesPoseAndDriversReachForward() throws Exception {
        AnimationStack stack = PlayerAnimationAccess.getPlayerAnimLayer(Carriage.boot().field_1724);
        assertFalse(stack.isActive(), "standing players keep their own pose");
        var c = new Carriage("dilizhans");
        c.seats = List.of(Carriage.bench(me(), 1));
        c.send();
        try {
            assertTrue(stack.isActive());
            stack.setupAnim(0);
            stack.tick();
            // -1.5708 is about -π/2: the seated thigh pitched a right angle forward.
            assertEquals(new Vec3f(-1.5708F, 0, 0), stack.get3DTransform("rightLeg", TransformType.ROTATION, 0, SOME));
            // Hands on knees: the arm pitched -0.7.
            assertEquals(new Vec3f(-0.7F, 0, 0), stack.get3DTransform("leftArm", TransformType.ROTATION, 0, SOME));
            assertEquals(Vec3f.ZERO, stack.get3DTransform("body", TransformType.POSITION, 0, SOME));
            assertEquals(SOME, stack.get3DTransform("head", TransformType.ROTATION, 0, SOME), "the head still looks around");

            // Changing the seat to the driver's and resending swaps the pose on the same active
            // layer; setupAnim runs again before the new values are read.
            c.seats = List.of(Carriage.driver(me()));
            c.send();
            stack.setupAnim(0);
            // The driver's arms pitch -0.95 with yaw -0.12 and 0.12, mirrored so both turn in.
            assertEquals(new Vec3f(-0.95F, -0.12F, 0), stack.get3DTransform("rightArm", TransformType.ROTATION, 0, SOME));
            assertEquals(new Vec3f(-0.95F, 0.12F, 0), stack.get3DTransform("leftArm", TransformType.ROTATION, 0, SOME));
            assertEquals(new Vec3f(0, -0.35F, 0), stack.get3DTransform("leftArm", TransformType.BEND, 0, SOME));
            assertEquals(new Vec3f(-1.5708F, 0, 0), stack.get3DTransform("leftLeg", TransformType.ROTATION, 0, SOME));
        } finally {
            c.remove();
        }
        assertFalse(stack.isActive(), "off the seat the pose lets go");
    }

    @Test
    void theServerNoLongerMovesAnotherPlayerOnceSeated() throws Exception {
        var c = new Carriage("dilizhans");
        // nameUUIDFromBytes on "OfflinePlayer:" plus a name gives the offline-mode player UUID, so
        // this seat belongs to the player the script creates.
        c.seats = List.of(Carriage.bench(UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)), 0));
        // The player moves once while standing, the carriage line seats them, and after a tick a
        // move to 20.5 64 20.5 is tried.
        String out = HostScript.play(String.join("\n", "player Alex 8.5 64 14.5", "player Alex 9.5 64 14.5",
                Carriage.line("votivemods:carriage", c.snapshot()), "tick 1", "player Alex 20.5 64 20.5"));
        List<String> alex = out.lines().filter(l -> l.startsWith("host: player Alex at")).toList();
        // The filtered list holds exactly two positions; the second is the bench seat, not 20.5 64
        // 20.5.
        assertEquals(List.of("host: player Alex at (9.5, 64.0, 14.5)", "host: player Alex at (8.0, 65.375, 15.825)"), alex,
                "moved while standing, kept on the bench seat once seated");
    }

    @Test
    void anotherPlayerOnABenchIsDrawnSeated() throws Exception {
        var c = new Carriage("dilizhans");
        c.seats = List.of(Carriage.bench(UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)), 0));
        // Path to a field of the player renderer's model, printed before and after seating: it
        // reads 0.0 while standing and -1.5708 while seated.
        String leg = "show net.minecraft.class_310 instance.entityRenderDispatcher.playerRenderer.model.field_3392.field_3654";
        String out = HostScript.play(String.join("\n", "player Alex 8.5 64 14.5", "tick 1", leg,
                Carriage.line("votivemods:carriage", c.snapshot()), "tick 2", leg));
        assertTrue(out.contains("field_3654 = 0.0\n") && out.contains("field_3654 = -1.5708\n"), out);
    }

    @Test
    void aDriverWhoStandsUpIsDrawnWithTheArmsAheadAgain() throws Exception {
        var c = new Carriage("dilizhans");
        c.seats = List.of(Carriage.driver(UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8))));
        // The snapshot is taken while the driver is seated, then the seats are cleared so the
        // second snapshot stands the driver up.
        String seated = Carriage.line("votivemods:carriage", c.snapshot());
        c.seats = List.of();
        String arm = "show net.minecraft.class_310 instance.entityRenderDispatcher.playerRenderer.model.field_3401.field_3675";
        String out = HostScript.play(String.join("\n", "player Alex 8.5 64 14.5", seated, "tick 2", arm,
                Carriage.line("votivemods:carriage", c.snapshot()), "tick 2", arm));
        // The seated driver's arms are turned in; standing, the game's pose resets an empty hand's arm yaw.
        assertTrue(out.contains("field_3675 = -0.12\n") && out.contains("field_3675 = 0.0\n"), out);
    }

    @Test
    void anEmoteOnTheBenchShowsItsArmsThroughTheSeatedPose() throws Exception {
        var c = new Carriage("dilizhans");
        c.seats = List.of(Carriage.bench(UUID.fromString("00000000-0000-4000-8000-000000000001"), 0));
        Path emote = Files.createTempFile("emote", ".json");
        // A looping 20-tick emote that holds the right arm at pitch -3.0 at both ends; with
        // degrees false the value is read back as -3.0.
        Files.writeString(emote, """
                {"version": 2, "name": "Wave", "emote": {"isLoop": true, "returnTick": 0, "beginTick": 0, "endTick": 20,
                "stopTick": 21, "degrees": false, "moves": [{"tick": 0, "easing": "LINEAR", "rightArm": {"pitch": -3.0}},
                {"tick": 20, "easing": "LINEAR", "rightArm": {"pitch": -3.0}}]}}""");
        String arm = "show net.minecraft.class_310 instance.entityRenderDispatcher.playerRenderer.model.field_3401.field_3654";
        // Enables emotecraft and emotecontroller, presses and releases the perspective key, and
        // seats the player. It then prints the arm pitch before and after the emote, and the
        // controller's suppressLocalPlayerMovement flag.
        String out = HostScript.play(String.join("\n", "mods emotecraft emotecontroller", "key key.togglePerspective down",
                "key key.togglePerspective up", Carriage.line("votivemods:carriage", c.snapshot()), "tick 2", arm,
                "emote " + emote, "tick 2", arm, "show com.zeydie.emotecontroller.api.EmotecraftAPI suppressLocalPlayerMovement"));
        // The temporary emote file is deleted only after the script has played it.
        Files.delete(emote);
        // Hands on knees while seated; the emote's raised arm once it plays; the emote controller told to keep it.
        assertTrue(out.contains("field_3654 = -0.7\n") && out.contains("field_3654 = -3.0\n")
                && out.contains("suppressLocalPlayerMovement = true\n"), out);
    }
}

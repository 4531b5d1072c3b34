/*
 * Plays packet lines on the votivemods:ships channel into the client host and checks the
 * magic-voyage client. Type 24 sets a ship's magic flags, 26 opens and ends routes by phase, and
 * 27 names the current world. Types 28 and 29 carry world swaps and crossings, 25 opens the
 * navigation screen whose buttons send votivemods:magic_ship payloads, and 40 feeds crew
 * snapshots. ship, route, crew and gear build those lines, while sent and hex turn outgoing
 * payloads into hex strings for comparison. Drawing is checked by vertex counts between frames and
 * by shader uniforms.
 */
package com.daldelin.airships.client.magic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.client.HostScript;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_5944;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import stubs.ClientHost;

/** Magic voyages on the stand-in host: the server's ship types 24-29 and 40, and what the client draws and sends back. */
class MagicVoyageTest {
    /**
     * The destination world name used by routes, crossings and world switches; sending it with
     * type 27 puts the client in the realm.
     */
    private static final String REALM = "daldelin_between_worlds";

    static void run(String... lines) {
        ClientHost.run(List.of(lines));
    }

    /** Type 0: one oak block at x y z, yaw 0, with the magic flags. */
    static String ship(String id, double x, double y, double z, boolean magic, boolean projection) {
        // The magic and projection flags are the last two fields.
        return "votivemods:ships byte 0 str " + id + " bool true double " + x + " double " + y + " double " + z
                + " float 0 int 1 int 0 int 0 int 0 str OAK_PLANKS str minecraft:oak_planks int 0 int 0 int 0"
                + " bool true bool false bool " + magic + " bool " + projection;
    }

    /** Type 26: entry gate at 8.5 66 20 (yaw 0), exit at 100 80 100 (yaw 90), 20 wide and high. */
    static String route(String id, String route, int phase, String source, String destination, int mode, String tail) {
        // tail follows the mode byte; phase 4 uses it for the rollback pose x, y, z and yaw.
        return "votivemods:ships byte 26 str " + id + " str " + route + " byte " + phase + " str " + source + " str "
                + destination + " double 8.5 double 66 double 20 double 100 double 80 double 100 double 0 double 90"
                + " double 20 double 20 str gate byte " + mode + tail;
    }

    static List<String> sent(String channel, int from) {
        List<ClientPlayNetworking.Sent> all = ClientPlayNetworking.SENT;
        // Keeps only sends from index from onward on the given channel, each payload as lower-case
        // hex, so a test compares what was sent after a point it noted.
        return all.subList(from, all.size()).stream().filter(s -> s.id().toString().equals(channel))
                .map(s -> HexFormat.of().formatHex(s.bytes())).toList();
    }

    /**
     * Encodes values as DataOutputStream does, big-endian: a Byte as one byte, a Double as eight,
     * a Float as four. Anything else is cast to String and written as a four-byte length followed
     * by its UTF-8 bytes. So hex((byte) 1, id) is 01, then 00000024 for the 36 characters of a
     * UUID string, then those characters.
     */
    static String hex(Object... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (Object v : values) {
                if (v instanceof Byte b) out.writeByte(b);
                else if (v instanceof Double d) out.writeDouble(d);
                else if (v instanceof Float f) out.writeFloat(f);
                else {
                    // A value of any other type fails this cast with ClassCastException.
                    byte[] s = ((String) v).getBytes(StandardCharsets.UTF_8);
                    out.writeInt(s.length);
                    out.write(s);
                }
            }
        } catch (IOException e) {
            // The writes go to a byte array stream; any IOException becomes a test failure.
            throw new AssertionError(e);
        }
        return HexFormat.of().formatHex(bytes.toByteArray());
    }

    static float[] uniform(class_5944 program, String name) {
        // Reads the named uniform's current values from the shader program.
        return program.method_34582(name).getValues();
    }

    @Test
    void magicStateMarksTheShip() {
        ClientHost.boot();
        String id = UUID.randomUUID().toString();
        // Type 24 carries three flags after the id; true, false, true here come back as magic, not
        // airship, projection.
        run(ship(id, 8.5, 66, 8.5, false, false), "votivemods:ships byte 24 str " + id + " bool true bool false bool true");
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
        assertTrue(ship.isMagicShip);
        assertFalse(ship.isAirship);
        assertTrue(ship.magicProjection);

        String stranger = UUID.randomUUID().toString();
        run("votivemods:ships byte 24 str " + stranger + " bool true bool false bool false");
        assertFalse(ShipRegistry.ships.containsKey(stranger), "a state for an unknown ship makes none");
        // Type 6 for the id ends the test, taking the ship off so later tests start without it.
        run("votivemods:ships byte 6 str " + id);
    }

    @Test
    void magicShipDrawsOneRingOrTheLargeProjectionInAFrame() {
        ClientHost.boot();
        String id = UUID.randomUUID().toString();
        // The world is set to the overworld and two ticks pass before any frame is measured.
        run("votivemods:ships byte 27 str minecraft:overworld", ship(id, 8.5, 66, 4.5, true, false), "tick 2");
        long before = class_286.getDrawnVertices();
        run("tick 1");
        // Each measure is the vertices of one frame; subtracting the frame with no flags leaves
        // only what the magic flags add.
        long ring = class_286.getDrawnVertices() - before;
        run("votivemods:ships byte 24 str " + id + " bool true bool true bool true", "tick 1");
        before = class_286.getDrawnVertices();
        run("tick 1");
        long projection = class_286.getDrawnVertices() - before;
        run("votivemods:ships byte 24 str " + id + " bool false bool true bool false", "tick 1");
        before = class_286.getDrawnVertices();
        run("tick 1");
        long none = class_286.getDrawnVertices() - before;
        // 96 segments a ring; the projection adds two rings and 18 crosses of two lines.
        assertEquals(192, ring - none);
        // 192 is one ring of 96 two-vertex segments, so the projection's 3 × 192 + 18 × 4 = 648 is
        // three rings and 36 lines.
        assertEquals(3 * 192 + 18 * 4, projection - none);
        run("votivemods:ships byte 6 str " + id);
    }

    @Test
    void routeOpensWithItsGatesAndClosesByPhase() {
        ClientHost.boot();
        String kept = UUID.randomUUID().toString(), dropped = UUID.randomUUID().toString();
        run("votivemods:ships byte 27 str minecraft:overworld", ship(dropped, 8.5, 66, 8.5, true, false),
                route(dropped, "r-a", 1, "minecraft:overworld", REALM, 0, ""));
        // The route is kept per ship id and read back with its plan.
        MagicVoyageClient.Route route = MagicVoyageClient.route(dropped);
        assertEquals(180.0, route.plan().entry().yaw());
        assertEquals(90.0, route.plan().exit().yaw());
        assertEquals(100.0, route.plan().exit().center().x());
        MagicVoyageClient.RenderPose pose = MagicVoyageClient.renderPose(ShipRegistry.ships.get(dropped), 1f);
        assertEquals(-1, pose.keep(), "the source side keeps what lies before the entry gate");
        // 11.5 is the gap from the ship at z 8.5 to the entry gate at z 20.
        assertEquals(11.5, pose.cutZ(), 1e-9);

        // Phase 3 closes the route; the player is not in the destination, so the ship goes.
        run(route(dropped, "r-a", 3, "minecraft:overworld", REALM, 0, ""));
        assertNull(MagicVoyageClient.route(dropped));
        assertFalse(ShipRegistry.ships.containsKey(dropped));

        // Phase 4 (roll back) keeps it in the source world and moves it to the rollback pose.
        run(ship(kept, 8.5, 66, 8.5, true, false), route(kept, "r-b", 1, "minecraft:overworld", REALM, 0, ""),
                route(kept, "r-b", 4, "minecraft:overworld", REALM, 0, " double 1.5 double 70 double 2.5 double 45"));
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(kept);
        assertEquals(new class_243(1.5, 70, 2.5), ship.controlPoint);
        assertEquals(45.0, ship.yaw);
        assertNull(MagicVoyageClient.route(kept));

        // A route whose string overruns the payload is dropped whole.
        run("votivemods:ships byte 26 str " + kept + " int 600 str r-c");
        assertNull(MagicVoyageClient.route(kept));
        run("votivemods:ships byte 6 str " + kept);
    }

    @Test
    void worldSwapCarriesTheShipThroughTheGateAndStealthSwitchesInPlace() {
        ClientHost.boot();
        String id = UUID.randomUUID().toString(), stealth = UUID.randomUUID().toString();
        String bystander = UUID.randomUUID().toString();
        run("votivemods:ships byte 27 str minecraft:overworld", ship(id, 8.5, 66, 8.5, true, false),
                route(id, "r-1", 1, "minecraft:overworld", REALM, 0, ""));

        // Type 29 for route "other" does not match the open route r-1, so no crossing ship is set.
        run("votivemods:ships byte 29 str " + id + " str other str " + REALM + " double 100 double 80 double 100");
        assertNotEquals(id, MagicVoyageClient.crossingShip(), "a crossing for another route is ignored");
        run("votivemods:ships byte 29 str " + id + " str r-1 str " + REALM + " double 100 double 80 double 100");
        assertEquals(id, MagicVoyageClient.crossingShip());
        assertTrue(MagicWorldPreload.matches(REALM), "the destination's terrain preload is set up for the crossing");

        // Type 28 swaps the world, carrying the destination, the exit point 100 80 100 and yaw 90.
        run("votivemods:ships byte 28 str " + id + " str " + REALM + " double 100 double 80 double 100 float 90");
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
        // 11.5 short of the entry, turned 90 degrees, lands 11.5 along +x from the exit.
        assertEquals(111.5, ship.controlPoint.field_1352, 1e-9);
        assertEquals(100.0, ship.controlPoint.field_1350, 1e-9);
        assertEquals(90.0, ship.yaw);
        assertEquals(REALM, MagicVoyageClient.world);
        assertTrue(MagicTransitEffect.realm());

        // Stealth: the ship stays put, the world switches in place, ships off the route are dropped.
        run("votivemods:ships byte 27 str minecraft:overworld", ship(stealth, 8.5, 66, 8.5, true, false),
                ship(bystander, 30.5, 66, 8.5, false, false),
                route(stealth, "r-2", 1, "minecraft:overworld", REALM, 1, ""),
                "votivemods:ships byte 28 str " + stealth + " str " + REALM + " double 100 double 80 double 100 float 90");
        // Route mode 1 made the same type 28 a stealth switch: the ship keeps its control point
        // 8.5 66 8.5 rather than moving to the exit.
        assertEquals(new class_243(8.5, 66, 8.5), ShipRegistry.ships.get(stealth).controlPoint);
        assertEquals(REALM, MagicVoyageClient.world);
        assertFalse(ShipRegistry.ships.containsKey(bystander));
        // The ship that crossed earlier stays registered.
        assertTrue(ShipRegistry.ships.containsKey(id));
        run("leave");
        // A fresh boot after leaving clears the world and the crossing ship.
        ClientHost.boot();
        assertEquals("", MagicVoyageClient.world);
        assertNull(MagicVoyageClient.crossingShip());
    }

    @Test
    void navigationScreenSendsTheChosenExitOrTheRealmEntry() {
        class_310 client = ClientHost.boot();
        String id = UUID.randomUUID().toString();
        run("votivemods:ships byte 25 str " + id + " bool true int 2 str minecraft:overworld str minecraft:the_nether"
                + " double 1 double 2 double 3 float 90");
        MagicNavigationScreen screen = assertInstanceOf(MagicNavigationScreen.class, client.field_1755);
        var widgets = screen.children();
        // Widget order is the world button, then the x, y, z and yaw fields, then the open button
        // at index 5; y starts at 128 and yaw at 90 from the packet.
        class_4185 world = (class_4185) widgets.get(0);
        class_342 x = (class_342) widgets.get(1), z = (class_342) widgets.get(3), yaw = (class_342) widgets.get(4);
        assertEquals("128", ((class_342) widgets.get(2)).method_1882());
        assertEquals("90", yaw.method_1882());
        // Pressing the world button moves to the second of the two worlds in the packet.
        world.method_25306();
        assertEquals("minecraft:the_nether", world.method_25369().getString());

        // n marks how many payloads were sent before the screen's buttons are pressed.
        int n = ClientPlayNetworking.SENT.size();
        // NaN counts as a bad number here.
        x.method_1852("NaN");
        ((class_4185) widgets.get(5)).method_25306();
        assertSame(screen, client.field_1755, "bad numbers keep the screen open");
        assertEquals(List.of(), sent("votivemods:magic_ship", n));
        x.method_1852("12.5");
        z.method_1852("-40");
        ((class_4185) widgets.get(5)).method_25306();
        assertNull(client.field_1755);
        // The payload is action byte 2, the ship id, the chosen world, x 12.5, y 128, z -40 and
        // the float yaw 90.
        assertEquals(List.of(hex((byte) 2, id, "minecraft:the_nether", 12.5, 128.0, -40.0, 90f)),
                sent("votivemods:magic_ship", n));

        // Outside the realm the only way is in: action 1 with the ship alone.
        run("votivemods:ships byte 25 str " + id + " bool false int 0 double 1 double 2 double 3 float 0");
        // Outside the realm the screen has two children, the first of them a button.
        assertEquals(2, client.field_1755.children().size());
        ((class_4185) client.field_1755.children().get(0)).method_25306();
        // Index 1, because the action 2 payload is already at index 0.
        assertEquals(hex((byte) 1, id), sent("votivemods:magic_ship", n).get(1));
    }

    @Test
    void navigationScreenButtonSendsTheExitTypedIn() throws Exception {
        String id = UUID.randomUUID().toString();
        // The click at 300 230 and typing 5 set x to 5.0, as the payload shows; the click at 300
        // 280 falls inside the button at 291 276, 180x22.
        String out = HostScript.play("votivemods:ships byte 25 str " + id + " bool true int 2 str minecraft:overworld"
                + " str minecraft:the_nether double 1 double 2 double 3 float 90\nclick 300 230\ntype 5\nclick 300 280\n");
        // The button's label and layout, as printed by the host.
        assertTrue(out.contains("host:   class_4185 \"Открыть путь\" at 291 276 size 180x22"), out);
        assertTrue(out.contains("C2S votivemods:magic_ship " + hex((byte) 2, id, "minecraft:overworld", 5.0, 128.0, 0.0, 90f)
                + "\nhost: screen MagicNavigationScreen closed"), out);
    }

    @Test
    void chunksArrivingAfterAStealthSwitchWaitForTheNextFrame() throws Exception {
        String id = UUID.randomUUID().toString(), chunks = "show net.minecraft.class_310 instance.field_1687.chunks";
        // In stealth mode chunk 3 3 arrives after the switch; the chunk listing is printed before
        // and after one tick.
        String out = HostScript.play(String.join("\n", "votivemods:ships byte 27 str minecraft:overworld",
                ship(id, 8.5, 66, 8.5, true, false), route(id, "r-2", 1, "minecraft:overworld", REALM, 1, ""),
                "votivemods:ships byte 28 str " + id + " str " + REALM + " double 100 double 80 double 100 float 90",
                "chunk 3 3", chunks, "tick 1", chunks));
        List<String> shown = out.lines().filter(l -> l.contains("field_1687.chunks = ")).toList();
        // 12884901891 is 3 × 2^32 + 3, the long that names chunk 3 3 in the listing.
        assertFalse(shown.get(0).contains("12884901891"), "chunk 3 3 held back");
        assertTrue(shown.get(1).contains("12884901891"), "chunk 3 3 loaded on the next frame");
    }

    @Test
    void theRealmSkyTakesThePlaceOfTheGamesSky() throws Exception {
        String sky = "show com.daldelin.airships.client.magic.MagicTransitEffect lastSkyDraw";
        // lastSkyDraw is printed in the overworld and again after type 27 sets the realm.
        List<String> shown = HostScript.play(String.join("\n", "tick 1", sky, "votivemods:ships byte 27 str " + REALM,
                "tick 1", sky)).lines().filter(l -> l.contains("lastSkyDraw = ")).toList();
        assertEquals("host: MagicTransitEffect.lastSkyDraw = 0", shown.get(0), "the game's own sky in the overworld");
        assertNotEquals("host: MagicTransitEffect.lastSkyDraw = 0", shown.get(1), "drawn by the effect in the realm");
    }

    @Test
    void transitSkyAndRealmStarsAreFedInTheRealm() {
        class_310 client = ClientHost.boot();
        String id = UUID.randomUUID().toString();
        Matrix4f cube = new Matrix4f().rotateY(0.3f).translate(5, 6, 7), projection = new Matrix4f().perspective(1f, 1.5f, 0.05f, 512f);
        run("votivemods:ships byte 27 str minecraft:overworld", "tick 1");
        // A supplier returning null marks the shader state before renderSky; it stays null when
        // renderSky draws nothing.
        RenderSystem.setShader(() -> null);
        MagicTransitEffect.renderSky(cube, projection, client.field_1773.method_19418());
        assertNull(RenderSystem.getShader(), "no sky of ours outside the realm");

        // Captain of a ship whose route leads into the realm: the sky travels along the exit's yaw (90).
        run(ship(id, 8.5, 66, 8.5, true, false), route(id, "r-s", 2, "minecraft:overworld", REALM, 0, ""),
                "votivemods:ships byte 7 str " + id + " double 0 double 0 double 0 double 0 double 1 double 0",
                "votivemods:ships byte 27 str " + REALM);
        long drawn = class_286.getDrawnVertices();
        MagicTransitEffect.renderSky(cube, projection, client.field_1773.method_19418());
        class_5944 sky = RenderSystem.getShader();
        assertEquals("votiveairships:magic_transit", sky.method_35787());
        assertEquals(24, class_286.getDrawnVertices() - drawn);
        assertArrayEquals(new float[] {1f}, uniform(sky, "Realm"));
        assertArrayEquals(new float[] {0f}, uniform(sky, "Amount"));
        float[] direction = uniform(sky, "TravelDirection");
        // The exit yaw of 90 gives a travel direction of x -1, z 0.
        assertEquals(-1f, direction[0], 1e-6);
        assertEquals(0f, direction[2], 1e-6);
        float[] view = uniform(sky, "SkyView");
        // Indices 12 to 14 of a column-major JOML matrix hold the translation, so zeros there mean
        // the view was reduced to its rotation.
        assertArrayEquals(new float[] {0, 0, 0}, new float[] {view[12], view[13], view[14]}, "the sky keeps only the rotation");
        assertArrayEquals(projection.get(new float[16]), uniform(sky, "SkyProjection"));

        // The route is closed and the ship removed before the realm frame is measured.
        run("votivemods:ships byte 3 str " + id, route(id, "r-s", 3, "minecraft:overworld", REALM, 0, ""),
                "votivemods:ships byte 6 str " + id, "tick 1");
        drawn = class_286.getDrawnVertices();
        run("tick 1");
        long realmFrame = class_286.getDrawnVertices() - drawn;
        run("votivemods:ships byte 27 str minecraft:overworld", "tick 1");
        drawn = class_286.getDrawnVertices();
        run("tick 1");
        // The realm frame minus the overworld frame leaves the stars.
        long stars = realmFrame - (class_286.getDrawnVertices() - drawn);
        // Each star is two lines of two vertices, so the difference must be a positive multiple of
        // 4.
        assertTrue(stars > 0 && stars % 4 == 0, "stars (two lines each) drawn around the camera in the realm: " + stars);
    }

    /** Compressed NBT of one item stack, as the server writes gear. */
    static String gear(String item) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            // Gzipped NBT: compound tag 10 with an empty name, then string tag 8 named id holding
            // the item, then end tag 0.
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(8);
            out.writeUTF("id");
            out.writeUTF(item);
            out.writeByte(0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The line gives the compressed length as an int, then each byte, then five int 0 fields.
        StringBuilder line = new StringBuilder(" int " + bytes.size());
        for (byte b : bytes.toByteArray()) line.append(" byte ").append(b);
        return line.append(" int 0".repeat(5)).toString();
    }

    static String crew(String ship, UUID member, String gear) {
        // Type 40 gives the ship, the member's UUID, a name and two flags, then the gear fields.
        return "votivemods:ships byte 40 str " + ship + " uuid " + member + " str Mate bool false bool false" + gear;
    }

    @Test
    void crewSnapshotsNeedARouteAndSaneGearAndEndWithIt() {
        ClientHost.boot();
        String id = UUID.randomUUID().toString();
        UUID mate = UUID.randomUUID(), late = UUID.randomUUID(), bad = UUID.randomUUID();
        run(ship(id, 8.5, 66, 8.5, true, false), crew(id, late, gear("minecraft:torch")));
        assertFalse(MagicCrewRenderer.members().contains(late), "no route, no crew");

        run(route(id, "r-c", 1, "minecraft:overworld", REALM, 0, ""), crew(id, mate, gear("minecraft:torch")),
                crew(id, bad, " int 20000"));
        assertTrue(MagicCrewRenderer.members().contains(mate));
        // Gear whose length claims 20000 bytes, with none following, leaves that member out.
        assertFalse(MagicCrewRenderer.members().contains(bad));
        // Slot 0 holds the torch; slot 1 is empty.
        assertEquals("minecraft:torch", MagicCrewRenderer.held(mate, 0).method_7909().toString());
        assertTrue(MagicCrewRenderer.held(mate, 1).method_7960());

        run(route(id, "r-c", 3, "minecraft:overworld", REALM, 0, ""), "tick 1");
        assertFalse(MagicCrewRenderer.members().contains(mate), "the crew goes with the route");
    }

    @Test
    void meshClipGetsTheCutGlowAndCrewLights() {
        ClientHost.boot();
        String id = UUID.randomUUID().toString(), plain = UUID.randomUUID().toString();
        UUID mate = UUID.randomUUID();
        // Type 16 lists one member, the mate, at 1 0 2; the crew snapshot then hands the mate a
        // torch.
        run("votivemods:ships byte 27 str minecraft:overworld", ship(id, 8.5, 66, 8.5, true, false),
                ship(plain, 30.5, 66, 8.5, false, false),
                route(id, "r-m", 1, "minecraft:overworld", REALM, 0, ""),
                "votivemods:ships byte 16 str " + id + " int 1 uuid " + mate
                        + " double 1 double 0 double 2 float 0 float 0 bool false bool false",
                crew(id, mate, gear("minecraft:torch")));
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
        // The render pose supplies the cut and the kept side that are passed to begin.
        MagicVoyageClient.RenderPose pose = MagicVoyageClient.renderPose(ship, 1f);
        class_5944 normal = new class_5944("normal", null, List.of());
        // begin, shader and end run in that order; shader swaps in the clip program only between
        // begin and end.
        MagicMeshClip.begin(ship, pose.cutZ(), pose.keep());
        class_5944 clip = MagicMeshClip.shader(normal);
        MagicMeshClip.end();
        assertEquals("votiveairships:magic_clip", clip.method_35787());
        // MagicCutZ reads 12, while the pose's cutZ is 11.5.
        assertArrayEquals(new float[] {12f}, uniform(clip, "MagicCutZ"));
        assertArrayEquals(new float[] {-1f}, uniform(clip, "MagicKeep"));
        assertArrayEquals(new float[] {1f}, uniform(clip, "MagicGlow"));
        float[] lights = uniform(clip, "MagicLights");
        // The first light is 1, 1.2, 2 and 14, next to the mate's 1, 0, 2 from the type 16 line.
        assertArrayEquals(new float[] {1f, 1.2f, 2f, 14f}, new float[] {lights[0], lights[1], lights[2], lights[3]});
        assertArrayEquals(new float[] {-2f}, uniform(clip, "PhantomWaveRadius"));
        assertSame(normal, MagicMeshClip.shader(normal), "after end() the normal shader is back");
        // A ship without the magic flag gets no clip, here with zero cut and keep.
        MagicMeshClip.begin(ShipRegistry.ships.get(plain), 0, 0);
        assertSame(normal, MagicMeshClip.shader(normal), "a plain ship keeps the normal shader");
        MagicMeshClip.end();
        // Closing the route and removing the plain ship clears this test's state.
        run(route(id, "r-m", 3, "minecraft:overworld", REALM, 0, ""), "votivemods:ships byte 6 str " + plain);
    }

    @Test
    void darknessDarkensTheLightmapButNotInTheRealm() throws Exception {
        String lightmap = "show net.minecraft.class_310 instance.field_1773.lightmapTextureManager.field_4133.pixels";
        // The lightmap is printed with the darkness mod in the overworld, then again in the realm;
        // pixel 7 of each printout is compared.
        String out = HostScript.play(String.join("\n", "mods darkness", "tick 1", lightmap,
                "votivemods:ships byte 27 str " + REALM, "tick 1", lightmap));
        // Block light 7, no sky: grey 45 on the game's curve, which Darkness scales by 7/15 to 21.
        assertEquals(List.of(0xFF151515, 0xFF2D2D2D), out.lines().filter(l -> l.contains("field_4133.pixels = "))
                .map(l -> Integer.parseInt(l.substring(l.indexOf('[') + 1, l.length() - 1).split(", ")[7])).toList());
    }
}

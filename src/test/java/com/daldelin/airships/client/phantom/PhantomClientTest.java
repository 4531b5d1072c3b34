/*
 * Drives the client's phantom-ship handling through scripted packet, tick and input lines, then
 * checks what it keeps, draws and sends back. The inline tests call ClientHost.boot, push lines
 * through run and inspect static state in PhantomClient, ShipRegistry, PhantomMorph and
 * ClientPlayNetworking.SENT. The HostScript tests play a whole script and filter its printed
 * lines. The helpers build the text form of incoming packets (ship create, snapshot, form part,
 * shift) and the hex of the expected replies, so sent payloads are compared byte for byte.
 */
package com.daldelin.airships.client.phantom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.client.HostScript;
import com.daldelin.airships.client.magic.MagicMeshClip;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_5944;

import org.junit.jupiter.api.Test;

import stubs.ClientHost;

/** The phantom ship on the stand-in host: ship type 90 payloads, fog frames, arrival, form change and map. */
class PhantomClientTest {
    private static final UUID PLAYER = UUID.fromString("00000000-0000-4000-8000-000000000001");
    /**
     * Hull bounds added to every snapshot: a box from (-2, -1, -2) to (2, 2, 2) around the
     * position, 4 x 3 x 4, followed by a further value of 60.
     */
    private static final String HULL = " double -2 double -1 double -2 double 2 double 2 double 2 double 60";

    static void run(String... lines) {
        ClientHost.run(List.of(lines));
    }

    /**
     * A ship-create line (type 0) whose block list holds a single OAK_PLANKS block; the form test
     * expects that material back when the change is undone.
     */
    static String ship(String id, String at) {
        return "votivemods:ships byte 0 str " + id + " bool false " + at + " float 0 int 1 int 0 int 0 int 0"
                + " str OAK_PLANKS str minecraft:oak_planks int 0 int 0 int 0 bool true bool false";
    }

    /** Kind 0 in the overworld, not dark, hull 4 x 3 x 4 around {@code at} ("double x double y double z"). */
    static String snapshot(String id, long token, int phase, int age, String at, boolean dark) {
        return "votivemods:ships byte 90 byte 5 byte 0 utf " + id + " utf minecraft:overworld long " + token + " bool "
                + dark + " bool false byte " + phase + " int " + age + " " + at + " double 0" + HULL + " bool false";
    }

    /** The phantom payloads sent since {@code from}, as hex, with or without the greeting (05 00). */
    static List<String> sent(int from, boolean hello) {
        // SENT grows for the whole run, so callers record its size and pass it as from to see only
        // later payloads. The greeting 0500 is dropped unless hello is set.
        var all = ClientPlayNetworking.SENT;
        return all.subList(from, all.size()).stream().filter(s -> s.id().toString().equals("votivemods:phantom_ship"))
                .map(s -> HexFormat.of().formatHex(s.bytes())).filter(h -> hello || !h.equals("0500")).toList();
    }

    static List<String> sent(int from) {
        return sent(from, false);
    }

    static String ack(int action, String id, long token) {
        // Writes the expected reply: type 5, the action, the id in modified UTF-8 with a two-byte
        // length, then the token. For a 36-character UUID and token 11 this gives 05, the action,
        // 0024, the id bytes, then 000000000000000b. The tests use action 2 for cover, 3 for
        // arrival and 4 for a ready form.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(5);
            out.writeByte(action);
            out.writeUTF(id);
            out.writeLong(token);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return HexFormat.of().formatHex(bytes.toByteArray());
    }

    /** One tick, its frame, then the fog pass the game runs at the end of renderWorld. */
    static class_5944 fogFrame() {
        run("tick 1");
        // The shader is cleared first, so the value returned is whatever PhantomFog.render set, or
        // null if the pass drew nothing.
        RenderSystem.setShader(() -> null);
        PhantomFog.render();
        return RenderSystem.getShader();
    }

    @Test
    void snapshotSnapsTheHullAndIsKeptOnlyForThisWorldAndSaneValues() {
        ClientHost.boot();
        String id = UUID.randomUUID().toString(), nether = UUID.randomUUID().toString();
        String late = UUID.randomUUID().toString(), alien = UUID.randomUUID().toString();
        // The ship stands at x 30.5 but the snapshot puts the phantom at 28.5; the first snapshot
        // of a token moves the control point to 28.5.
        run(ship(id, "double 30.5 double 62 double 8.5"), snapshot(id, 7, 2, 0, "double 28.5 double 62 double 2.5", false));
        assertTrue(PhantomClient.has(id));
        assertEquals(new class_243(28.5, 62, 2.5), ShipRegistry.ships.get(id).controlPoint, "a new token snaps the hull");

        // Each snapshot breaks one rule: another dimension, phase 6, version byte 4 instead of 5,
        // or a 65-character id. None of them may create a phantom.
        run(snapshot(nether, 1, 2, 0, "double 0 double 62 double 0", false).replace("minecraft:overworld", "minecraft:the_nether"),
                snapshot(late, 1, 6, 0, "double 0 double 62 double 0", false),
                snapshot(alien, 1, 2, 0, "double 0 double 62 double 0", false).replace("byte 90 byte 5", "byte 90 byte 4"),
                snapshot("x".repeat(65), 1, 2, 0, "double 0 double 62 double 0", false));
        assertFalse(PhantomClient.has(nether) || PhantomClient.has(late) || PhantomClient.has(alien)
                || PhantomClient.has("x".repeat(65)));
        run("votivemods:ships byte 6 str " + id);
        assertFalse(PhantomClient.has(id), "removing the ship forgets its phantom");
    }

    @Test
    void helloGoesOutOnceAfterTwentyTicks() {
        ClientHost.boot();
        run("tick 21");
        assertTrue(sent(0, true).contains("0500"));
        int n = ClientPlayNetworking.SENT.size();
        run("tick 5");
        assertEquals(List.of(), sent(n, true));
    }

    @Test
    void coveredFogFramesFeedTheShader() {
        class_310 client = ClientHost.boot();
        String id = UUID.randomUUID().toString();
        run("move 8.5 64 8.5", ship(id, "double 8.5 double 62 double 8.5"),
                snapshot(id, 11, 3, 0, "double 8.5 double 62 double 8.5", false));
        class_5944 fog = fogFrame();
        assertEquals("votiveairships:phantom_fog", fog.method_35787());
        class_243 camera = client.field_1773.method_19418().method_19326();
        float[] center = fog.method_34582("Center").getValues();
        // The centre's y is 62 + (-1 + 2) / 2 = 62.5, given relative to the camera; the half size
        // is half of 4 x 3 x 4.
        assertArrayEquals(new float[] {(float) (8.5 - camera.field_1352), (float) (62.5 - camera.field_1351),
                (float) (8.5 - camera.field_1350)}, center, 1e-4f);
        assertArrayEquals(new float[] {2f, 1.5f, 2f}, fog.method_34582("HalfSize").getValues());
        assertArrayEquals(new float[] {1f}, fog.method_34582("Density").getValues());
        run("votivemods:ships byte 6 str " + id);
    }

    @Test
    void theCoverAckGoesOutOnceAfterThreeFoggedFrames() throws Exception {
        String id = "00000000-0000-4000-8000-0000000000f1", marker = "host: PhantomClient.states = 1 [" + id + "]";
        // The fog is drawn at the end of each frame's renderWorld (the render mixin).
        String out = HostScript.play(String.join("\n", "move 8.5 64 8.5", ship(id, "double 8.5 double 62 double 8.5"),
                snapshot(id, 11, 3, 0, "double 8.5 double 62 double 8.5", false), "tick 2",
                "show com.daldelin.airships.client.phantom.PhantomClient states", "tick 3"));
        String ack = "C2S votivemods:phantom_ship " + ack(2, id, 11);
        // The filter keeps only the marker and the phantom payloads that are not the greeting. The
        // expected list means exactly one cover ack, sent after the marker, so none is sent within
        // the first two ticks.
        assertEquals(List.of(marker, ack), out.lines().filter(l -> l.equals(marker) || l.startsWith("C2S votivemods:phantom_ship 05")
                && !l.endsWith(" 0500")).toList(), "two fogged frames are not enough");
    }

    @Test
    void aTeleportIsHeldWhileTheFogCoversThePlayerAboard() throws Exception {
        String id = "00000000-0000-4000-8000-0000000000f2", at = "double 8.5 double 62 double 8.5";
        // The player is placed over the hull at 8.5 64 9.5. The second teleport comes while the
        // fog covers them, so both where lines must still report that spot.
        String out = HostScript.play(String.join("\n", "teleport 8.5 64 9.5 0 0", "where", ship(id, at),
                snapshot(id, 11, 3, 0, at, false), "tick 1", "teleport 20.5 64 20.5 0 0", "tick 1", "where"));
        assertEquals(2, out.lines().filter(l -> l.startsWith("host: player at (8.5, 64.0, 9.5)")).count(), out);
    }

    @Test
    void shiftCarriesTheCrewAndTheArrivalAckFollowsALoadedCover() throws Exception {
        String id = "00000000-0000-4000-8000-0000000000f3", at = "double 8.5 double 62 double 8.5";
        String marker = "host: PhantomClient.states = 1 [" + id + "]";
        // A shift (byte 2) carries the token, the current position, the destination 4.5 62 8.5,
        // and a crew count of 2 followed by two UUIDs; the second is the offline-mode UUID derived
        // from the other player's name.
        String shift = "votivemods:ships byte 90 byte 5 byte 2 utf " + id + " long %d " + at + " double 4.5 double 62 double 8.5"
                + " int 2 uuid " + PLAYER + " uuid " + UUID.nameUUIDFromBytes("OfflinePlayer:Mate".getBytes(StandardCharsets.UTF_8));
        // Token 22 comes first and must be ignored. Token 21 then moves both players 4 blocks in
        // x: from 8.5 to 4.5, and from 9.5 to 5.5.
        String out = HostScript.play(String.join("\n", "player Mate 9.5 64 8.5", "move 8.5 64 8.5", ship(id, at),
                snapshot(id, 21, 3, 0, at, false), String.format(shift, 22), "where", String.format(shift, 21), "where",
                "show net.minecraft.class_310 instance.field_1687.entities", "tick 12",
                "show com.daldelin.airships.client.phantom.PhantomClient states", "tick 4"));
        assertEquals(List.of("host: player at (8.5, 64.0, 8.5) in the air", "host: player at (4.5, 64.0, 8.5) in the air"),
                out.lines().filter(l -> l.startsWith("host: player at ")).toList(), "a shift for another token is ignored");
        assertTrue(out.contains("class_745[id=2, x=5.5, y=64.0, z=8.5]"), "the mate is carried along");
        // Each frame's fog covers the hull; the cover loads after three covered frames and ten ready ticks. The ack needs
        // phase 4 and the hull moved to the arrival (within a block of it).
        String ack = "C2S votivemods:phantom_ship " + ack(3, id, 21);
        assertEquals(List.of(marker, ack), out.lines().filter(l -> l.equals(marker) || l.startsWith("C2S votivemods:phantom_ship 05")
                && !l.endsWith(" 0500")).toList(), "the arrival is acknowledged once the cover has loaded");
    }

    /**
     * A form-change part (byte 3) carries the token, three doubles that the clip check below
     * expects back as PhantomWaveOrigin (1, 0, 0), the part index, the part count, and the chunk
     * written byte by byte.
     */
    static String form(long token, int part, int parts, byte[] chunk, String id) {
        StringBuilder line = new StringBuilder("votivemods:ships byte 90 byte 5 byte 3 utf " + id + " long " + token
                + " bool false double 1 double 0 double 0 int " + part + " int " + parts + " int " + chunk.length);
        for (byte b : chunk) line.append(" byte ").append(b);
        return line.toString();
    }

    /**
     * The gzipped form body: a count of 1 with zero offsets and the OAK_PLANKS pair, then a count
     * of 2 and STONE entries at y 0 and y 1. Once decoded, the two STONE blocks become the ship's
     * blocks.
     */
    static byte[] gzipForm() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeInt(1);
            out.writeInt(0); out.writeInt(0); out.writeInt(0);
            out.writeUTF("OAK_PLANKS"); out.writeUTF("minecraft:oak_planks");
            out.writeInt(2);
            for (int y = 0; y < 2; y++) {
                out.writeInt(0); out.writeInt(y); out.writeInt(0);
                out.writeUTF("STONE"); out.writeUTF("minecraft:stone");
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void formChangeSweepsTheBlocksAcknowledgesAndRestoresWhenUnchanged() throws IOException {
        ClientHost.boot();
        String id = UUID.randomUUID().toString();
        byte[] gz = gzipForm();
        // Cutting at byte 10 gives two non-empty parts, so the form can only decode after both
        // parts of one token have arrived.
        byte[] head = Arrays.copyOf(gz, 10), tail = Arrays.copyOfRange(gz, 10, gz.length);
        run("move 8.5 64 8.5", ship(id, "double 20.5 double 62 double 8.5"),
                snapshot(id, 31, 1, 300, "double 20.5 double 62 double 8.5", false),
                form(31, 1, 2, tail, id), form(30, 0, 2, head, id), form(31, 1, 2, head, id), "tick 1");
        assertEquals(-1, PhantomMorph.crossedCells(id), "a part of another token and a repeated part complete nothing");
        int n = ClientPlayNetworking.SENT.size();
        // Part 0 of token 31 completes the set: head and tail join back into the gzip stream, the
        // blocks change, and two cells count as crossed.
        run(form(31, 0, 2, head, id), "tick 2");
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
        assertEquals(List.of("STONE", "STONE"), ship.blocks.stream().map(b -> b.material).toList());
        assertEquals(2, PhantomMorph.crossedCells(id));
        run("tick 3");
        assertEquals(List.of(ack(4, id, 31)), sent(n), "form ready once both copies are meshed");

        class_5944 normal = new class_5944("normal", null, List.of());
        // MagicMeshClip wraps a plain shader while this ship is drawn. The wave uniforms show the
        // sweep running from the part's origin, with its radius already past 1.
        MagicMeshClip.begin(ship, 0, 0);
        class_5944 clip = MagicMeshClip.shader(normal);
        MagicMeshClip.end();
        assertArrayEquals(new float[] {1f}, clip.method_34582("PhantomWaveActive").getValues());
        assertArrayEquals(new float[] {1f, 0f, 0f}, clip.method_34582("PhantomWaveOrigin").getValues());
        assertTrue(clip.method_34582("PhantomWaveRadius").getValues()[0] > 1f);

        // The server ends the change with the colour it began with: the old form comes back.
        run(snapshot(id, 31, 2, 0, "double 20.5 double 62 double 8.5", false), "tick 1");
        assertFalse(PhantomMorph.active(id));
        assertEquals(List.of("OAK_PLANKS"), ship.blocks.stream().map(b -> b.material).toList());
        run("votivemods:ships byte 6 str " + id);
    }

    @Test
    void mapRequestWithoutXaerosMapTellsThePlayer() throws IOException, InterruptedException {
        // With no map mod loaded, the output must show both the phantom-map message and the
        // ClassNotFoundException for the map's session class.
        String out = HostScript.play("votivemods:ships byte 90 byte 5 byte 1 utf " + UUID.randomUUID() + "\ntick 1\n");
        assertTrue(out.contains("Phantom map") && out.contains("ClassNotFoundException: xaero.map.WorldMapSession"), out);
    }

    @Test
    void aShiftClickOnXaerosMapSendsThePickedPoint() throws IOException, InterruptedException {
        String out = HostScript.play(String.join("\n", "mods xaeroworldmap",
                "votivemods:ships byte 90 byte 5 byte 1 utf ph-map", "tick 1", "key key.sneak down", "click 437 220"));
        // 10 pixels right of and 20 above the middle of the map (the player's block, 8 8), one block a pixel:
        // type 5, navigate (1), "ph-map", x 18.5, z -11.5.
        assertTrue(out.contains("C2S votivemods:phantom_ship 0501000670682d6d61704032800000000000c027000000000000"), out);
    }

    @Test
    void aSecondMapRequestWhileTheMapIsOpenIsTheOnePicked() throws IOException, InterruptedException {
        // Two requests arrive, ph-old and then ph-map. The click's payload matches the
        // single-request test byte for byte, so while the map is open the later request replaces
        // the earlier one.
        String out = HostScript.play(String.join("\n", "mods xaeroworldmap",
                "votivemods:ships byte 90 byte 5 byte 1 utf ph-old", "tick 1",
                "votivemods:ships byte 90 byte 5 byte 1 utf ph-map", "tick 1", "key key.sneak down", "click 437 220"));
        assertTrue(out.contains("C2S votivemods:phantom_ship 0501000670682d6d61704032800000000000c027000000000000"), out);
    }
}

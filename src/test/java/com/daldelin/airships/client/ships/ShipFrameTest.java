package com.daldelin.airships.client.ships;

import static com.daldelin.airships.client.ships.ShipWire.hull;
import static com.daldelin.airships.client.ships.ShipWire.play;
import static com.daldelin.airships.client.ships.ShipWire.ships;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.client.HostScript;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_286;
import net.minecraft.class_291;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_638;

import org.junit.jupiter.api.Test;

import stubs.ClientHost;

/** Frames with ships: the hull, the outline in sight, build boundaries (4, 5), collision effects (23), the water mask. */
class ShipFrameTest {
    private static final int[] NO_OFFSET = {0, 0, 0};

    /** Vertices the immediate buffers drew while playing these lines. */
    private static long drawn(String... lines) {
        long before = class_286.getDrawnVertices();
        play(lines);
        return class_286.getDrawnVertices() - before;
    }

    @Test
    void aResourceReloadMarksEveryShipMeshForARebuild() throws Exception {
        String epoch = "show com.daldelin.airships.client.ships.ShipMeshBuilder resourceEpoch";
        String out = HostScript.play(String.join("\n", epoch, "reload", epoch));
        assertEquals(List.of("host: ShipMeshBuilder.resourceEpoch = 1", "host: ShipMeshBuilder.resourceEpoch = 2"),
                out.lines().filter(l -> l.contains("resourceEpoch")).toList());
    }

    @Test
    void noRainSplashesUnderADeck() throws Exception {
        StringBuilder deck = new StringBuilder("votivemods:ships byte 0 str rain-deck bool true double 8.5 double 66 double 8.5"
                + " float 0 int 121");
        for (int i = 0; i < 121; i++) deck.append(" int ").append(i % 11 - 5).append(" int 0 int ").append(i / 11 - 5)
                .append(" str OAK_PLANKS str minecraft:oak_planks");
        String splashes = "show net.minecraft.class_310 instance.field_1687.particles";
        String out = HostScript.play(String.join("\n", "rain 1", "tick 1", splashes, "tick 1", splashes,
                deck + " int 0 int 0 int 0 bool true bool false", "tick 2", splashes, "tick 1", splashes));
        List<Integer> counts = out.lines().filter(l -> l.contains("particles = "))
                .map(l -> Integer.parseInt(l.replaceAll(".*particles = (\\d+) .*", "$1"))).toList();
        assertEquals(100, counts.get(1) - counts.get(0), "a hundred splashes a tick in full rain");
        assertTrue(counts.get(3) - counts.get(2) < 90, "the deck over the middle keeps the splashes under it: " + counts);
    }

    @Test
    void aFrameBuildsTheShipsMeshAndOutlinesTheHelmInSight() {
        ClientHost.boot();
        String id = "frm-hull";
        play("move -12.5 64 -15.5", "look 0 -90",
                hull(id, false, -12.5, 64, -12.5, 0f, new int[] {0, 1, 0}, 0, 0, 0, 0, 1, 0));
        long away = drawn("tick 1");
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
        assertFalse(ship.meshDirty, "mesh built in the frame");
        assertEquals(Set.of(new class_2338(0, -1, 0), new class_2338(0, 0, 0)), ship.blockMapCache.keySet());

        long inSight = drawn("look 0 15", "tick 1");
        assertEquals(id, ShipBlockOutlineRenderer.getLastResult().shipId);
        assertEquals(away + 24, inSight, "the helm models' outline: 12 edges");
        play(ships(6, "str " + id));
    }

    @Test
    void boundariesAreDrawnWhileShown() {
        ClientHost.boot();
        play("look 0 -90");
        long idle = drawn("tick 1");
        long shown = drawn(ships(4, "double 0 double 64 double 0 double 3 double 66 double 2 double 1 double 64 double 1 byte 3"),
                "tick 1");
        // Lines of the box, of the control block and of the orientation arrow (shaft and head): 27, two vertices each.
        assertEquals(idle + 54, shown);
        assertEquals(idle, drawn(ships(5, ""), "tick 1"));
    }

    @Test
    void aCollisionSpraysTheNamedBlocksParticlesAndPlaysItsBreakSound() {
        class_638 world = ClientHost.boot().field_1687;
        // The server names materials in upper case.
        assertEquals(30, effect(world, "byte 2 double 0 str OAK_PLANKS", class_2246.field_10161));
        assertEquals(5, effect(world, "byte -1 double 0 str STONE", class_2246.field_10340));
        // Where the default locale lower-cases I to a dotless i.
        Locale given = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            assertEquals(5, effect(world, "byte 0 double 0 str VINE", class_2246.field_10597));
        } finally {
            Locale.setDefault(given);
        }
    }

    /** Delivers a type 23 effect and returns how many block particles of the block it made, checking its break sound. */
    private static int effect(class_638 world, String rest, class_2248 block) {
        int particles = world.particles.size();
        int sounds = world.sounds.size();
        play(ships(23, "str frm-any double 1 double 64 double 2 " + rest));
        List<class_2388> made = world.particles.subList(particles, world.particles.size()).stream()
                .filter(p -> p instanceof class_2388).map(p -> (class_2388) p).toList();
        assertEquals(List.of(block), made.stream().map(p -> p.method_10278().method_26204()).distinct().toList());
        class_3414 breakSound = block.method_9564().method_26231().method_10595();
        assertEquals(List.of(breakSound), world.sounds.subList(sounds, world.sounds.size()));
        return made.size();
    }

    @Test
    void aShipLoadedAgainAfterReconnectingGetsTheWaterMaskOfItsNewLayout() throws ReflectiveOperationException {
        ClientHost.boot();
        String id = "frm-raft";
        String raft = hull(id, false, -9.5, 63.5, 25.5, 0f, NO_OFFSET, 0, 0, 0);
        water();
        play(raft, "tick 1");
        assertEquals(4, capVertices(id), "one plank afloat: one capped cell");

        // Reconnect: all ship data goes, the same ship comes back with another layout at revision 1 again.
        play("leave");
        ClientHost.boot();
        water();
        play(hull(id, false, -9.5, 63.5, 25.5, 0f, NO_OFFSET, 0, 0, 0, 1, 0, 0, 0, 0, 1), "tick 1");
        assertEquals(1, ShipRegistry.ships.get(id).layoutRevision);
        assertEquals(12, capVertices(id), "three planks: three capped cells");
        play(ships(6, "str " + id));
    }

    /** Water in the grass under the raft (the world is new after each join). */
    private static void water() {
        class_310.method_1551().field_1687.setBlockState(new class_2338(-10, 63, 25), class_2246.field_10382.method_9564());
    }

    /** Vertices of the upward cap the water mask built for the ship (4 a capped cell). */
    private static int capVertices(String id) throws ReflectiveOperationException {
        var meshes = ShipWaterMask.class.getDeclaredField("MESHES");
        meshes.setAccessible(true);
        Object mesh = ((Map<?, ?>) meshes.get(null)).get(id);
        var up = mesh.getClass().getDeclaredField("up");
        up.setAccessible(true);
        return ((class_291) up.get(mesh)).getVertexCount();
    }

    /** Vertices BUFFERS (class_286, the immediate ones; class_291, vertex buffers) drew in a frame after these lines. */
    private static long oneFrame(String buffers, String... lines) throws Exception {
        String show = "show net.minecraft." + buffers + " drawnVertices";
        String out = HostScript.play(String.join("\n", String.join("\n", lines), "tick 1", show, "tick 1", show));
        List<Long> counts = out.lines().filter(l -> l.startsWith("host: " + buffers + ".drawnVertices = "))
                .map(l -> Long.parseLong(l.substring(l.indexOf('=') + 2))).toList();
        return counts.get(1) - counts.get(0);
    }

    @Test
    void aShipsSteeringWheelIsDrawnWithTheHelmModels() throws Exception {
        // The base's box and the wheel's, six faces each (the fence fallback's post would be 24 vertices).
        assertEquals(48, oneFrame("class_286", "look 0 -90", hull("whl-1", false, 8.5, 70, 12.5, 0f, NO_OFFSET, 0, 0, 0)));
    }

    @Test
    void aFloatingHullsWaterMaskCapIsDrawn() throws Exception {
        // The plank's six faces, then the cap over its cell with the game's rendertype_solid program.
        assertEquals(28, oneFrame("class_291", "fill 6 63 18 10 63 22 minecraft:water",
                hull("cap-1", false, 8.5, 63.5, 20.5, 0f, NO_OFFSET, 0, 0, 0)));
    }

    @Test
    void aBreachThatTakesTheLastMeshedBlockLeavesNoneOfItDrawn() throws Exception {
        // A plank and a chest (not meshed); the breach takes the plank.
        String hull = ships(0, "str brc-1 bool true double 24.5 double 70 double 8.5 float 0 int 2 int 0 int 0 int 0 "
                + ShipWire.PLANKS + " int 1 int 0 int 0 str CHEST str minecraft:chest int 0 int 0 int 0 bool false bool true");
        String breach = ships(52, "str brc-1 float 0 float 0 float 0 float 1 float 0 float 0 int 1 short 1 int 0 int 0 int 0 bool false");
        assertEquals(0, oneFrame("class_291", hull, "tick 2", breach));
    }

    @Test
    void aShaderPackWithTaaInItsNameGetsTheHintAndSwitchingPacksRebuildsTheHull() throws Exception {
        String out = HostScript.play(String.join("\n", "mods iris", hull("iris-1", true, 12.5, 66, 8.5, 0f, NO_OFFSET, 0, 0, 0),
                "tick 2", "shaderpack \"Complementary TAA\"", "tick 2", "shaderpack off", "tick 2"));
        assertEquals(List.of("формат вершин Iris сменился (0 -> 1)", "подсказка TAA включена: пак complementary taa",
                "формат вершин Iris сменился (1 -> 0)"), out.lines().filter(l -> l.contains("Iris") || l.contains("TAA"))
                .map(l -> l.replaceAll(".*\\] (.*?)(, colortex7=\\d+|, пересобираем корпус)?$", "$1")).toList());
    }

    @Test
    void withEnhancedBlockEntitiesAShipsChestIsMeshedAndItsBedLeftToTheRenderer() throws Exception {
        String drawn = "show net.minecraft.class_291 drawnVertices";
        String hull = ships(0, "str ebe-1 bool true double 24.5 double 70 double 8.5 float 0 int 2 int 0 int 0 int 0"
                + " str CHEST str minecraft:chest int 3 int 0 int 0 str RED_BED str minecraft:red_bed"
                + " int 0 int 0 int 0 bool false bool true");
        String out = HostScript.play(String.join("\n", "mods enhancedblockentities", hull, "tick 1", drawn, "tick 1", drawn));
        // A frame draws the chest's six faces only (without the mod neither is a model, so nothing is meshed).
        List<Long> counts = out.lines().filter(l -> l.startsWith("host: class_291.drawnVertices = "))
                .map(l -> Long.parseLong(l.substring(l.indexOf('=') + 2))).toList();
        assertEquals(24, counts.get(1) - counts.get(0), out);
    }
}

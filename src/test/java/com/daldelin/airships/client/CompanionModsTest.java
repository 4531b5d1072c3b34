package com.daldelin.airships.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The jobs done with the companion mods installed (furniture, portals, weather), played through the mixin host. */
class CompanionModsTest {
    /** Type 0: ship s1 at 8.5 66 8.5, yaw 0, magic or not: its control block at 0 0 0 and these oak blocks. */
    private static String ship(boolean magic, String... blocks) {
        StringBuilder b = new StringBuilder("votivemods:ships byte 0 str s1 bool true double 8.5 double 66 double 8.5 float 0 int "
                + (blocks.length + 1) + " int 0 int 0 int 0 str OAK_PLANKS str minecraft:oak_planks");
        for (String xyz : blocks) b.append(" ").append(xyz).append(" str OAK_PLANKS str minecraft:oak_planks");
        return b + " int 0 int 0 int 0 bool true bool false bool " + magic + " bool false\n";
    }

    private static final String DRAWN = "show net.minecraft.class_286 drawnVertices\n";

    /** The values the host printed for `show` lines, in order. */
    private static List<String> shown(String out) {
        return out.lines().filter(l -> l.startsWith("host: ") && l.contains(" = "))
                .map(l -> l.substring(l.indexOf(" = ") + 3)).toList();
    }

    @Test
    void aCrateOnAShipIsDrawnAndAClickOnItReachesTheFurnitureMod() throws Exception {
        String out = HostScript.play("mods furniture\ntick 3\n" + ship(false)
                + "move 11.5 64 8.5\nlook 90 -23.7\ntick 1\n" + DRAWN + "tick 1\n" + DRAWN
                + "furniture s1 furniture:crate 1 0 0 0\ntick 1\n" + DRAWN
                + "key key.use down\ntick 1\nkey key.use up\n");
        List<Long> drawn = shown(out).stream().map(Long::parseLong).toList();
        assertEquals(drawn.get(1) - drawn.get(0) + 24, drawn.get(2) - drawn.get(1), "the crate's six faces");
        assertTrue(out.contains("furniture: interact s1 1 0 0 0"), out);
    }

    @Test
    void aHeldCrateIsPlacedInTheCellBesideTheShipBlockClicked() throws Exception {
        String out = HostScript.play("mods furniture\ntick 3\n" + ship(false, "int 1 int 0 int 0")
                + "move 11.5 64 8.5\nlook 90 -23.7\nhold furniture:crate\ntick 1\nkey key.use down\ntick 1\n");
        // The east face (5) of the block at 1 0 0, hit at 2.0 0.278 0.5 in the ship's relative frame.
        assertTrue(out.contains("furniture: place s1 furniture:crate 2 0 0 5 2.0 0.278"), out);
    }

    /** A magic ship's route from the overworld to the realm (type 26, phase 1), then the crossing (type 29). */
    private static final String CROSSING = "tick 3\nvotivemods:ships byte 27 str minecraft:overworld\n" + ship(true)
            + "votivemods:ships byte 26 str s1 str r-1 byte 1 str minecraft:overworld str daldelin_between_worlds"
            + " double 8.5 double 66 double 20 double 100 double 80 double 100 double 0 double 90 double 20 double 20"
            + " str gate byte 0\ntick 1\n"
            + "votivemods:ships byte 29 str s1 str r-1 str daldelin_between_worlds double 100 double 80 double 100\n";

    @Test
    void aMagicCrossingWithPortalsTellsTheServerTheFarSideIsLoadedAndCaptured() throws Exception {
        String out = HostScript.play("mods votiveportals\n" + CROSSING);
        // Type 4 (ship, route) once the far side's chunks are loaded; type 5 (ship, route, target) once captured.
        assertTrue(out.contains("C2S votivemods:magic_ship 0400000002733100000003722d31\n"), out);
        assertTrue(out.contains("C2S votivemods:magic_ship 0500000002733100000003722d31"
                + "0000001764616c64656c696e5f6265747765656e5f776f726c6473\n"), out);
    }

    @Test
    void withoutPortalsNoFarSideIsAcknowledged() throws Exception {
        String out = HostScript.play(CROSSING);
        assertFalse(out.contains("C2S votivemods:magic_ship"), out);
    }

    @Test
    void theRealmZeroesTheBlizzardFogAndSkipsTheWeatherPassWhoseDepthCopyThePhantomFogOtherwiseTakes() throws Exception {
        String fog = "tick 1\nshow com.daldelin.weather.client.blizzard.BlizzardManager getFogIntensity\n"
                + "show com.daldelin.airships.client.phantom.PhantomFog ownDepth\n";
        // A phantom ship (type 90) 3 blocks south of the player, so its fog captures depth each frame.
        String out = HostScript.play("mods weather\nweather:blizzard float 0.75\n"
                + "votivemods:ships byte 0 str p1 bool false double 8.5 double 64 double 11.5 float 0 int 1 int 0 int 0 int 0"
                + " str OAK_PLANKS str minecraft:oak_planks int 0 int 0 int 0 bool true bool false\n"
                + "votivemods:ships byte 90 byte 5 byte 0 utf p1 utf minecraft:overworld long 1 bool false bool false byte 3"
                + " int 0 double 8.5 double 64 double 11.5 double 0 double -2 double -1 double -2 double 2 double 2 double 2"
                + " double 60 bool false\n" + fog + "votivemods:ships byte 27 str daldelin_between_worlds\n" + fog);
        List<String> shown = shown(out);
        assertEquals(List.of("0.75", "0"), shown.subList(0, 2), "the weather's fresh depth copy, none of the fog's own");
        assertEquals("0.0", shown.get(2));
        assertNotEquals("0", shown.get(3), "no weather pass in the realm: the fog copies depth itself");
    }
}

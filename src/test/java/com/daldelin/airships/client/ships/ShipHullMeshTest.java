package com.daldelin.airships.client.ships;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.client.HostScript;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Hulls built of block models and shapes, played through the host with the mixins applied. */
class ShipHullMeshTest {
    @Test
    void hullMeshDrawsTheFacesNoNeighbourHidesEachFrameAndClipsWhenMagic() throws Exception {
        String out = HostScript.play(Files.readString(Path.of("example/hull.txt")));
        List<Long> drawn = out.lines().filter(l -> l.startsWith("host: class_291.drawnVertices = "))
                .map(l -> Long.parseLong(l.substring(l.indexOf('=') + 2))).toList();
        // Planks 5 + 5 (the face between them culled), bottom slab 5 (its north side against a plank culled), stairs
        // 11 less their 2 north faces against a plank, glass 5 (standing on a plank), waterlogged slab 5 (east side on
        // a plank); its water 5 (top, bottom, three sides; not the side against the plank): 39 faces, 4 vertices each.
        assertEquals(156, drawn.get(1) - drawn.get(0), out);
        assertTrue(out.contains("host: class_291.drawnWith = votiveairships:magic_clip"), out);
    }

    @Test
    void playerDroppedOnABottomSlabOfADeckStandsAtItsHalfHeight() throws Exception {
        StringBuilder deck = new StringBuilder("str 5e1c0a2b-7d3f-4c11-9a6e-2f4b8c9d0e04 bool true double 8.5 double 70"
                + " double 8.5 float 0 int 9");
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                deck.append(" int ").append(x).append(" int 0 int ").append(z).append(' ').append(x == 0 && z == 0
                        ? "str OAK_SLAB str minecraft:oak_slab[type=bottom,waterlogged=false]" : ShipWire.PLANKS);
            }
        }
        String out = HostScript.play(String.join("\n", "tick 3",
                ShipWire.ships(0, deck + " int 0 int 0 int 0 bool true bool false"), "tick 1", "move 8.5 72 8.5", "tick 20"));
        List<String> sent = out.lines().filter(l -> l.startsWith("C2S votivemods:ship_position ")).toList();
        ByteBuffer position = ByteBuffer.wrap(HexFormat.of().parseHex(sent.get(sent.size() - 1).substring(29)));
        position.position(4 + position.getInt() + 8);
        assertEquals(0.5, position.getDouble(), 1e-9, "height above the deck's control point");
    }
}

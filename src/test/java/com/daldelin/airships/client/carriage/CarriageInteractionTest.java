/*
 * Aims the player at carriage parts and checks what the client sends or predicts. use moves and
 * turns the player through host lines, ticks once, takes a fresh raycast and passes the hit to
 * CarriageClient.interact, returning the actions sent from that point on. The first test does the
 * same through the use key in a separate host JVM, with the snapshot written out by hand. Each
 * in-JVM test removes its carriages and, in finally, returns the player to the spot boot sets.
 */
package com.daldelin.airships.client.carriage;

import static com.daldelin.airships.client.carriage.Carriage.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.daldelin.airships.carriage.CarriageWire;
import com.daldelin.airships.client.HostScript;
import com.daldelin.airships.client.ships.ShipBlockRaycast;

import java.util.HexFormat;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_9799;

import org.junit.jupiter.api.Test;

/** Using a carriage part under the crosshair (with the use key, or the use-key mixin's call by hand) and where furniture would go. */
class CarriageInteractionTest {
    /** Stands, looks and uses as the use-key mixin does: the crosshair's hit to the mod; returns its actions. */
    private static List<CarriageWire.Action> use(class_310 client, String move, String look) throws Exception {
        // The tick applies the move and look before the raycast reads them.
        run(move, look, "tick 1");
        // The index is taken after the tick, so only what interact sends is counted.
        int n = ClientPlayNetworking.SENT.size();
        CarriageClient.interact(ShipBlockRaycast.raycastFresh(client, 0));
        return Carriage.actions(n);
    }

    @Test
    void aDoorUsedWithTheUseKeySendsItsAction() throws Exception {
        String id = "00000000-0000-4000-8000-0000000000c1";
        // Version 1, a dilizhans snapshot (type 0) at 8.5 64 14.5 facing south, still, doors shut, open to all, no seats.
        String out = HostScript.play(String.join("\n",
                "votivemods:carriage byte 1 byte 0 utf " + id + " double 8.5 double 64 double 14.5 float 0 float 0 float 0"
                        + " double 0 float 0 float 0 bool false bool false double 0 bool true bool false byte 0",
                "move 12.5 64 14.5", "look 90 0", "tick 1", "key key.use down", "tick 1", "key key.use up"));
        // From x 12.5 looking along yaw 90 at the coach at 8.5, the only carriage packet is a DOOR
        // action with value 1.
        assertEquals(List.of("C2S votivemods:carriage " + HexFormat.of().formatHex(CarriageWire.action(CarriageWire.DOOR, id, 1))),
                out.lines().filter(l -> l.startsWith("C2S votivemods:carriage ")).toList(), "the left door");
    }

    @Test
    void usingAPartSendsItsAction() throws Exception {
        class_310 client = Carriage.boot();
        var coach = new Carriage("dilizhans").send();
        var wagon = new Carriage("trade_wagon");
        // The wagon stands 12 blocks east of the coach, so the rays aimed at it do not meet the
        // coach.
        wagon.x = 20.5;
        wagon.send();
        try {
            assertEquals(List.of(new CarriageWire.Action(CarriageWire.CARGO, wagon.id, 0)),
                    use(client, "move 20.5 64 11.0", "look 0 10"), "the wagon's tailboard is cargo by its profile");
            assertEquals(List.of(new CarriageWire.Action(CarriageWire.DRIVE, wagon.id, 0)),
                    use(client, "move 20.9 64 18.0", "look 180 12"), "the wagon's driver seat");
            // Last: standing on the cabin floor boards the coach.
            assertEquals(List.of(new CarriageWire.Action(CarriageWire.SIT, coach.id, 3)),
                    use(client, "move 9.0 65.25 12.35", "look 0 90"), "rear row, right side");
        } finally {
            coach.remove();
            wagon.remove();
            run("move 8.5 64 8.5", "look 0 0");
        }
    }

    @Test
    void placementTargetsTheCellOnTheHitFaceAndNeedsTheFurnitureMod() throws Exception {
        class_310 client = Carriage.boot();
        var c = new Carriage("dilizhans").send();
        try {
            run("move 12.5 64 14.5", "look 90 0", "tick 1");
            var hit = ShipBlockRaycast.raycastFresh(client, 0);
            assertEquals(class_2350.field_11034, hit.hitFace);
            var target = CarriagePlacementPreview.target(hit);
            // The target is the cell at 1 1 0 with face 5, the face the hit reports.
            assertEquals(List.of(1, 1, 0, 5), List.of(target.x(), target.y(), target.z(), target.face()));
            // With the furniture mod absent, predict gives null and render returns false.
            assertNull(CarriagePlacementPreview.predict(client, 0), "no furniture mod, no preview");
            assertFalse(CarriagePlacementPreview.render(new class_4587(),
                    class_4597.method_22991(new class_9799(256)), 0));
        } finally {
            c.remove();
            run("move 8.5 64 8.5", "look 0 0");
        }
    }
}

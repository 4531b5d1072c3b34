/*
 * Drives the client with scripted lines: a hull message, then type 7 giving the ship id, the
 * control point and the player's position in the ship's frame, then held keys and looks that each
 * tick turns into ship_control messages. sent(channel, mark) reads what the mod sent since mark(),
 * and ShipRegistry shows which ship is controlled. The registry and key state outlive a test, so
 * letGo runs after every test, releasing all keys, sending type 3 and removing both ids. Two tests
 * run a fresh HostScript and read its printed output instead.
 */
package com.daldelin.airships.client.ships;

import static com.daldelin.airships.client.ships.ShipWire.hull;
import static com.daldelin.airships.client.ships.ShipWire.mark;
import static com.daldelin.airships.client.ships.ShipWire.near;
import static com.daldelin.airships.client.ships.ShipWire.play;
import static com.daldelin.airships.client.ships.ShipWire.printed;
import static com.daldelin.airships.client.ships.ShipWire.sent;
import static com.daldelin.airships.client.ships.ShipWire.ships;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.client.HostScript;

import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.ClientHost;

/** Taking the helm (type 7), steering with held keys, dismounting and letting go (type 3). */
class ShipControlTest {
    /**
     * Removed by letGo after every test, whether or not the test built the ship.
     */
    private static final String ID = "ctl-helm-7";
    private static final String SLOOP = "ctl-sloop-7";
    /** A host script's captain taking the helm of an airship. */
    private static final String TAKE = String.join("\n", "move -8.5 64 -8.5",
            hull("hs-helm", true, -8.5, 65, -8.5, 90f, new int[] {1, 2, 0}, 0, 0, 0, 1, 0, 0, 1, 1, 0), "tick 1",
            ships(7, "str hs-helm double -8.5 double 65 double -8.5 double 1 double 2 double 0"), "tick 1");

    @AfterEach
    void letGo() {
        // Keys are released before the type 3 let-go and its tick, so the next test starts with
        // nothing held; removing both ids clears the shared registry.
        play("key key.forward up", "key key.back up", "key key.left up", "key key.right up", "key key.jump up",
                "key key.sneak up", ships(3, ""), "tick 1", ships(6, "str " + ID), ships(6, "str " + SLOOP));
    }

    @Test
    void useOnAHelmInAnItemFrameSendsTheEntityInteraction() throws Exception {
        // Places an item frame holding the helm item, looks down at it and holds use for one tick;
        // the check reads the packets the player's connection recorded.
        String out = HostScript.play(String.join("\n", "frame 8 64 12 north minecraft:field_8145[custom_model_data=564342]",
                "look 0 20", "key key.use down", "tick 1", "key key.use up",
                "show net.minecraft.class_310 instance.field_1724.field_3944.sentPackets"));
        assertTrue(out.contains("sentPackets = 2 [PlayerInteractEntity[entity=2, interact field_5808, sneaking=false]"), out);
    }

    @Test
    void captainTakesTheHelmSteersWithHeldKeysAndLetsGo() {
        class_746 player = ClientHost.boot().field_1724;
        play("move -8.5 64 -8.5", "look 90 0",
                hull(ID, true, -8.5, 65, -8.5, 90f, new int[] {1, 2, 0}, 0, 0, 0, 1, 0, 0, 1, 1, 0), "tick 1");

        // Taken before type 7 so the look sent on taking the helm is counted.
        int mark = mark();
        play(ships(7, "str " + ID + " double -8.5 double 65 double -8.5 double 1 double 2 double 0"), "tick 1");
        assertEquals(ID, ShipRegistry.getControlledShipId());
        ShipPacketHandler.PassengerPosCache captain = ShipRegistry.otherPlayersPositions.get(player.method_5667());
        assertTrue(captain.isCaptain);
        assertEquals(new class_243(1, 2, 0), captain.targetRelativePosition);
        // The offset one block down, turned by yaw 90 ((1, 0, 0) -> (0, 0, 1)), from the control point.
        near(new class_243(-8.5, 66, -7.5), player.method_19538());
        assertEquals(List.of("1 " + ID + " 90.0 0.0"), sent("ship_control", mark), "the captain's look goes first");

        mark = mark();
        play("key key.forward down", "tick 1", "key key.left down", "key key.jump down", "look 120 10", "tick 1");
        // Each key change goes out on its own type, 2 for forward, 3 for left and 6 for jump as
        // UP, then the new look as type 1, in that order.
        assertEquals(List.of("2 " + ID + " FORWARD", "3 " + ID + " LEFT", "6 " + ID + " UP", "1 " + ID + " 120.0 10.0"),
                sent("ship_control", mark));
        int held = mark();
        play("tick 1");
        assertEquals(List.of(), sent("ship_control", held), "held keys are sent once");
        // Every second tick: the player's place in the ship's frame (captain one block up), yaw against the ship's.
        List<String> positions = sent("ship_position", mark);
        assertFalse(positions.isEmpty());
        // Yaw 30 is the look of 120 less the ship's 90; the y of 2 is one above the offset the
        // player is drawn at.
        assertEquals(ID + " 1.0 2.0 0.0 30.0 10.0 false", positions.get(positions.size() - 1));

        mark = mark();
        play("key key.forward up", "key key.left up", "key key.jump up", "tick 1");
        assertEquals(List.of("2 " + ID + " NONE", "3 " + ID + " NONE", "6 " + ID + " NONE"), sent("ship_control", mark));

        mark = mark();
        play("key key.sneak down", "tick 1");
        // Sneak sends STOP on the forward type first, then DISMOUNT on type 0; control lasts until
        // the server's type 3.
        assertEquals(List.of("2 " + ID + " STOP", "0 " + ID + " DISMOUNT"), sent("ship_control", mark));
        play("key key.sneak up", ships(3, ""), "tick 1");
        assertNull(ShipRegistry.getControlledShipId());
        assertNull(ShipRegistry.otherPlayersPositions.get(player.method_5667()));
        // 1.5 behind the helm (yaw 90: +x), no deck there: off the ship, so the mod says the player left it.
        near(new class_243(-7.0, 65, -8.5), player.method_19538());
        // A message starting with 1 on ship_passenger reports leaving the ship.
        assertEquals(List.of("1 " + ID), sent("ship_passenger", mark));
    }

    @Test
    void keysOnASeaShipDismountOntoTheDeckAndRemovalDropsTheHelm() {
        class_746 player = ClientHost.boot().field_1724;
        String take = ships(7, "str " + SLOOP + " double 20.5 double 64 double -10.5 double 0 double 1 double 0");
        play("move 20.5 64 -10.5",
                hull(SLOOP, false, 20.5, 64, -10.5, 0f, new int[] {0, 0, 0}, 0, 0, 0, 0, 0, -1, 0, 0, -2), take, "tick 1");
        assertEquals(SLOOP, ShipRegistry.getControlledShipId());

        // A ship on water has no vertical control and no look tracking; forward and back together cancel.
        int mark = mark();
        // Two ticks with jump, forward plus back, and a new look all held send nothing.
        play("key key.jump down", "key key.forward down", "key key.back down", "look 45 5", "tick 2");
        assertEquals(List.of(), sent("ship_control", mark));
        play("key key.back up", "key key.right down", "tick 1", "key key.jump up", "key key.forward up", "key key.right up");
        // The releases at the end of the line above have had no tick yet, so no NONE is sent here;
        // the tick that opens the next play handles them.
        assertEquals(List.of("2 " + SLOOP + " FORWARD", "3 " + SLOOP + " RIGHT"), sent("ship_control", mark));

        // Deck 1.5 behind the helm (yaw 0: -z): the player stands on its top and stays aboard.
        mark = mark();
        play("tick 1", "key key.sneak down", "tick 1", "key key.sneak up", ships(3, ""), "tick 1");
        near(new class_243(20.5, 65, -12.0), player.method_19538());
        // Only a leave message, starting with "1 ", would fail this; other passenger messages are
        // ignored.
        assertEquals(List.of(), sent("ship_passenger", mark).stream().filter(s -> s.startsWith("1 ")).toList());

        // The controlled ship removed: the helm goes with it and held keys send nothing.
        play(take, "tick 1", ships(6, "str " + SLOOP));
        mark = mark();
        // Held forward after the removal sends nothing because no ship is controlled any more.
        play("key key.forward down", "tick 1");
        assertNull(ShipRegistry.getControlledShipId());
        assertNull(ShipRegistry.otherPlayersPositions.get(player.method_5667()));
        assertEquals(List.of(), sent("ship_control", mark));
    }

    @Test
    void aCaptainInFreecamLetsGoOfTheShip() throws Exception {
        // Holds forward at the helm, turns freecam on for two ticks, then off for one while
        // forward stays held.
        String out = HostScript.play(String.join("\n", "mods freecam", TAKE, "key key.forward down", "tick 1",
                "freecam on", "tick 2", "freecam off", "tick 1"));
        // Freecam turns the held forward into NONE and leaving it sends FORWARD again; the first
        // look is 0 0 because TAKE sets no look.
        assertEquals(List.of("1 hs-helm 0.0 0.0", "2 hs-helm FORWARD", "2 hs-helm NONE", "2 hs-helm FORWARD"),
                printed(out, "ship_control"));
    }

    @Test
    void betterThirdPersonTurnsThePlayerOnlyOffTheShip() throws Exception {
        // In third person its camera turns the player the way it walks: left off the ship (yaw 90 - 90), and on the
        // deck, walking right, not at all (it would be 180).
        String out = HostScript.play(String.join("\n", "look 90 0", "key key.togglePerspective down",
                "key key.togglePerspective up", "tick 1", "key key.left down", "tick 2", "key key.left up",
                "move 20.5 64 -10.5", hull("hs-sloop", false, 20.5, 64, -10.5, 0f, new int[] {0, 0, 0}, 0, 0, 0, 0, 0, -1, 0, 0, -2),
                ships(7, "str hs-sloop double 20.5 double 64 double -10.5 double 0 double 1 double 0"), "tick 1",
                "key key.sneak down", "tick 1", "key key.sneak up", ships(3, ""), "tick 2", "key key.right down", "tick 2"));
        List<String> places = printed(out, "ship_position");
        // With limit 5, the last field is everything after the id and x y z: the yaw, pitch and
        // flag of the last position sent.
        assertEquals("0.0 0.0 true", places.get(places.size() - 1).split(" ", 5)[4]);
    }
}

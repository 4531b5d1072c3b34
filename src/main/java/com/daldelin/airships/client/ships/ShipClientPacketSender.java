/*
 * Encodes client-side ship actions into fresh buffers and hands each to one of four ShipPayloads
 * senders: interact, position, control or passenger. Every message carries the ship id as its
 * UTF-8 byte length followed by those bytes. Control and passenger messages write a numeric action
 * code before the id, so actions sharing a channel differ in their first field. The methods are
 * static and share no state, so they may be called in any order.
 */
package com.daldelin.airships.client.ships;

import com.daldelin.airships.client.network.ShipPayloads;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

public class ShipClientPacketSender {

    /**
     * Sent by ordinal, so PLACE goes out as 0, START_CONTROL as 1 and OPEN_MENU as 2; reordering
     * or inserting constants changes the values on the wire.
     */
    public enum InteractionType {
        PLACE,
        START_CONTROL,
        OPEN_MENU
    }

    private static final class_2960 SHIP_INTERACTION = class_2960.method_60655("votivemods", "ship_interact");
    private static final class_2960 SHIP_CONTROL = class_2960.method_60655("votivemods", "ship_control");
    private static final class_2960 POSITION_CHANNEL = class_2960.method_60655("votivemods", "ship_position");
    private static final class_2960 PASSENGER_CHANNEL = class_2960.method_60655("votivemods", "ship_passenger");
    
    public static void sendShipInteraction(String shipId, InteractionType type, class_243 hitPosition) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        try {
            // The length prefix counts bytes, not characters: an id of "é1" has two characters but
            // three UTF-8 bytes, so 3 is written.
            byte[] shipIdBytes = shipId.getBytes(StandardCharsets.UTF_8);
            buf.method_53002(shipIdBytes.length);
            buf.method_52983(shipIdBytes);
            buf.method_52997(type.ordinal());
            // The three hit-position components follow the type code in this fixed order, which
            // the reading side has to match.
            buf.method_52940(hitPosition.field_1352);
            buf.method_52940(hitPosition.field_1351);
            buf.method_52940(hitPosition.field_1350);
            ShipPayloads.sendInteract(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Send player position relative to ship (for attached movement)
     */
    public static void sendPlayerPositionOnShip(String shipId, double relX, double relY, double relZ, float yaw, float pitch, boolean isMoving) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        try {
            byte[] shipIdBytes = shipId.getBytes(StandardCharsets.UTF_8);
            buf.method_53002(shipIdBytes.length);
            buf.method_52983(shipIdBytes);
            // These are offsets relative to the ship rather than world coordinates; yaw, pitch and
            // the moving flag follow them.
            buf.method_52940(relX);
            buf.method_52940(relY);
            buf.method_52940(relZ);
            buf.method_52941(yaw);
            buf.method_52941(pitch);
            buf.method_52964(isMoving);
            ShipPayloads.sendPosition(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Unlike the interaction and position senders, this and the following senders have no try
     * block, so exceptions from encoding or sending reach the caller.
     */
    public static void sendOpenContainer(String shipId, int relativeX, int relativeY, int relativeZ) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_52997(4);  // Action: 4 = OPEN_CONTAINER
        byte[] shipIdBytes = shipId.getBytes(StandardCharsets.UTF_8);
        buf.method_53002(shipIdBytes.length);
        buf.method_52983(shipIdBytes);
        buf.method_53002(relativeX);
        buf.method_53002(relativeY);
        buf.method_53002(relativeZ);
        ShipPayloads.sendControl(buf);
    }
    
    /**
     * Send packet to request boarding a ship
     */
    public static void sendBoardShip(String shipId) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_52997(0);  // Action: 0 = board
        byte[] shipIdBytes = shipId.getBytes(StandardCharsets.UTF_8);
        buf.method_53002(shipIdBytes.length);
        buf.method_52983(shipIdBytes);
        // Boarding and leaving share the passenger channel and differ only in the leading action
        // code, 0 or 1.
        ShipPayloads.sendPassenger(buf);
    }
    
    /**
     * Send packet to leave a ship
     */
    public static void sendLeaveShip(String shipId) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_52997(1);  // Action: 1 = leave
        byte[] shipIdBytes = shipId.getBytes(StandardCharsets.UTF_8);
        buf.method_53002(shipIdBytes.length);
        buf.method_52983(shipIdBytes);
        ShipPayloads.sendPassenger(buf);
    }
    
    /**
     * Send packet to toggle a nearby ship block
     * @param shipId The ship ID
     * @param relativeX The relative X position of the block on the ship
     * @param relativeY The relative Y position of the block on the ship
     * @param relativeZ The relative Z position of the block on the ship
     */
    public static void sendToggleBlock(String shipId, int relativeX, int relativeY, int relativeZ) {
        // Shares the control channel and the same field layout with sendOpenContainer; only the
        // leading code, 5 instead of 4, tells them apart.
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_52997(5);  // Action: 5 = TOGGLE_BLOCK
        byte[] shipIdBytes = shipId.getBytes(StandardCharsets.UTF_8);
        buf.method_53002(shipIdBytes.length);
        buf.method_52983(shipIdBytes);
        buf.method_53002(relativeX);
        buf.method_53002(relativeY);
        buf.method_53002(relativeZ);
        ShipPayloads.sendControl(buf);
    }
}

/*
 * Turns a fresh press of the use key into ship interactions. tick detects the press edge, then
 * handleRightClick casts a 5-block ray from the player's eye against each visible ship. It first
 * tests a box around the ship's helm and, if a matching item frame is near it, sends an entity
 * interaction for that frame; otherwise it picks the nearest container block the ray crosses and
 * sends an OPEN_CONTAINER packet on the ship_control channel. Ship positions and yaws come
 * interpolated from ShipPacketHandler, block positions from ShipPlayerController, and
 * wasUseKeyPressed is the only mutable state kept between ticks.
 */
package com.daldelin.airships.client.ships;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1533;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2824;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public class ShipBlockInteractionHandler {

    private static final class_2960 CHANNEL = new class_2960("votivemods", "ship_control");

    /**
     * Captured once when the class loads; the tick lambda's own client parameter shadows it, but
     * tick() and every helper read this static field.
     */
    private static final class_310 client = class_310.method_1551();
    private static boolean wasUseKeyPressed = false;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
    }

    private static void tick() {
        if (client.field_1724 == null || client.field_1687 == null)
            return;
        // While field_1755 is set, the key state is still recorded so that a press held through it
        // is not seen as a new press once it clears.
        if (client.field_1755 != null) {
            wasUseKeyPressed = client.field_1690.field_1904.method_1434();
            return;
        }

        boolean useKeyPressed = client.field_1690.field_1904.method_1434();
        // Only the rising edge counts: holding the key for many ticks triggers handleRightClick
        // once, on the first tick it reads pressed.
        if (useKeyPressed && !wasUseKeyPressed) {
            handleRightClick();
        }
        wasUseKeyPressed = useKeyPressed;
    }

    private static void handleRightClick() {
        class_243 eyePos = client.field_1724.method_33571();
        class_243 lookVec = client.field_1724.method_5828(1.0f);
        // The ray is a fixed segment from the eye to 5 blocks along the look vector; hits beyond
        // it are ignored.
        class_243 rayEnd = eyePos.method_1019(lookVec.method_1021(5.0)); // 5 блоков радиус взаимодействия

        // Ships are tried in map iteration order and the first ship with a helm or container hit
        // ends the search, so a hit on a later ship is not compared for distance.
        for (var ship : ShipPacketHandler.getShips().values()) {
            if (!ship.visible)
                continue;

            class_243 shipPos = ship.getInterpolatedPosition(client.method_1488());
            double shipYaw = ship.getInterpolatedYaw(client.method_1488());

            // The helm takes priority over containers on the same ship; if the ray hits the helm
            // box but no matching frame is found, container checks still run.
            if (ship.controlOffset != null) {
                class_1533 helmFrame = findHelmItemFrame(ship, shipPos, shipYaw, eyePos, lookVec);
                if (helmFrame != null) {
                    sendHelmInteractPacket(helmFrame);
                    return;
                }
            }

            if (ship.blocks == null)
                continue;

            // The nearest hit wins among this ship's containers, measured from the eye to the
            // entry point of each block's unit box.
            ShipPacketHandler.ShipBlock nearestBlock = null;
            double nearestDist = Double.MAX_VALUE;
            for (ShipPacketHandler.ShipBlock block : ship.blocks) {
                if (!isContainer(block.material))
                    continue;

                class_243 blockWorldPos = calculateBlockWorldPosition(block, ship, shipPos, shipYaw);
                // The box spans one block from the computed world position, treating that position
                // as the block's minimum corner.
                class_238 blockBox = new class_238(
                        blockWorldPos.field_1352, blockWorldPos.field_1351, blockWorldPos.field_1350,
                        blockWorldPos.field_1352 + 1, blockWorldPos.field_1351 + 1, blockWorldPos.field_1350 + 1);

                Optional<class_243> rayHit = blockBox.method_992(eyePos, rayEnd);
                if (rayHit.isPresent()) {
                    double dist = rayHit.get().method_1022(eyePos);
                    if (dist < nearestDist) {
                        nearestDist = dist;
                        nearestBlock = block;
                    }
                }
            }

            // Coordinates sent are the block's ship-relative ones, not world ones.
            if (nearestBlock != null) {
                sendOpenContainerPacket(ship.shipId, nearestBlock.relativeX, nearestBlock.relativeY,
                        nearestBlock.relativeZ);
                return;
            }
        }
    }

    private static class_1533 findHelmItemFrame(ShipPacketHandler.ActiveShipClient ship, class_243 shipPos,
            double shipYaw, class_243 eyePos, class_243 lookVec) {
        if (client.field_1687 == null)
            return null;

        // controlOffset is rotated about the vertical axis by the ship yaw and added to the ship
        // position; for yaw 90, cos is 0 and sin is 1, so an offset of (1, 0, 0) becomes (0, 0,
        // 1).
        class_243 helmLocalPos = ship.controlOffset;
        double yawRad = Math.toRadians(shipYaw);
        double cos = Math.cos(yawRad);
        double sin = Math.sin(yawRad);
        double rotatedX = helmLocalPos.field_1352 * cos - helmLocalPos.field_1350 * sin;
        double rotatedZ = helmLocalPos.field_1352 * sin + helmLocalPos.field_1350 * cos;
        class_243 helmWorldPos = new class_243(shipPos.field_1352 + rotatedX, shipPos.field_1351 + helmLocalPos.field_1351,
                shipPos.field_1350 + rotatedZ);

        // The helm box is 1.5 blocks wide and deep, reaching from 0.25 below to 2.25 above the
        // helm position.
        class_238 helmBox = new class_238(
                helmWorldPos.field_1352 - 0.75, helmWorldPos.field_1351 - 0.25, helmWorldPos.field_1350 - 0.75,
                helmWorldPos.field_1352 + 0.75, helmWorldPos.field_1351 + 2.25, helmWorldPos.field_1350 + 0.75);

        class_243 rayEnd = eyePos.method_1019(lookVec.method_1021(5.0));
        Optional<class_243> rayHit = helmBox.method_992(eyePos, rayEnd);
        if (rayHit.isEmpty())
            return null;

        // After a ray hit, any qualifying frame within 2 blocks of the helm on each axis is
        // returned, the first in the list order, not necessarily the one the ray touched.
        class_238 searchBox = new class_238(
                helmWorldPos.method_1023(2.0, 2.0, 2.0),
                helmWorldPos.method_1031(2.0, 2.0, 2.0));

        List<class_1297> entities = client.field_1687.method_8335(null, searchBox);

        for (class_1297 entity : entities) {
            if (entity instanceof class_1533 frame) {
                if (isHelmFrame(frame))
                    return frame;
            }
        }

        return null;
    }

    private static boolean isHelmFrame(class_1533 frame) {
        class_1799 item = frame.method_6940();
        // A frame qualifies only when its item is non-empty, matches class_1802.field_8145 and
        // carries an NBT CustomModelData equal to the constant below; missing NBT yields false.
        if (item.method_7960() || !item.method_31574(class_1802.field_8145))
            return false;

        class_2487 nbt = item.method_7969();
        if (nbt != null && nbt.method_10545("CustomModelData")) {
            int modelData = nbt.method_10550("CustomModelData");
            return modelData == 564342;
        }

        return false;
    }

    private static void sendHelmInteractPacket(class_1533 frame) {
        // Nothing is sent when field_1761 or the player is null; otherwise the interaction packet
        // carries the player's method_5715 flag and is followed by method_6104 with the same hand.
        if (client.field_1761 != null && client.field_1724 != null) {
            client.method_1562()
                    .method_2883(class_2824.method_34207(frame, client.field_1724.method_5715(), class_1268.field_5808));
            client.field_1724.method_6104(class_1268.field_5808);
        }
    }

    /**
     * Case-sensitive substring match on the material name, so any name containing one of these
     * words, such as one ending in _CHEST, also counts.
     */
    private static boolean isContainer(String material) {
        return material.contains("CHEST") ||
                material.contains("BARREL") ||
                material.contains("SHULKER_BOX") ||
                material.contains("FURNACE") ||
                material.contains("HOPPER") ||
                material.contains("DISPENSER") ||
                material.contains("DROPPER");
    }

    private static class_243 calculateBlockWorldPosition(ShipPacketHandler.ShipBlock block,
            ShipPacketHandler.ActiveShipClient ship, class_243 shipPos, double shipYaw) {
        return ShipPlayerController.calculateBlockWorldPos(block, ship, shipPos, shipYaw);
    }

    private static void sendOpenContainerPacket(String shipId, int relX, int relY, int relZ) {
        // Layout: one id byte, a 4-byte length, the UTF-8 ship id, then three 4-byte ints; a
        // two-byte id gives 1 + 4 + 2 + 12 = 19 bytes.
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeByte(4); // OPEN_CONTAINER

        byte[] shipIdBytes = shipId.getBytes(StandardCharsets.UTF_8);
        buf.writeInt(shipIdBytes.length);
        buf.writeBytes(shipIdBytes);

        buf.writeInt(relX);
        buf.writeInt(relY);
        buf.writeInt(relZ);

        ClientPlayNetworking.send(CHANNEL, buf);
    }
}

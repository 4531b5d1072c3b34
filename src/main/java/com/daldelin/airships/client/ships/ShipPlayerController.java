/*
 * While the local player controls a ship, each tick pins them to the current and previous
 * positions from ShipPositionPipeline. It also zeroes velocity, fall distance and walking
 * animation, and every second call sends the ship-local position and relative yaw to the server.
 * Ticks are skipped entirely while the camera entity's class is named FreeCamera.
 * cleanupOldPositions runs every tick that reaches it, whether or not a ship is controlled.
 * Helpers turn ship-relative block coordinates into world positions and block centers.
 */
package com.daldelin.airships.client.ships;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class ShipPlayerController {
    /**
     * Captured once, when the class loads. Both tick overloads use it, and the parameter of
     * tick(class_310) is ignored.
     */
    private static final class_310 client = class_310.method_1551();
    private static class_243 lastSentPosition = null;
    /**
     * Shared by every caller of handleCaptain, including pinPassenger, so all of them advance the
     * same sync interval.
     */
    private static int ticksSinceLastSync = 0;
    private static final int SYNC_INTERVAL = 2;

    public static void tick(class_310 client) {
        tick();
    }

    public static void tick() {
        class_746 player = client.field_1724;
        if (player == null || client.field_1687 == null) return;

        class_1297 cameraEntity = client.method_1560();
        if (cameraEntity != null && "FreeCamera".equals(cameraEntity.getClass().getSimpleName())) return;

        String controlledShipId = ShipPacketHandler.getControlledShipId();
        if (controlledShipId != null) {
            handleCaptain(player, controlledShipId);
        }

        ShipPacketHandler.cleanupOldPositions();
    }

    public static void pinPassenger(class_746 player, String shipId) {
        // Runs the same pin and sync as the captain path. The Y bump in syncPlayerPosition applies
        // only when shipId is the controlled ship.
        handleCaptain(player, shipId);
    }

    // ======== Captain Handling ========

    private static void handleCaptain(class_746 player, String shipId) {
        positionPinnedPassenger(player, shipId);
        syncPlayerPosition(player, shipId);
    }

    /**
     * Pins the player to the tick positions computed by ShipPositionPipeline.
     */
    public static void positionPinnedPassenger(class_746 player, String shipId) {
        ShipPacketHandler.ActiveShipClient ship = ShipPacketHandler.getShips().get(shipId);
        if (ship == null) return;

        ShipPositionPipeline.TickPositionResult tickResult =
                ShipPositionPipeline.getPlayerTickPositions(player.method_5667());

        // Without a tick result the position is left as it is, but velocity, fall distance and
        // animation are still cleared below.
        if (tickResult != null) {
            player.method_5814(tickResult.currentPos.field_1352, tickResult.currentPos.field_1351, tickResult.currentPos.field_1350);

            // The field_6014/6036/5969 fields take the previous pipeline position and
            // field_6038/5971/5989 take the current one, so both sets agree with the pinned
            // placement.
            player.field_6014 = tickResult.previousPos.field_1352;
            player.field_6036 = tickResult.previousPos.field_1351;
            player.field_5969 = tickResult.previousPos.field_1350;
            player.field_6038 = tickResult.currentPos.field_1352;
            player.field_5971 = tickResult.currentPos.field_1351;
            player.field_5989 = tickResult.currentPos.field_1350;
        }

        player.method_18800(0, 0, 0);
        player.field_6017 = 0;
        player.method_24830(true);
        disableWalkingAnimation(player);
    }

    private static void disableWalkingAnimation(class_746 player) {
        player.field_5973 = 0.0F;
        player.field_6039 = 0.0F;
        player.field_42108.method_48567(0.0F);
        player.field_7483 = 0.0F;
        player.field_7505 = 0.0F;
        // Stores the old smoothed value, then moves halfway toward the current pitch, and the same
        // for yaw. Example: 10 and pitch 30 give 20.
        player.field_3914 = player.field_3916;
        player.field_3916 += (player.method_36455() - player.field_3916) * 0.5F;
        player.field_3931 = player.field_3932;
        player.field_3932 += (player.method_36454() - player.field_3932) * 0.5F;
    }

    // ======== Block Position Calculation ========

    public static class_243 calculateBlockWorldPos(ShipPacketHandler.ShipBlock block,
            ShipPacketHandler.ActiveShipClient ship, class_243 shipPos, double shipYaw) {
        // JOML applies these steps to the point in reverse order. It first offsets by the block's
        // relative position minus controlOffset (unrounded, unlike the passenger checks), then
        // shifts -0.5 on X and Z, then rotates by -yaw, and finally adds shipPos. At yaw 0, a
        // block at the offset lands at shipPos + (-0.5, 0, -0.5).
        Matrix4f matrix = new Matrix4f();
        matrix.identity();

        matrix.rotateY((float) Math.toRadians(-shipYaw));
        matrix.translate(-0.5f, 0, -0.5f);
        matrix.translate(
            (float)(block.relativeX - ship.controlOffset.field_1352),
            (float)(block.relativeY - ship.controlOffset.field_1351),
            (float)(block.relativeZ - ship.controlOffset.field_1350)
        );

        Vector4f transformed = new Vector4f(0, 0, 0, 1);
        matrix.transform(transformed);

        return new class_243(
            shipPos.field_1352 + transformed.x,
            shipPos.field_1351 + transformed.y,
            shipPos.field_1350 + transformed.z
        );
    }

    public static class_2680 getBlockStateFromData(String material, String blockData) {
        return ShipUtils.getBlockStateFromData(material, blockData);
    }

    /**
     * Rotates (0.5, 0.5) in the X-Z plane by -yaw and adds 0.5 to Y. At yaw 0 this adds 0.5 on
     * every axis.
     */
    public static class_243 calculateBlockCenter(class_243 blockPos, double shipYaw) {
        double yawRad = Math.toRadians(-shipYaw);
        double cos = Math.cos(yawRad);
        double sin = Math.sin(yawRad);

        double cx = 0.5 * cos - 0.5 * sin;
        double cz = 0.5 * sin + 0.5 * cos;

        return new class_243(
            blockPos.field_1352 + cx,
            blockPos.field_1351 + 0.5,
            blockPos.field_1350 + cz
        );
    }

    public static class_243 getShipActualPosition(ShipPacketHandler.ActiveShipClient ship) {
        // The last interpolated position wins. The result is null only when both it and
        // controlPoint are null.
        if (ship.lastInterpolatedPosition != null) {
            return ship.lastInterpolatedPosition;
        }
        return ship.controlPoint;
    }

    public static double getShipActualYaw(ShipPacketHandler.ActiveShipClient ship) {
        return ship.lastInterpolatedYaw;
    }

    public static class_243 rotateVector(class_243 vec, double yaw) {
        return ShipUtils.rotateVector(vec, yaw);
    }

    // ======== Position Sync to Server ========

    private static void syncPlayerPosition(class_746 player, String shipId) {
        // The counter rises on every call but resets only after a send, so a call that returns
        // early for a missing ship leaves the next call free to send.
        ticksSinceLastSync++;
        if (ticksSinceLastSync < SYNC_INTERVAL) return;

        class_243 currentPos = player.method_19538();
        ShipPacketHandler.ActiveShipClient ship = ShipPacketHandler.getShips().get(shipId);
        if (ship == null || ship.controlPoint == null) return;

        double shipYaw = ship.yaw;

        class_243 local =
                ShipRockingPose.physicsPose(ship).toLocal(currentPos);
        double localX = local.field_1352;
        // The local Y sent for the controlled ship is raised by 1.0.
        double localY = local.field_1351 + (shipId.equals(ShipPacketHandler.getControlledShipId()) ? 1.0 : 0.0);
        double localZ = local.field_1350;

        boolean isMoving = false;

        // Yaw is sent relative to the ship as a plain float difference.
        float relativeYaw = player.method_36454() - (float) shipYaw;
        ShipClientPacketSender.sendPlayerPositionOnShip(shipId,
            localX, localY, localZ,
            relativeYaw, player.method_36455(), isMoving);

        lastSentPosition = currentPos;
        ticksSinceLastSync = 0;
    }
}

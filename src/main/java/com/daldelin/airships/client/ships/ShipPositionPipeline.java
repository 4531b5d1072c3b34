/*
 * Works out where players riding a ship are in the world, and drives the local passenger's
 * movement and updates to the server. Two lookups serve other code. getPlayerWorldPosition gives
 * one per-frame or physics position, and getPlayerTickPositions gives a current and previous tick
 * position, both from the ship's rocking pose and the player's ship-local position in
 * ShipPacketHandler's cache. For the local passenger, applyShipDeltaToLocalPassenger moves the
 * player by the ship's pose change since the last tick. tickLocalPassenger then turns the
 * resulting world position back into ship-local form and sends it. The private static fields carry
 * state between these calls: the last tick's pose, the last values sent, and the
 * teleport-detection window. lastCarriedPos is written by tickLocalPassenger and by boarding, and
 * is read by applyShipDeltaToLocalPassenger.
 */
package com.daldelin.airships.client.ships;

import com.daldelin.airships.carriage.CarriageWire;
import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.carriage.CarriageClient;
import com.daldelin.airships.client.phantom.PhantomClient;
import com.daldelin.airships.client.ships.siege.SiegeMountState;

import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2828;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

public class ShipPositionPipeline {

    /**
     * A single world position together with the ship yaw, ship and cache entry it was computed
     * from.
     */
    public static class PositionResult {
        public final class_243 worldPos;
        public final double shipYaw;
        public final ShipPacketHandler.ActiveShipClient ship;
        public final ShipPacketHandler.PassengerPosCache cache;

        public PositionResult(class_243 worldPos, double shipYaw, ShipPacketHandler.ActiveShipClient ship, ShipPacketHandler.PassengerPosCache cache) {
            this.worldPos = worldPos;
            this.shipYaw = shipYaw;
            this.ship = ship;
            this.cache = cache;
        }
    }

    /**
     * World positions for the current and previous ship physics states, so callers can blend
     * between them themselves.
     */
    public static class TickPositionResult {
        public final class_243 currentPos;
        public final class_243 previousPos;
        public final double currentYaw;
        public final double previousYaw;
        public final ShipPacketHandler.ActiveShipClient ship;
        public final ShipPacketHandler.PassengerPosCache cache;

        public TickPositionResult(class_243 currentPos, class_243 previousPos,
                                   double currentYaw, double previousYaw,
                                   ShipPacketHandler.ActiveShipClient ship,
                                   ShipPacketHandler.PassengerPosCache cache) {
            this.currentPos = currentPos;
            this.previousPos = previousPos;
            this.currentYaw = currentYaw;
            this.previousYaw = previousYaw;
            this.ship = ship;
            this.cache = cache;
        }
    }

    /**
     * Returns null if the cache entry is missing, has no shipId, is older than 1000 ms, or points
     * at an unknown ship or one without a control point. useInterpolation picks the blended render
     * pose and yaw; otherwise the current physics pose and raw yaw are used. The ship-local point
     * comes from the player's carriage seat if they have one, else from the cache. Only captains
     * fall back to the ship's controlOffset.
     */
    public static PositionResult getPlayerWorldPosition(UUID playerUUID, float tickDelta, boolean useInterpolation) {
        ShipPacketHandler.PassengerPosCache cache = ShipPacketHandler.getOtherPlayersPositions().get(playerUUID);
        if (cache == null) return null;

        String shipId = cache.shipId;
        if (shipId == null) return null;

        long now = System.currentTimeMillis();
        // An entry last updated 1200 ms ago fails this check, so no position is produced for it.
        if (now - cache.lastUpdateTime > 1000) return null;

        ShipPacketHandler.ActiveShipClient ship = ShipPacketHandler.getShips().get(shipId);
        if (ship == null || ship.controlPoint == null) return null;

        ShipRockingPose.Pose pose = useInterpolation
                ? ShipRockingPose.renderPose(ship, tickDelta)
                : ShipRockingPose.physicsPose(ship);

        double shipYaw = useInterpolation ? ship.getInterpolatedYaw(tickDelta) : ship.yaw;

        CarriageWire.Seat carriageSeat = CarriageClient.seat(playerUUID);

        // Unseated local player on a ship with a carriage: use the player's own world position.
        if (!useInterpolation && ship.carriage != null && carriageSeat == null && !cache.isCaptain) {
            // sendVanillaPositionIfGateClosed calls this with useInterpolation false for the local
            // player, so on a carriage ship without a seat it receives the player's own current
            // position.
            class_310 mc = class_310.method_1551();
            class_746 lp = mc.field_1724;
            if (lp != null && lp.method_5667().equals(playerUUID)) {
                return new PositionResult(lp.method_19538(), shipYaw, ship, cache);
            }
        }

        class_243 relativePos = carriageSeat != null
                ? CarriageClient.vec(carriageSeat.feet())
                : cache.targetRelativePosition;
        // A non-captain with no known relative position cannot be placed, so null is returned.
        if (relativePos == null) {
            if (!cache.isCaptain) return null;
            relativePos = ship.controlOffset;
        }

        // Captain is placed one block lower than controlOffset.
        if (cache.isCaptain && carriageSeat == null) {
            relativePos = new class_243(relativePos.field_1352, relativePos.field_1351 - 1.0, relativePos.field_1350);
        }

        // Non-captain passengers interpolate between the two latest relative positions.
        if (useInterpolation && !cache.isCaptain && carriageSeat == null && cache.prevTargetRelativePosition != null) {
            class_243 prev = cache.prevTargetRelativePosition;
            // Linear blend by tickDelta: with prev y = 2, current y = 4 and tickDelta 0.25, y
            // becomes 2.5.
            relativePos = new class_243(
                prev.field_1352 + (relativePos.field_1352 - prev.field_1352) * tickDelta,
                prev.field_1351 + (relativePos.field_1351 - prev.field_1351) * tickDelta,
                prev.field_1350 + (relativePos.field_1350 - prev.field_1350) * tickDelta
            );
        }

        // The pose maps the ship-local point into world coordinates, so rocking and yaw both
        // affect the result.
        class_243 worldPos = pose.toWorld(relativePos);
        return new PositionResult(worldPos, shipYaw, ship, cache);
    }

    /**
     * Uses the same lookups and staleness limit as getPlayerWorldPosition, but skips the
     * local-player shortcut and does not blend relative positions. One relative point is projected
     * through two poses, so the difference between the two results comes only from the ship's
     * movement between ticks.
     */
    public static TickPositionResult getPlayerTickPositions(UUID playerUUID) {
        ShipPacketHandler.PassengerPosCache cache = ShipPacketHandler.getOtherPlayersPositions().get(playerUUID);
        if (cache == null) return null;

        String shipId = cache.shipId;
        if (shipId == null) return null;

        long now = System.currentTimeMillis();
        if (now - cache.lastUpdateTime > 1000) return null;

        ShipPacketHandler.ActiveShipClient ship = ShipPacketHandler.getShips().get(shipId);
        if (ship == null || ship.controlPoint == null) return null;

        CarriageWire.Seat carriageSeat = CarriageClient.seat(playerUUID);
        class_243 relativePos = carriageSeat != null
                ? CarriageClient.vec(carriageSeat.feet())
                : cache.targetRelativePosition;
        if (relativePos == null) {
            if (!cache.isCaptain) return null;
            relativePos = ship.controlOffset;
        }

        if (cache.isCaptain && carriageSeat == null) {
            relativePos = new class_243(relativePos.field_1352, relativePos.field_1351 - 1.0, relativePos.field_1350);
        }

        class_243 currentPos = ShipRockingPose.physicsPose(ship).toWorld(relativePos);

        // With no previous control point, the previous pose differs from the current one only
        // through previousYaw.
        class_243 prevShipPos = ship.previousControlPoint != null ? ship.previousControlPoint : ship.controlPoint;
        double prevYaw = ship.previousYaw;
        class_243 previousPos = ShipRockingPose.physicsPoseAt(ship, prevShipPos, prevYaw).toWorld(relativePos);

        return new TickPositionResult(currentPos, previousPos, ship.yaw, prevYaw, ship, cache);
    }


    // Ship pose seen on the previous tick; the local passenger is carried by the change from it.
    private static ShipRockingPose.Pose lastTickShipPose = null;
    private static class_243 lastTickShipPos = null;
    private static double lastTickShipYaw = 0;
    private static String lastTickShipId = null;

    // Last values sent to the server; a new send happens on change or after SEND_KEEPALIVE_TICKS ticks.
    private static class_243 lastSentRelPos = null;
    private static float lastSentRelYaw = 0f;
    private static float lastSentPitch = 0f;
    private static boolean lastSentMoving = false;
    private static boolean hasSentOnce = false;
    private static int ticksSinceSend = 0;
    /**
     * Without any change, a packet is still sent on the tenth call since the last send.
     */
    private static final int SEND_KEEPALIVE_TICKS = 10;
    private static final double SEND_POS_EPSILON = 0.01;
    /**
     * Used as a 1-degree threshold for both relative yaw and pitch.
     */
    private static final double SEND_YAW_EPSILON = 1.0;

    // World position of the local passenger at the end of the last passenger tick.
    private static class_243 lastCarriedPos = null;

    // Carried position and ship pose from before the player jumped away from it,
    // used to recognize the server placing the player onto the moved ship.
    private static class_243 preTeleportPos = null;
    private static ShipRockingPose.Pose preTeleportPose = null;

    // Remaining ticks in which such a placement is still checked.
    private static int preTeleportTicks = 0;
    /**
     * 60 ticks after the player is pulled away, a matching server placement is still recognised.
     */
    private static final int TELEPORT_WINDOW_TICKS = 60;
    /**
     * Compared as a squared distance, so 2 blocks becomes 4.0.
     */
    private static final double TELEPORT_GAP = 2.0;
    private static final double PLACED_TOLERANCE = 2.0;

    /**
     * lastTickShipYaw is left as is; it is only read when lastTickShipId matches, and that is
     * cleared here.
     */
    private static void resetShipPoseTracking() {
        lastTickShipPose = null;
        lastTickShipPos = null;
        lastTickShipId = null;
        lastCarriedPos = null;
        preTeleportPos = null;
        preTeleportPose = null;
        preTeleportTicks = 0;
    }

    /**
     * Clearing hasSentOnce makes the next sendPassengerPosition call send regardless of change.
     * ticksSinceSend keeps counting.
     */
    private static void resetSendTracking() {
        lastSentRelPos = null;
        hasSentOnce = false;
    }

    // After a world change all tracked world coordinates are invalid.
    public static void resetForWorldTeleport() {
        resetShipPoseTracking();
        resetSendTracking();
        // Restarts the count of unloaded-chunk ticks so no vanilla packet goes out on stale
        // progress.
        gateClosedTicks = 0;
    }

    /**
     * Seeds the tracking from the player's current position, then forces an immediate send. It
     * reads mc.field_1724 directly, so the local player must exist.
     */
    public static void sendInitialPassengerPosition(
            class_310 mc,
            ShipPacketHandler.ActiveShipClient ship,
            ShipPacketHandler.PassengerPosCache cache) {
        rememberBoardingPose(ship, mc.field_1724.method_19538());
        resetSendTracking();
        sendPassengerPosition(cache, cache.targetRelativePosition,
                mc.field_1724.method_36454() - (float) ship.yaw, mc.field_1724.method_36455());
    }

    /**
     * Seeds the previous pose with the boarding pose, so the first applyShipDeltaToLocalPassenger
     * call measures the ship's change from boarding rather than a zero delta. Setting
     * lastCarriedPos means a jump away is measured from the boarding spot.
     */
    static void rememberBoardingPose(ShipPacketHandler.ActiveShipClient ship, class_243 worldPosition) {
        resetShipPoseTracking();
        lastTickShipPose = ShipRockingPose.physicsPose(ship);
        lastTickShipPos = ship.controlPoint;
        lastTickShipYaw = ship.yaw;
        lastTickShipId = ship.shipId;
        lastCarriedPos = worldPosition;
    }

    /**
     * Returns the local player's cache entry only when they are a plain passenger. That means not
     * controlling a ship, not in a carriage seat, not siege-mounted, and with a shipId. isCaptain
     * is cleared first, even when shipId is null, so the captain's one-block drop never applies to
     * the local player.
     */
    private static ShipPacketHandler.PassengerPosCache resolveLocalPassenger(
            class_310 mc) {
        class_746 player = mc.field_1724;
        if (player == null || mc.field_1687 == null) return null;

        // Ship controllers and carriage riders are not handled as passengers here.
        if (ShipPacketHandler.getControlledShipId() != null
                || CarriageClient.seated(player.method_5667())) return null;

        if (SiegeMountState.isMounted()) return null;

        ShipPacketHandler.PassengerPosCache cache =
                ShipPacketHandler.getOtherPlayersPositions().get(player.method_5667());
        if (cache != null && cache.isCaptain) cache.isCaptain = false;
        if (cache == null || cache.shipId == null) return null;
        return cache;
    }

    /**
     * Carries the local passenger by the ship's pose change since the previous tick
     * and turns their yaw by the ship's yaw change.
     */
    public static void applyShipDeltaToLocalPassenger(class_310 mc) {
        ShipPacketHandler.PassengerPosCache cache = resolveLocalPassenger(mc);
        // Clearing the tracking makes the next valid tick start untracked, with a zero delta.
        if (cache == null) {
            resetShipPoseTracking();
            return;
        }

        class_746 player = mc.field_1724;
        ShipPacketHandler.ActiveShipClient ship = ShipPacketHandler.getShips().get(cache.shipId);
        if (ship == null || ship.controlPoint == null) {
            resetShipPoseTracking();
            return;
        }

        ShipRockingPose.Pose newPose = ShipRockingPose.physicsPose(ship);

        // Without a previous pose for this ship the delta is zero.
        boolean tracked = lastTickShipId != null && lastTickShipId.equals(cache.shipId)
                && lastTickShipPose != null;
        ShipRockingPose.Pose prevPose;
        double prevYaw;
        if (tracked) {
            prevPose = lastTickShipPose;
            prevYaw = lastTickShipYaw;
        } else {
            prevPose = newPose;
            prevYaw = ship.yaw;
        }
        // Wraps the yaw change into [-180, 180]: a yaw going from 179 to -179 gives -358, which
        // becomes +2.
        double deltaYaw = ship.yaw - prevYaw;
        while (deltaYaw > 180) deltaYaw -= 360;
        while (deltaYaw < -180) deltaYaw += 360;

        // The player was moved away from the carried position: remember where they were.
        if (tracked && lastCarriedPos != null
                && player.method_19538().method_1025(lastCarriedPos) > TELEPORT_GAP * TELEPORT_GAP) {
            // The snapshot pairs lastCarriedPos with prevPose, the pose in which that position was
            // valid. This lets it be re-projected onto later poses.
            preTeleportPos = lastCarriedPos;
            preTeleportPose = prevPose;
            preTeleportTicks = TELEPORT_WINDOW_TICKS;
        }

        boolean placedByServer = false;
        // Each tick in the window uses up one tick of the countdown. The check only runs when the
        // ship actually moved by more than 0.001 blocks or turned by more than 0.001 degrees.
        if (tracked && preTeleportTicks > 0) {
            preTeleportTicks--;
            class_243 shipMove = ship.controlPoint
                    .method_1020(lastTickShipPos != null ? lastTickShipPos : ship.controlPoint);
            boolean poseChanged = shipMove.method_1027() > 1e-6 || Math.abs(deltaYaw) > 0.001;
            if (poseChanged) {
                // carried is where the remembered spot lands on the ship's new pose. A placement
                // is accepted when the player is within 2 blocks of it and the ship carried that
                // spot more than 2 blocks. The normal carry is then skipped so the player is not
                // shifted twice.
                class_243 carried = newPose.toWorld(preTeleportPose.toLocal(preTeleportPos));
                // The player already stands where the old position lands on the moved ship.
                if (player.method_19538().method_1025(carried) < PLACED_TOLERANCE * PLACED_TOLERANCE
                        && carried.method_1025(preTeleportPos) > TELEPORT_GAP * TELEPORT_GAP) {
                    placedByServer = true;
                    preTeleportTicks = 0;
                }
            }
            if (placedByServer) {
                DaldelinAirshipsClient.LOGGER.info(
                        "[Ships] скачок корабля {} после серверного телепорта — пассажира не переносим второй раз",
                        cache.shipId);
            }
        }

        if (!placedByServer) {
            // Ship-local position stays; world position follows the ship's new pose.
            class_243 relToOldShip = prevPose.toLocal(player.method_19538());
            class_243 newWorldPos = newPose.toWorld(relToOldShip);

            // The position is only set when the shift is larger than 0.001 blocks, so a still ship
            // leaves the player untouched.
            class_243 delta = newWorldPos.method_1020(player.method_19538());
            if (delta.method_1027() > 1e-6) {
                player.method_5814(newWorldPos.field_1352, newWorldPos.field_1351, newWorldPos.field_1350);
            }
            if (Math.abs(deltaYaw) > 0.001) {
                float dy = (float) deltaYaw;
                player.method_36456(player.method_36454() + dy);
                // field_5982 is shifted by the same amount as the current yaw.
                player.field_5982 += dy;
            }
        }

        // The new pose is recorded even after a detected placement, so the next tick's delta
        // starts from the ship's current state.
        lastTickShipPose = newPose;
        lastTickShipPos = ship.controlPoint;
        lastTickShipYaw = ship.yaw;
        lastTickShipId = cache.shipId;
    }

    /**
     * Converts the player's world position into ship-local form using the physics pose. It shifts
     * the cache's previous and target relative positions, sets isMoving from input, and sends the
     * update. It then handles the unloaded-chunk fallback and finally records lastCarriedPos for
     * the next carry step.
     */
    public static void tickLocalPassenger(class_310 mc) {
        ShipPacketHandler.PassengerPosCache cache = resolveLocalPassenger(mc);
        if (cache == null) {
            resetSendTracking();
            return;
        }

        class_746 player = mc.field_1724;
        ShipPacketHandler.ActiveShipClient ship = ShipPacketHandler.getShips().get(cache.shipId);
        if (ship == null || ship.controlPoint == null) {
            resetSendTracking();
            return;
        }

        class_243 relPos = ShipRockingPose.physicsPose(ship).toLocal(player.method_19538());
        cache.prevTargetRelativePosition = cache.targetRelativePosition;
        cache.targetRelativePosition = relPos;
        // isMoving is true when either field_3905 or field_3907 of field_3913 is non-zero.
        cache.isMoving = player.field_3913.field_3905 != 0.0F || player.field_3913.field_3907 != 0.0F;

        // Passengers do not accumulate fall distance while on the ship.
        player.field_6017 = 0f;

        // Yaw is sent relative to the ship: a player at 90 on a ship at 30 sends 60.
        float relativeYaw = player.method_36454() - (float) ship.yaw;
        sendPassengerPosition(cache, relPos, relativeYaw, player.method_36455());

        sendVanillaPositionIfGateClosed(mc, player);

        // Taken after all movement for this tick, so a later jump of more than 2 blocks from it
        // marks a displacement.
        lastCarriedPos = player.method_19538();
    }

    // Consecutive ticks in which the player's chunk was not loaded on the client.
    private static int gateClosedTicks = 0;

    // While the player's chunk is not loaded, sends a vanilla full-position packet
    // every second tick with the ship-derived world position.
    private static void sendVanillaPositionIfGateClosed(class_310 mc, class_746 player) {
        if (PhantomClient.awaitingTeleport()) return;
        if (mc.method_1562() == null) return;
        if (mc.field_1687.method_33598(player.method_31477(), player.method_31479())) {
            gateClosedTicks = 0;
            return;
        }
        if (++gateClosedTicks < 2) return;
        gateClosedTicks = 0;
        // tickDelta 0 with interpolation off selects the physics pose and the raw ship yaw.
        PositionResult result = getPlayerWorldPosition(player.method_5667(), 0.0f, false);
        class_243 pos = result != null ? result.worldPos : player.method_19538();
        mc.method_1562().method_52787(new class_2828.class_2830(
                pos.field_1352, pos.field_1351, pos.field_1350,
                player.method_36454(), player.method_36455(), player.method_24828()));
    }

    /**
     * Counts every call, then sends if anything changed enough or the keepalive count is reached.
     * A change means the first send after a reset, a move of more than 0.01 blocks, yaw or pitch
     * changing by more than 1 degree, or a flipped moving flag. A drift of 0.005 blocks gives
     * 0.000025 squared and does not count.
     */
    private static void sendPassengerPosition(ShipPacketHandler.PassengerPosCache cache, class_243 relPos, float relYaw, float pitch) {
        ticksSinceSend++;

        boolean changed = !hasSentOnce
                || lastSentRelPos == null
                || lastSentRelPos.method_1025(relPos) > 0.0001
                || Math.abs(class_3532.method_15393(relYaw - lastSentRelYaw)) > SEND_YAW_EPSILON
                || Math.abs(pitch - lastSentPitch) > SEND_YAW_EPSILON
                || cache.isMoving != lastSentMoving;

        // With nothing changed, calls one to nine return early; the tenth sends as a keepalive.
        if (!changed && ticksSinceSend < SEND_KEEPALIVE_TICKS) return;

        ShipClientPacketSender.sendPlayerPositionOnShip(
            cache.shipId,
            relPos.field_1352, relPos.field_1351, relPos.field_1350,
            relYaw,
            pitch,
            cache.isMoving
        );

        // Stored only after sending, so later comparisons measure against what the server last
        // received.
        lastSentRelPos = relPos;
        lastSentRelYaw = relYaw;
        lastSentPitch = pitch;
        lastSentMoving = cache.isMoving;
        hasSentOnce = true;
        ticksSinceSend = 0;
    }
}

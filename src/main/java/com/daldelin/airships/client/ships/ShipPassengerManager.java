/*
 * Each tick end, decides whether the local player rides a ship and records the result in
 * ShipRegistry.otherPlayersPositions, keyed by the player's UUID. Ships are skipped when they have
 * nothing to stand on, or when they are more than 128 blocks away and the player is not bound to
 * them. For each remaining ship, detection runs first: it refreshes a cached ship-local bounding
 * box, creates a PassengerPosCache when the player's feet are on a block, and sends a board
 * packet. applyLocalPassengerTickEnd then reads that cache and box and decides when to send a
 * leave packet. The leave counter for going off the hull is static and shared across ships, and it
 * restarts whenever the ship changes.
 */
package com.daldelin.airships.client.ships;

import com.daldelin.airships.client.carriage.CarriageClient;
import com.daldelin.airships.client.ships.siege.SiegeMountState;

import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;

public class ShipPassengerManager {

    // ======== Main Entry: Tick-End Position Update ========

    public static void updatePassengerPositionsTick() {
        // Nothing is done until both the world and the local player exist.
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) return;

        // The binding is read once, before the loop, so a ship that detection boards during this
        // tick is not treated as bound for the distance check of later ships.
        ShipPacketHandler.PassengerPosCache localCache =
                ShipRegistry.otherPlayersPositions.get(client.field_1724.method_5667());

        class_243 playerPos = client.field_1724.method_19538();
        for (ShipPacketHandler.ActiveShipClient ship : ShipRegistry.getShips().values()) {
            // A ship with no carriage and no blocks gives nothing to stand on.
            if (ship.carriage == null && (ship.blocks == null || ship.blocks.isEmpty())) continue;
            if (ship.controlPoint == null) continue;

            boolean boundToThisShip = localCache != null
                    && ship.shipId.equals(localCache.shipId);

            // Skip ships more than 128 blocks away unless the player is bound to them.
            if (!boundToThisShip && playerPos.method_1025(ship.controlPoint) > 128.0 * 128.0) {
                continue;
            }

            // Detection must come first, because the tick-end step needs the cache entry and the
            // fresh box that detection writes.
            detectPassengersOnShip(client, ship);
            applyLocalPassengerTickEnd(client, ship);
        }
    }

    // ======== Passenger Detection ========

    public static void detectPassengersOnShip(class_310 client, ShipPacketHandler.ActiveShipClient ship) {
        UUID localUUID = client.field_1724.method_5667();
        // A seated player keeps whatever binding they had. A siege-mounted player instead loses
        // it, so neither method treats them as a passenger.
        if (CarriageClient.seated(localUUID)) return;
        if (SiegeMountState.isMounted()) {
            ShipRegistry.otherPlayersPositions.remove(localUUID);
            return;
        }

        String controlledId = ShipRegistry.getControlledShipId();
        // While the player is captaining a ship, only that ship can be boarded.
        if (controlledId != null && !controlledId.equals(ship.shipId)) return;

        if (ship.carriage != null) CarriageClient.bounds(ship);

        // The box is rebuilt only when layoutRevision moves past aabbRevision. isOffHull reads the
        // same cached fields.
        if (ship.aabbRevision != ship.layoutRevision) {
            // The casts truncate toward zero, which keeps the block coordinates integral.
            int offsetX = (int) ship.controlOffset.field_1352;
            int offsetY = (int) ship.controlOffset.field_1351;
            int offsetZ = (int) ship.controlOffset.field_1350;

            double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;

            for (ShipPacketHandler.ShipBlock block : ship.blocks) {
                int adjX = block.relativeX - offsetX;
                int adjY = block.relativeY - offsetY;
                int adjZ = block.relativeZ - offsetZ;
                // Each block spans adj ± 0.5 on X and Z and adjY to adjY + 1 on Y. For example, a
                // block whose relative position equals the offset spans x from -0.5 to 0.5 and y
                // from 0 to 1.
                minX = Math.min(minX, adjX - 0.5);
                maxX = Math.max(maxX, adjX + 0.5);
                minY = Math.min(minY, adjY);
                maxY = Math.max(maxY, adjY + 1.0);
                minZ = Math.min(minZ, adjZ - 0.5);
                maxZ = Math.max(maxZ, adjZ + 0.5);
            }

            // Padding is 0.5 on X and Z, 0.2 below and 2.5 above, so a player standing on top
            // still counts as inside. The single block above becomes x from -1 to 1 and y from
            // -0.2 to 3.5.
            ship.aabbMinX = minX - 0.5;
            ship.aabbMaxX = maxX + 0.5;
            ship.aabbMinY = minY - 0.2;
            ship.aabbMaxY = maxY + 2.5;
            ship.aabbMinZ = minZ - 0.5;
            ship.aabbMaxZ = maxZ + 0.5;
            ship.aabbRevision = ship.layoutRevision;
        }

        double localMinX = ship.aabbMinX, localMaxX = ship.aabbMaxX;
        double localMinY = ship.aabbMinY, localMaxY = ship.aabbMaxY;
        double localMinZ = ship.aabbMinZ, localMaxZ = ship.aabbMaxZ;

        // The test uses the ship's physics pose, not world axes, so a turned ship's box still
        // lines up with its blocks.
        class_243 playerLocal = ShipRockingPose.physicsPose(ship)
                .toLocal(client.field_1724.method_19538());
        boolean localInAABB =
                playerLocal.field_1352 >= localMinX && playerLocal.field_1352 <= localMaxX &&
                playerLocal.field_1351 >= localMinY && playerLocal.field_1351 <= localMaxY &&
                playerLocal.field_1350 >= localMinZ && playerLocal.field_1350 <= localMaxZ;

        ShipPacketHandler.PassengerPosCache existingCache =
                ShipRegistry.otherPlayersPositions.get(localUUID);

        if (localInAABB) {
            // A player already bound to this ship only has the timestamp refreshed. A new binding
            // requires the feet to rest on a block, not just lie inside the box.
            if (existingCache != null && ship.shipId.equals(existingCache.shipId)) {
                existingCache.lastUpdateTime = System.currentTimeMillis();
            } else {
                if (isPlayerOnShipBlockLocal(playerLocal.field_1352, playerLocal.field_1351, playerLocal.field_1350, ship)) {
                    ShipPacketHandler.PassengerPosCache cache = new ShipPacketHandler.PassengerPosCache();
                    cache.targetRelativePosition = playerLocal;
                    cache.shipId = ship.shipId;
                    // A player marked as captain is excluded from the leave logic and from
                    // isPlayerOnMovingShip.
                    cache.isCaptain = ShipRegistry.getControlledShipId() != null
                            && ShipRegistry.getControlledShipId().equals(ship.shipId);
                    cache.isMoving = false;
                    cache.lastUpdateTime = System.currentTimeMillis();

                    if (ship.carriage != null) {
                        // On carriage ships, the previous target is the player's
                        // field_6038/field_5971/field_5989 coordinates in ship-local form. Moving
                        // is set when either field_3913 input axis is non-zero.
                        cache.prevTargetRelativePosition = ShipRockingPose.physicsPose(ship)
                                .toLocal(new class_243(client.field_1724.field_6038, client.field_1724.field_5971,
                                client.field_1724.field_5989));
                        cache.isMoving = client.field_1724.field_3913.field_3905 != 0
                                || client.field_1724.field_3913.field_3907 != 0;
                    }
                    ShipRegistry.otherPlayersPositions.put(localUUID, cache);

                    // Captains send no board packet. Carriage passengers also send an initial
                    // position right away.
                    if (!cache.isCaptain) {
                        ShipClientPacketSender.sendBoardShip(ship.shipId);
                        if (ship.carriage != null) {
                            ShipPositionPipeline.sendInitialPassengerPosition(client, ship, cache);
                        }
                    }
                }
            }
        } else {
            // Outside the box, the bound entry still gets a fresh timestamp. Leaving is decided
            // only by applyLocalPassengerTickEnd.
            if (existingCache != null && ship.shipId.equals(existingCache.shipId)) {
                existingCache.lastUpdateTime = System.currentTimeMillis();
            }
        }
    }

    // Hysteresis for leaving the ship (anti-jitter).
    // "Off hull" requires the player to be outside the footprint AABB plus this
    // margin (in blocks) for LEAVE_OUTSIDE_TICKS consecutive client ticks before the leave is sent.
    private static final double LEAVE_HORIZONTAL_MARGIN = 0.75;
    private static final int LEAVE_OUTSIDE_TICKS = 3;
    /**
     * Holds the ship whose consecutive off-hull ticks are being counted, together with that count.
     */
    private static String outsideHullShipId = null;
    private static int outsideHullTicks = 0;

    private static void resetOutsideHull() {
        outsideHullShipId = null;
        outsideHullTicks = 0;
    }

    /**
     * Acts only for a non-captain passenger bound to this ship, and not while seated or
     * siege-mounted.
     */
    public static void applyLocalPassengerTickEnd(class_310 client, ShipPacketHandler.ActiveShipClient ship) {
        if (CarriageClient.seated(client.field_1724.method_5667())) return;
        if (SiegeMountState.isMounted()) return;

        UUID localUUID = client.field_1724.method_5667();
        ShipPacketHandler.PassengerPosCache cache = ShipRegistry.otherPlayersPositions.get(localUUID);
        if (cache == null) return;
        if (cache.isCaptain) return;
        if (!ship.shipId.equals(cache.shipId)) return;

        class_243 localPos = ShipRockingPose.physicsPose(ship)
                .toLocal(client.field_1724.method_19538());
        if (!isPlayerOnShipBlockLocal(localPos.field_1352, localPos.field_1351, localPos.field_1350, ship)) {
            // There are two leave paths. Off the hull plus margin, the player leaves on the third
            // consecutive tick (++ then >= 3). Within the footprint but off any block, the player
            // leaves only after more than 40 consecutive ticks.
            if (isOffHull(localPos, ship)) {
                // Outside the hull footprint (or well below it): leave after enough consecutive ticks.
                if (!ship.shipId.equals(outsideHullShipId)) {
                    // Switching ships restarts the count, so ticks from one ship never count
                    // toward leaving another.
                    outsideHullShipId = ship.shipId;
                    outsideHullTicks = 0;
                }
                if (++outsideHullTicks >= LEAVE_OUTSIDE_TICKS) {
                    // The counter is cleared before leaving, so a later ship starts from zero.
                    resetOutsideHull();
                    ShipClientPacketSender.sendLeaveShip(cache.shipId);
                    ShipRegistry.otherPlayersPositions.remove(localUUID);
                }
            } else {
                // Within the hull footprint but off-block vertically (e.g., jumping). Grace period.
                resetOutsideHull();
                cache.offBlockTicks++;
                // The check is > 40, so the leave is sent on the 41st consecutive off-block tick.
                // Any tick on a block resets the count to 0.
                if (cache.offBlockTicks > 40) {
                    ShipClientPacketSender.sendLeaveShip(cache.shipId);
                    ShipRegistry.otherPlayersPositions.remove(localUUID);
                }
            }
        } else {
            cache.offBlockTicks = 0;
            resetOutsideHull();
        }
    }

    // Whether the player is horizontally outside the ship footprint + LEAVE_HORIZONTAL_MARGIN
    // (or below hull - 3 blocks). Requires the aabb to be freshly computed.
    private static final double LEAVE_BELOW_HULL = 3.0;

    /**
     * When the box is stale it returns false, so the player falls into the slower 40-tick path.
     * Being above the box never counts as off hull. Example: with aabbMaxX 1.0, off hull means x
     * above 1.75 or y below aabbMinY - 3.
     */
    private static boolean isOffHull(class_243 localPos, ShipPacketHandler.ActiveShipClient ship) {
        if (ship.aabbRevision != ship.layoutRevision) return false;
        double m = LEAVE_HORIZONTAL_MARGIN;
        return localPos.field_1352 < ship.aabbMinX - m || localPos.field_1352 > ship.aabbMaxX + m
            || localPos.field_1350 < ship.aabbMinZ - m || localPos.field_1350 > ship.aabbMaxZ + m
            || localPos.field_1351 < ship.aabbMinY - LEAVE_BELOW_HULL;
    }

    // ======== Check if player is on a moving ship ========

    public static boolean isPlayerOnMovingShip(UUID playerUUID) {
        ShipPacketHandler.PassengerPosCache cache = ShipRegistry.otherPlayersPositions.get(playerUUID);
        if (cache == null) return false;
        if (cache.isCaptain) return false;

        String shipId = cache.shipId;
        if (shipId == null) return false;

        long currentTime = System.currentTimeMillis();
        if (currentTime - cache.lastUpdateTime > 1000) return false;

        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
        if (ship == null) return false;

        if (ship.controlPoint == null || ship.previousControlPoint == null) return false;

        double deltaX = ship.controlPoint.field_1352 - ship.previousControlPoint.field_1352;
        double deltaY = ship.controlPoint.field_1351 - ship.previousControlPoint.field_1351;
        double deltaZ = ship.controlPoint.field_1350 - ship.previousControlPoint.field_1350;
        double deltaYaw = Math.abs(ship.yaw - ship.previousYaw);

        return Math.abs(deltaX) > 0.001 || Math.abs(deltaY) > 0.001 ||
               Math.abs(deltaZ) > 0.001 || deltaYaw > 0.1;
    }

    // ======== Coordinate Transform Utilities ========

    private static class_243 worldToRelativePosition(class_243 worldPos, class_243 shipPos, double shipYaw) {
        class_243 offset = worldPos.method_1020(shipPos);
        double rad = Math.toRadians(-shipYaw);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // Rotate the offset by -yaw around the vertical axis
        return new class_243(
                offset.field_1352 * cos - offset.field_1350 * sin,
                offset.field_1351,
                offset.field_1352 * sin + offset.field_1350 * cos
        );
    }

    /**
     * Public wrapper: convert world position to ship-relative coordinates.
     */
    public static class_243 worldToRelativePositionPublic(class_243 worldPos, class_243 shipPos, double shipYaw) {
        return worldToRelativePosition(worldPos, shipPos, shipYaw);
    }

    /**
     * Carriage ships delegate the check to CarriageClient. Otherwise the first block that passes
     * both tests returns true, and an empty or null block list returns false.
     */
    public static boolean isPlayerOnShipBlockLocal(double localX, double localFeetY, double localZ, ShipPacketHandler.ActiveShipClient ship) {
        if (ship.carriage != null) {
            return CarriageClient.supported(ship, localX, localFeetY, localZ);
        }
        if (ship.blocks == null || ship.blocks.isEmpty()) return false;

        int offsetX = (int) ship.controlOffset.field_1352;
        int offsetY = (int) ship.controlOffset.field_1351;
        int offsetZ = (int) ship.controlOffset.field_1350;

        for (ShipPacketHandler.ShipBlock block : ship.blocks) {
            int adjX = block.relativeX - offsetX;
            int adjY = block.relativeY - offsetY;
            int adjZ = block.relativeZ - offsetZ;

            // Each block's footprint is widened by 0.3, so it accepts x in adjX ± 0.8, and
            // likewise for z.
            double tolerance = 0.3;
            if (localX < (adjX - 0.5 - tolerance) || localX > (adjX + 0.5 + tolerance) ||
                localZ < (adjZ - 0.5 - tolerance) || localZ > (adjZ + 0.5 + tolerance)) {
                continue;
            }

            double blockHeight = getBlockTopHeight(block.material, block.blockData);
            double blockTopY = adjY + blockHeight;

            // The vertical window runs from 1.5 below the block top to 2.5 above it. For a
            // full-height block at adjY 0, feet between -0.5 and 3.5 pass.
            if (localFeetY < (blockTopY - 1.5) || localFeetY > (blockTopY + 2.5)) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the highest box top of the state's shape: 0.0 for an empty shape, and 1.0 when the
     * top is under 0.001 or the lookup throws. Example: boxes topping out at 0.5 give 0.5.
     */
    private static double getBlockTopHeight(String material, String blockData) {
        try {
            class_2680 state = ShipUtils.getBlockStateFromData(material, blockData);
            class_265 shape = state.method_26220(null, null);

            if (shape.method_1110()) {
                return 0.0;
            }

            final double[] maxYRef = {0.0};
            shape.method_1089((minX, minY, minZ, maxX, maxY, maxZ) -> {
                if (maxY > maxYRef[0]) {
                    maxYRef[0] = maxY;
                }
            });
            double maxY = maxYRef[0];

            return maxY < 0.001 ? 1.0 : maxY;

        } catch (Exception e) {
            return 1.0;
        }
    }
}

/*
 * Temporarily moves players who ride a ship to render positions taken from the ship, and puts them
 * back afterwards. applyPipelinePositions clears and refills the shared static savedPositions list
 * with a snapshot of each player it moves, then overwrites that player's position,
 * previous-position and rotation fields. restoreOriginalPositions replays those snapshots and
 * clears the list, so the two calls must bracket the rendering that should see the moved
 * positions. Other players are placed from the cached ship-relative pose in ShipPacketHandler and
 * the local non-captain player from ShipPositionPipeline. The local captain only has body yaw and
 * limb swing adjusted, and gets no snapshot.
 */
package com.daldelin.airships.client.ships;

import java.util.ArrayList;
import java.util.List;

public class ShipEntityPositionManager {
    /**
     * Holds at most one snapshot per player moved in the current frame, because each loop
     * iteration adds at most one entry.
     */
    private static final List<SavedEntityPosition> savedPositions = new ArrayList<>();
    
    private static class SavedEntityPosition {
        final net.minecraft.class_742 player;
        final double x, y, z;
        final double prevX, prevY, prevZ;
        final double lastRenderX, lastRenderY, lastRenderZ;
        
        /**
         * Must be built before any of these nine values is overwritten, since it copies the three
         * method_23317/method_23318/method_23321 readings and six fields as they stand.
         */
        SavedEntityPosition(net.minecraft.class_742 player) {
            this.player = player;
            this.x = player.method_23317();
            this.y = player.method_23318();
            this.z = player.method_23321();
            this.prevX = player.field_6014;
            this.prevY = player.field_6036;
            this.prevZ = player.field_5969;
            this.lastRenderX = player.field_6038;
            this.lastRenderY = player.field_5971;
            this.lastRenderZ = player.field_5989;
        }
        
        /**
         * Writes the snapshot back in the same pairing the constructor read it: coordinates
         * through method_5814, the other six values directly into their fields.
         */
        void restore() {
            player.method_5814(x, y, z);
            player.field_6014 = prevX;
            player.field_6036 = prevY;
            player.field_5969 = prevZ;
            player.field_6038 = lastRenderX;
            player.field_5971 = lastRenderY;
            player.field_5989 = lastRenderZ;
        }
    }
    
    public static void applyPipelinePositions(float tickDelta) {
        // Clearing first drops snapshots left over from a frame where restoreOriginalPositions was
        // not called, so an old frame is never restored.
        savedPositions.clear();
        
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // With no world or no local player nothing is moved and the list stays empty, so a
        // following restore does nothing.
        if (client.field_1687 == null || client.field_1724 == null) return;
        boolean localIsCaptain = ShipPacketHandler.getControlledShipId() != null;
        for (net.minecraft.class_742 player : client.field_1687.method_18456()) {
            java.util.UUID uuid = player.method_5667();
            // A seated carriage rider is left out of the captain-control path.
            if (player == client.field_1724 && localIsCaptain && !com.daldelin.airships.client.carriage.CarriageClient.seated(uuid))
            {
                // The captain ship is looked up by id; if it is no longer in getShips, the body
                // yaw falls back to the player's own look values.
                String captainShipId = ShipPacketHandler.getControlledShipId();
                ShipPacketHandler.ActiveShipClient captainShip = captainShipId != null
                    ? ShipPacketHandler.getShips().get(captainShipId)
                    : null;
                if (captainShip != null) {
                    float shipDir = (float) captainShip.getInterpolatedYaw(tickDelta);
                    player.field_6283 = shipDir;
                    player.field_6220 = shipDir;
                } else {
                    player.field_6283 = player.method_36454();
                    player.field_6220 = player.field_5982;
                }
                // The local captain gets no snapshot, so these yaw and limb changes are not undone
                // by restoreOriginalPositions.
                player.field_42108.method_48567(0.0f);
                continue;
            }
            // A player is skipped when there is no cache, no ship id, no update for more than 5000
            // ms, or no known ship with a control point.
            ShipPacketHandler.PassengerPosCache cache = ShipPacketHandler.getOtherPlayersPositions().get(uuid);
            if (cache == null) continue;
            String cacheShipId = cache.shipId;
            if (cacheShipId == null) continue;
            long now = System.currentTimeMillis();
            if (now - cache.lastUpdateTime > 5000) continue;
            ShipPacketHandler.ActiveShipClient ship = ShipPacketHandler.getShips().get(cacheShipId);
            if (ship == null || ship.controlPoint == null) continue;
            if (player != client.field_1724) {
                net.minecraft.class_243 curRelPos = cache.displayRelativePosition;
                net.minecraft.class_243 prevRelPos = cache.prevDisplayRelativePosition;
                // Fallback chain for the current relative position is display, then target, then
                // the ship's controlOffset for a captain only; a passenger with none of these is
                // skipped.
                if (curRelPos == null) {
                    curRelPos = cache.targetRelativePosition;
                    if (curRelPos == null) { if (!cache.isCaptain) continue; curRelPos = ship.controlOffset; }
                }
                // Without a previous value the current one is reused, so both render positions
                // coincide and the entity does not slide.
                if (prevRelPos == null) prevRelPos = curRelPos;
                if (cache.isCaptain) {
                    // Captains are drawn one unit lower on the second component, e.g. (2, 5, 3)
                    // becomes (2, 4, 3).
                    curRelPos = new net.minecraft.class_243(curRelPos.field_1352, curRelPos.field_1351 - 1.0, curRelPos.field_1350);
                    prevRelPos = new net.minecraft.class_243(prevRelPos.field_1352, prevRelPos.field_1351 - 1.0, prevRelPos.field_1350);
                }

                // A seated carriage rider is pinned to the seat's feet position.
                com.daldelin.airships.carriage.CarriageWire.Seat fixedSeat =
                    com.daldelin.airships.client.carriage.CarriageClient.seat(uuid);
                if (fixedSeat != null) {
                    curRelPos = com.daldelin.airships.client.carriage.CarriageClient.vec(fixedSeat.feet());
                    // Previous equals current here, so a seated rider shows no interpolated motion
                    // and the captain lowering above is overridden.
                    prevRelPos = curRelPos;
                }

                // Squared distance on the first and third components; riders beyond 50 units from
                // relative zero are skipped, e.g. (30, _, 40) gives 2500 and is kept, while (40,
                // _, 40) gives 3200 and is dropped.
                double relDistSq = curRelPos.field_1352 * curRelPos.field_1352 + curRelPos.field_1350 * curRelPos.field_1350;
                if (relDistSq > 2500.0) continue;
                double shipYaw = ship.getInterpolatedYaw(tickDelta);
                // Both relative positions are mapped to the world through one render pose.
                ShipRockingPose.Pose pose = ShipRockingPose.renderPose(ship, tickDelta);
                net.minecraft.class_243 renderPos = pose.toWorld(curRelPos);
                net.minecraft.class_243 prevRenderPos = pose.toWorld(prevRelPos);
                // The snapshot is taken before any field below is written, so restore returns the
                // pre-frame values.
                savedPositions.add(new SavedEntityPosition(player));
                player.method_5814(renderPos.field_1352, renderPos.field_1351, renderPos.field_1350);
                // Both previous-position triples get prevRenderPos, so the renderer's
                // interpolation runs from prevRenderPos to renderPos.
                player.field_6014 = prevRenderPos.field_1352;
                player.field_6036 = prevRenderPos.field_1351;
                player.field_5969 = prevRenderPos.field_1350;
                player.field_6038 = prevRenderPos.field_1352;
                player.field_5971 = prevRenderPos.field_1351;
                player.field_5989 = prevRenderPos.field_1350;
                // Cached yaws are relative to the ship and become world yaws by adding the
                // interpolated ship yaw, e.g. 30 plus 90 gives 120; both use the same shipYaw
                // value.
                float worldYaw = cache.displayYaw + (float) shipYaw;
                float prevWorldYaw = cache.prevDisplayYaw + (float) shipYaw;
                player.field_6241 = worldYaw;
                player.field_6259 = prevWorldYaw;
                player.method_36457(cache.displayPitch);
                player.field_6004 = cache.prevDisplayPitch;
                // Captains and stationary riders get method_48567(0.0f) on field_42108, and
                // field_5973 and field_6039 are zeroed.
                if (cache.isCaptain || !cache.isMoving) {
                    player.field_42108.method_48567(0.0f); player.field_5973 = 0.0f; player.field_6039 = 0.0f;
                }
                // A seated rider's body faces the seat yaw, turned with the ship.
                com.daldelin.airships.carriage.CarriageWire.Seat seated = com.daldelin.airships.client.carriage.CarriageClient.seat(uuid);
                player.field_6283 = seated == null ? worldYaw : seated.yaw() + (float) shipYaw;
                // For a seated rider the previous body yaw equals the current one, so the body
                // does not turn during the frame.
                player.field_6220 = seated == null ? prevWorldYaw : player.field_6283;
            } else {
                // The local player's world position comes ready-interpolated from
                // ShipPositionPipeline; a missing result or target position leaves the player
                // unmoved and unsaved.
                ShipPositionPipeline.PositionResult result = ShipPositionPipeline.getPlayerWorldPosition(uuid, tickDelta, true);
                if (result == null) continue;
                if (result.cache.targetRelativePosition == null) continue;
                savedPositions.add(new SavedEntityPosition(player));
                net.minecraft.class_243 renderPos = result.worldPos;
                player.method_5814(renderPos.field_1352, renderPos.field_1351, renderPos.field_1350);
                // All previous fields equal the current position because renderPos already
                // includes tickDelta, so interpolating between them yields renderPos unchanged.
                player.field_6014 = renderPos.field_1352;
                player.field_6036 = renderPos.field_1351;
                player.field_5969 = renderPos.field_1350;
                player.field_6038 = renderPos.field_1352;
                player.field_5971 = renderPos.field_1351;
                player.field_5989 = renderPos.field_1350;
                // The local rider's body faces the seat yaw; unseated riders keep their look direction.
                com.daldelin.airships.carriage.CarriageWire.Seat seated = com.daldelin.airships.client.carriage.CarriageClient.seat(uuid);
                player.field_6283 = seated == null ? player.method_36454() : seated.yaw() + (float) ship.getInterpolatedYaw(tickDelta);
                player.field_6220 = seated == null ? player.field_5982 : player.field_6283;
                // Stationary rider: zero the limb-swing phase so no walk cycle shows.
                if (!cache.isMoving) player.field_42108.method_48567(0.0F);
            }
        }
    }
    
    /**
     * Replays snapshots in insertion order and then empties the list, so a second call without a
     * new apply does nothing.
     */
    public static void restoreOriginalPositions() {
        for (SavedEntityPosition saved : savedPositions) {
            saved.restore();
        }
        savedPositions.clear();
    }
}

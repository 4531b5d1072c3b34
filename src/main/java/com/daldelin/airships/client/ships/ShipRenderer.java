/*
 * Draws the client's active ships each frame in an opaque pass and a separate translucent pass,
 * and spawns wake particles for moving water ships. Both passes walk the ships held by
 * ShipPacketHandler and get each pose from MagicVoyageClient. They drop ships beyond the view
 * distance, which is widened for magic and phantom ships, and ships over an unloaded chunk unless
 * the pose or phantom state keeps them. The opaque pass hands each remaining ship to renderShip
 * inside a MagicMeshClip begin/end bracket, then flushes the shared immediate buffer before
 * pending water masks, block outlines and the placement preview are drawn. A water mask or
 * translucent failure switches that feature off for the session through static state, while mesh
 * and entity failures are only logged at a limited rate.
 */
package com.daldelin.airships.client.ships;

import com.daldelin.airships.carriage.CarriageGeometry;
import com.daldelin.airships.carriage.CarriageProfile;
import com.daldelin.airships.carriage.CarriageRig;
import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.carriage.CarriageClient;
import com.daldelin.airships.client.carriage.CarriageLightField;
import com.daldelin.airships.client.carriage.CarriagePlacementPreview;
import com.daldelin.airships.client.carriage.CarriageRenderer;
import com.daldelin.airships.client.compat.FurnitureCompat;
import com.daldelin.airships.client.magic.MagicClippedConsumers;
import com.daldelin.airships.client.magic.MagicMeshClip;
import com.daldelin.airships.client.magic.MagicShipClient;
import com.daldelin.airships.client.magic.MagicVoyageClient;
import com.daldelin.airships.client.phantom.PhantomClient;
import com.daldelin.airships.client.phantom.PhantomMorph;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.function.ToIntFunction;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5819;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

/**
 * Every member is static, so the error limiter, the water mask flag, the furniture light and the
 * furniture matrix stack are shared by all ships in all frames.
 */
public class ShipRenderer {
    
    /**
     * Fetched once when the class loads and reused by every pass and by the furniture light.
     */
    private static final class_310 client = class_310.method_1551();
    
    // Rate-limited error catch for render passes — мы не прячем ошибки, а даём
    // обнаружить рецидив.
    // Не чаще одного полного стектрейса в 10 сек + счётчик пропусков.
    private static long lastPassErrorMs = 0;
    /**
     * Counts errors swallowed since the last logged trace; it is reported and reset with the next
     * trace.
     */
    private static int skippedPassErrors = 0;

    /**
     * Logs a full trace at most once per 10 000 ms and otherwise only counts. Because
     * lastPassErrorMs starts at 0, the first error always logs. Example: errors at t, t+4 000 and
     * t+12 000 ms log the first, count the second, and log the third with a skip count of 1.
     */
    private static void logPassError(String what, Exception e) {
        long now = System.currentTimeMillis();
        if (now - lastPassErrorMs < 10_000) {
            skippedPassErrors++;
            return;
        }
        lastPassErrorMs = now;
        DaldelinAirshipsClient.LOGGER.error(
                "{}, skipping frame (с прошлой записи пропущено повторов: {})",
                what, skippedPassErrors, e);
        skippedPassErrors = 0;
    }

    /**
     * Cleared by the first exception from either the deferred draw or the per-ship mask render and
     * never set back here, so the mask stays off for the rest of the session.
     */
    private static boolean waterMaskOk = true;

    /**
     * One instance rebound to each ship in turn; bind and release bracket every furniture render
     * call.
     */
    private static final ShipFurnitureLight FURNITURE_LIGHT = new ShipFurnitureLight();

    /**
     * Opaque pass over all ships. It does nothing without both a world and a player, and it
     * flushes the shared buffer once after the loop rather than once per ship.
     */
    public static void render(class_4587 matrices, Matrix4f projectionMatrix, 
                               float tickDelta, class_4604 frustum) {
        if (client.field_1687 == null || client.field_1724 == null) return;
        
        // One immediate buffer source shared by every ship in this pass; nothing flushes it until
        // the loop ends.
        class_4597.class_4598 vertexConsumers = client.method_22940().method_23000();
        class_243 cameraPos = client.field_1773.method_19418().method_19326();
        // OR-ed over all ships, so a single ship writing immediate geometry is enough to force the
        // flush after the loop.
        boolean clipStartedImmediateWork = false;
        
        for (ShipPacketHandler.ActiveShipClient ship : ShipPacketHandler.getShips().values()) {
            // A ship with a carriage is still drawn when its block list is null or empty; only
            // ships with neither are skipped.
            if (ship.carriage == null && (ship.blocks == null || ship.blocks.isEmpty())) {
                continue; // Больше нечего рисовать
            }
            MagicVoyageClient.RenderPose renderForm =
                    com.daldelin.airships.client.magic.MagicVoyageClient.renderPose(
                            ship, tickDelta);
            if (renderForm == null) continue; // нет позы для отрисовки
            class_243 renderPos = renderForm.position();
            float renderYaw = renderForm.yaw();

            // Magic ships and phantom ships extend the render distance by
            // their bounding radius.
            double maxDistance = client.field_1690.method_42503().method_41753() * 16.0
                    + ((ship.isMagicShip
                    || com.daldelin.airships.client.phantom.PhantomClient.has(ship.shipId))
                    ? ship.boundingRadiusForRebuild() : 0);
            // Squared distance is compared with the squared limit, which avoids a square root.
            // Example: a view setting of 12 gives 12 * 16 = 192 blocks, and a magic ship with
            // bounding radius 20 stays visible up to 212 blocks away.
            double distance = renderPos.method_1025(cameraPos);
            if (distance > maxDistance * maxDistance) continue;
            // Skip ships over unloaded chunks unless a magic or phantom pose keeps them.
            if (renderForm.keep() == 0
                    && !com.daldelin.airships.client.phantom.PhantomClient.keep(ship.shipId)
                    && !client.field_1687.method_2935().method_12123(
                    class_3532.method_15357(renderPos.field_1352) >> 4,
                    class_3532.method_15357(renderPos.field_1350) >> 4
            )) continue;
            // Stays true for hull ships and whenever no frustum is given, so only carriages are
            // ever culled here.
            boolean carriageInView = true;
            if (ship.carriage != null && frustum != null) {
                // Built the same way renderShip places the body: render position plus rocking Y,
                // then yaw, pitch and roll.
                CarriageGeometry.Pose culledPose = new CarriageGeometry.Pose(CarriageClient.vec(renderPos.method_1031(
                        0, ship.getRockingY(tickDelta), 0)),
                        renderYaw,
                        ship.getRockingPitch(tickDelta),
                        ship.getRockingRoll(tickDelta));
                CarriageProfile profile = ship.carriage.profile();
                // Starts from the layout bounds grown by 1.0 on every side, mapped through the
                // pose into world space.
                CarriageGeometry.Box bounds = culledPose
                        .enclosing(profile.layout.bounds.expand(1.0));
                // Both the previous and the current rig frames are merged, so a horse moving
                // between the two stays inside the box for any tick delta.
                for (CarriageRig.Frame rig : new CarriageRig.Frame[] {
                        ship.carriage.previousRig, ship.carriage.rig}) {
                    if (rig == null) continue;
                    for (int i = 0; i < profile.hull.size(); i++) {
                        // A negative result means this hull piece has no horse and adds nothing to
                        // the box.
                        int side = profile.horseOf(i);
                        if (side < 0) continue;
                        // Each hull piece grown by 0.4, placed by the rig, then unioned into the
                        // running box component by component.
                        CarriageGeometry.Box horse = rig.horse(profile, culledPose, side)
                                .enclosing(profile.hull.get(i).expand(0.4));
                        bounds = new CarriageGeometry.Box(
                                Math.min(bounds.minX(), horse.minX()),
                                Math.min(bounds.minY(), horse.minY()),
                                Math.min(bounds.minZ(), horse.minZ()),
                                Math.max(bounds.maxX(), horse.maxX()),
                                Math.max(bounds.maxY(), horse.maxY()),
                                Math.max(bounds.maxZ(), horse.maxZ()));
                    }
                }
                // The merged box becomes an axis-aligned box for the frustum test.
                carriageInView = frustum.method_23093(new class_238(
                        bounds.minX(), bounds.minY(), bounds.minZ(),
                        bounds.maxX(), bounds.maxY(), bounds.maxZ()));
                // An off-screen carriage is skipped only when it has no furniture; otherwise
                // renderShip still runs with drawModel false so the furniture is drawn.
                if (!carriageInView && !FurnitureCompat.hasPieces(ship.shipId)) continue;
            }
            
            // Opened before any drawing and closed in the finally below, so an exception from
            // renderShip cannot leave the clip open for the next ship.
            MagicMeshClip.begin(ship, renderForm.cutZ(), renderForm.keep());
            // Wrapping happens only for a nonzero keep; with keep 0 the raw buffer is passed
            // straight through.
            MagicClippedConsumers magicVertices = renderForm.keep() == 0 ? null
                    : new MagicClippedConsumers(vertexConsumers, renderPos, cameraPos,
                            renderYaw, renderForm.cutZ(), renderForm.keep());
            try {
                clipStartedImmediateWork |= renderShip(matrices, projectionMatrix,
                        magicVertices == null ? vertexConsumers : magicVertices,
                        ship, cameraPos,
                        renderPos, renderYaw, tickDelta, carriageInView);
            } finally {
                // Finishes the wrapper while the clip begun above is still open, then closes the
                // clip.
                if (magicVertices != null) magicVertices.finish();
                MagicMeshClip.end();
            }

            // Wave particles for hull ships only; carriages skip them.
            if (ship.carriage == null) {
                // Runs after the ship is drawn and uses the same pose position and yaw.
                spawnWaveParticles(ship, renderPos, renderYaw);
            }
        }
        // Flush immediate-mode geometry before the deferred water mask draws.
        if (clipStartedImmediateWork || ShipWaterMask.hasPending()) {
            // Skipped when no ship wrote immediate geometry and no mask is waiting, which saves a
            // flush on frames without such work.
            vertexConsumers.method_22993();
        }

        // Deferred masks queued by renderShip are drawn after the flush; once disabled, this step
        // is skipped for good.
        if (waterMaskOk) {
            try {
                ShipWaterMask.drawPending();
            } catch (Exception e) {
                waterMaskOk = false;
                DaldelinAirshipsClient.LOGGER.error(
                        "[Ships] маска воды кораблей отключена до конца сеанса", e);
            }
        }

        // Outlines and the placement preview come last; the preview gets its own flush only when
        // it reports having drawn.
        ShipBlockOutlineRenderer.render(matrices, tickDelta);
        if (CarriagePlacementPreview.render(matrices, vertexConsumers, tickDelta)) {
            vertexConsumers.method_22993();
        }
    }

    /**
     * Translucent pass for hull ships: translucent faces, fluids and phantom
     * morphs. Any throw disables the translucent pass.
     */
    public static void renderTranslucent(class_4587 matrices, Matrix4f projectionMatrix, float tickDelta) {
        // Unlike the opaque pass, this one also returns on null matrices or projection.
        if (client.field_1687 == null || client.field_1724 == null
                || matrices == null || projectionMatrix == null) return;
        // Once disableTranslucent has run, this check ends the pass at once in later frames.
        if (!ShipMeshBuilder.translucentEnabled()) return;

        class_243 cameraPos = client.field_1773.method_19418().method_19326();
        for (ShipPacketHandler.ActiveShipClient ship : ShipPacketHandler.getShips().values()) {
            // Only hull ships with blocks qualify, and only when they have translucent faces,
            // fluids or an active phantom morph.
            if (ship.carriage != null || ship.blocks == null || ship.blocks.isEmpty()
                    || (ship.translucentFaces == null && ship.fluids == null
                    && !PhantomMorph.active(ship.shipId))) continue;
            MagicVoyageClient.RenderPose renderForm = MagicVoyageClient.renderPose(ship, tickDelta);
            if (renderForm == null) continue;
            class_243 renderPos = renderForm.position();

            // Same distance and loaded-chunk filters as the opaque pass, but with no frustum test.
            double maxDistance = client.field_1690.method_42503().method_41753() * 16.0
                    + ((ship.isMagicShip || PhantomClient.has(ship.shipId))
                    ? ship.boundingRadiusForRebuild() : 0);
            if (renderPos.method_1025(cameraPos) > maxDistance * maxDistance) continue;
            if (renderForm.keep() == 0
                    && !PhantomClient.keep(ship.shipId)
                    && !client.field_1687.method_2935().method_12123(
                    class_3532.method_15357(renderPos.field_1352) >> 4,
                    class_3532.method_15357(renderPos.field_1350) >> 4
            )) continue;

            // Pushed before the try and popped in the finally, so a throw cannot leave the stack
            // unbalanced.
            matrices.method_22903();
            // Clip bracket matches the opaque pass so the translucent geometry is cut at the same
            // cutZ and keep.
            MagicMeshClip.begin(ship, renderForm.cutZ(), renderForm.keep());
            try {
                // Same transform order as renderShip: offset from the camera plus rocking Y, then
                // yaw, pitch, roll and the half-block shift.
                matrices.method_22904(
                        renderPos.field_1352 - cameraPos.field_1352,
                        renderPos.field_1351 - cameraPos.field_1351 + ship.getRockingY(tickDelta),
                        renderPos.field_1350 - cameraPos.field_1350);
                matrices.method_22907(class_7833.field_40716.rotationDegrees(-renderForm.yaw()));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(ship.getRockingPitch(tickDelta)));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(ship.getRockingRoll(tickDelta)));
                matrices.method_22904(-0.5, 0.0, -0.5);
                // A phantom morph that reports drawing replaces the normal translucent mesh.
                if (!PhantomMorph.renderTranslucent(ship, matrices, projectionMatrix)) {
                    ShipMeshBuilder.renderTranslucentMesh(ship, matrices, projectionMatrix);
                }
            } catch (Throwable t) {
                // Any throwable, not only exceptions, disables translucency; break skips the
                // remaining ships this frame, while the finally still closes the clip and pops the
                // stack.
                ShipMeshBuilder.disableTranslucent(t);
                break;
            } finally {
                MagicMeshClip.end();
                matrices.method_22909();
            }
        }
    }

    /**
     * Draw one ship in its own local space: translate to the render position
     * plus the rocking Y offset, rotate by {@code -yaw}, then by pitch and
     * roll. Returns true if anything was written to the immediate vertex
     * consumers.
     */
    private static boolean renderShip(class_4587 matrices, Matrix4f projectionMatrix,
                                       class_4597 vertexConsumers,
                                       ShipPacketHandler.ActiveShipClient ship,
                                       class_243 cameraPos, class_243 renderPos, float renderYaw, float tickDelta,
                                       boolean drawModel) {
        // Becomes true when the water mask, entities, furniture, magic overlay or helm wheel write
        // to the immediate buffer; the VBO mesh does not count.
        boolean immediateWork = false;
        // Matched by the pop at the end of the carriage branch or the end of the method.
        matrices.method_22903();

        // Read once because the water mask below must undo exactly this offset.
        double yBob = ship.getRockingY(tickDelta);
        matrices.method_22904(
                renderPos.field_1352 - cameraPos.field_1352,
                renderPos.field_1351 - cameraPos.field_1351 + yBob,
                renderPos.field_1350 - cameraPos.field_1350
        );

        // Apply yaw rotation (horizontal facing direction)
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-renderYaw));

        // Depth water mask under the ship's bottom, drawn in the ship's
        // yaw-only frame with the rocking bob undone (-yBob), before pitch and
        // roll are applied. Any throw disables the mask until session end.
        if (drawModel && ship.carriage == null && waterMaskOk) {
            // Own push and pop so the mask's shift does not reach the hull transform.
            matrices.method_22903();
            try {
                // The half-block shift matches the one the hull mesh gets later, and -yBob keeps
                // the mask at the ship's unrocked height.
                matrices.method_22904(-0.5, -yBob, -0.5);
                immediateWork |= ShipWaterMask.render(ship, matrices, vertexConsumers,
                        projectionMatrix, renderPos, renderPos.field_1351, renderYaw);
            } catch (Exception e) {
                // Any exception here disables the mask for this and every later ship.
                waterMaskOk = false;
                DaldelinAirshipsClient.LOGGER.error(
                        "[Ships] маска воды кораблей отключена до конца сеанса", e);
            } finally {
                matrices.method_22909();
            }
        }

        // Read once and reused both for the stack rotation and for the carriage body pose.
        float rockPitch = ship.getRockingPitch(tickDelta);
        float rockRoll = ship.getRockingRoll(tickDelta);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(rockPitch));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rockRoll));

        if (ship.carriage != null) {
            // Called even when the body is culled, so the furniture drawn below still runs inside
            // the carrier light setup.
            CarriageLightField.beginCarrier();
            boolean drewImmediate = false;
            if (drawModel) {
                // World light sampled 2 blocks above the carriage origin.
                int carrierLight = CarriageLightField.world(client.field_1687, ship.shipId,
                        renderPos.field_1352, renderPos.field_1351 + 2.0, renderPos.field_1350);
                // Ship-local light at the same point, 2 blocks up.
                carrierLight = CarriageLightField.apply(ship.shipId, 0, 2, 0, carrierLight);

                // The body pose is relative: position and yaw are already on
                // the matrix stack.
                ship.carriage.renderBody = new CarriageGeometry.Pose(
                        new CarriageGeometry.Vec(0, 0, 0), 0, rockPitch, rockRoll);
                // The draw receives vertexConsumers, so the carriage body always counts as
                // immediate work.
                CarriageRenderer.draw(matrices, vertexConsumers, ship.carriage,
                        carrierLight, tickDelta);
                drewImmediate = true;
            }

            // Furniture draws even if the carriage body is outside the
            // frustum, so a carriage turned away from the camera never loses
            // its seats.
            if (FurnitureCompat.hasPieces(ship.shipId)) {
                // Shift applied after the body draw, so only furniture sees it; the pop right
                // after removes it.
                matrices.method_22904(-0.5, 0.0, -0.5);
                FURNITURE_LIGHT.bind(ship, renderPos, renderYaw);
                try {
                    FurnitureCompat.render(ship.shipId, matrices, vertexConsumers, tickDelta, FURNITURE_LIGHT);
                } finally {
                    // Release in finally drops the ship reference even if the furniture render
                    // throws.
                    FURNITURE_LIGHT.release();
                }
                drewImmediate = true;
            }
            // Returns here, so hull-only steps such as the VBO mesh and the helm wheel never run
            // for carriages.
            matrices.method_22909();
            return drewImmediate;
        }

        // Half-block shift shared by the hull mesh, entities, furniture, magic overlay and wheel
        // below.
        matrices.method_22904(-0.5, 0, -0.5);

        // Ship mesh via VBO
        try {
            // A phantom morph that draws the hull replaces both the rebuild and the normal mesh
            // render.
            if (!PhantomMorph.renderHull(ship, matrices, projectionMatrix, renderPos, renderYaw)) {
                ShipMeshBuilder.rebuildIfNeeded(ship, renderPos, renderYaw);
                ShipMeshBuilder.renderShipMesh(ship, matrices, projectionMatrix);
            }
        } catch (Exception e) {
            // A mesh failure is logged and the other layers of this ship still draw.
            logPassError("Ship VBO render failed for ship", e);
        }

        try {
            // Runs in its own try, so a failure here does not stop the furniture, magic overlay or
            // wheel.
            immediateWork |= PhantomMorph.renderEntities(
                    ship, matrices, vertexConsumers, tickDelta);
        } catch (Exception e) {
            logPassError("Ship block entity pass failed", e);
        }

        // Furniture addon pass: pieces are positioned relative to the control
        // block, so the stack is shifted by the inverse control offset.
        String shipId = ship.shipId;
        // Needs a ship id and a control offset because pieces are placed relative to the control
        // block.
        if (shipId != null && ship.controlOffset != null && FurnitureCompat.hasPieces(shipId)) {
            // A separate stack seeded with the current pose, so the control-offset shift never
            // touches the main stack.
            class_4587 fm = furnitureStack(matrices);
            fm.method_22904(-ship.controlOffset.field_1352, -ship.controlOffset.field_1351,
                    -ship.controlOffset.field_1350);
            // Bind ship lighting once for this ship; every furniture piece
            // reads from it — see ShipFurnitureLight.
            FURNITURE_LIGHT.bind(ship, renderPos, renderYaw);
            try {
                FurnitureCompat.render(shipId, fm, vertexConsumers, tickDelta, FURNITURE_LIGHT);
                immediateWork = true;
            } finally {
                FURNITURE_LIGHT.release();
            }
        }

        // Result OR-ed in so magic overlays force the flush in render.
        immediateWork |= MagicShipClient.render(
                ship, matrices, vertexConsumers, tickDelta);

        // Render steering wheel if we have a control position
        if (ship.controlOffset != null) {
            // Own push and pop so the raise and 0.8 scale affect only the wheel.
            matrices.method_22903();
            
            // Position steering wheel at control block location
            matrices.method_22904(0.0, 0.75, 0.0);
            matrices.method_22905(0.8f, 0.8f, 0.8f);
            
            // Get interpolated steering angle
            float steeringRotation = ship.prevSteeringAngle + (ship.steeringAngle - ship.prevSteeringAngle) * tickDelta;
            
            // Calculate light for steering wheel
            int helmLight = class_761.method_23794(client.field_1687, 
                new class_2338(class_3532.method_15357(renderPos.field_1352), class_3532.method_15357(renderPos.field_1351 + 1),
                        class_3532.method_15357(renderPos.field_1350)));
            // World light sampled one block above the ship origin is combined with the ship's own
            // light at that point.
            int shipLightLevel = ShipEntityLight.getShipLightAtWorldPos(renderPos.field_1352,
                    renderPos.field_1351 + 1, renderPos.field_1350, 0);
            helmLight = ShipEntityLight.enhanceLightmap(helmLight, shipLightLevel);
            
            // Render the steering wheel with its actual facing direction and rotation
            SteeringWheelRenderer.renderSteeringWheelWithRotation(matrices, vertexConsumers, helmLight, class_243.field_1353, 0.0f, steeringRotation);
            // The wheel always writes immediate geometry.
            immediateWork = true;
            
            matrices.method_22909();
        }
        
        // Pops the push made at the start of the method for hull ships.
        matrices.method_22909();
        return immediateWork;
    }

    /** Reusable matrix stack for the furniture addon pass. */
    private static final class_4587 FURNITURE_STACK = new class_4587();

    /**
     * Unwinds any entries left pushed on the reused stack, resets it to identity and multiplies in
     * the world stack's current matrix, so the copy starts from the same transform without sharing
     * entries.
     */
    private static class_4587 furnitureStack(class_4587 world) {
        class_4587 fm = FURNITURE_STACK;
        while (!fm.method_22911()) fm.method_22909();
        fm.method_34426();
        fm.method_34425(world.method_23760().method_23761());
        return fm;
    }

    /**
     * Lighting for furniture pieces on a ship: bound once per ship, it maps
     * each piece's ship-relative position to a world position and samples the
     * light there.
     */
    private static final class ShipFurnitureLight implements ToIntFunction<class_2338> {

        /**
         * Null between release and the next bind; applyAsInt returns 0 in that state.
         */
        private ShipPacketHandler.ActiveShipClient ship;
        private double shipX;
        private double shipY;
        private double shipZ;
        /**
         * Cosine and sine of the bound yaw, used to rotate ship-local offsets into world space.
         */
        private double cos;
        private double sin;
        /**
         * The control offset truncated toward zero, for example 2.7 becomes 2 and -2.7 becomes -2.
         */
        private int coX;
        private int coY;
        private int coZ;
        /**
         * Reused for every sample instead of allocating a new position per piece.
         */
        private final class_2338.class_2339 scratch = new class_2338.class_2339();

        /**
         * Captures position, yaw and control offset once, so every piece of one ship is lit from
         * the same pose.
         */
        void bind(ShipPacketHandler.ActiveShipClient ship, class_243 renderPos, float renderYaw) {
            this.ship = ship;
            shipX = renderPos.field_1352;
            shipY = renderPos.field_1351;
            shipZ = renderPos.field_1350;
            double rad = Math.toRadians(renderYaw);
            cos = Math.cos(rad);
            sin = Math.sin(rad);
            coX = (int) ship.controlOffset.field_1352;
            coY = (int) ship.controlOffset.field_1351;
            coZ = (int) ship.controlOffset.field_1350;
        }

        /**
         * Clears only the ship; the other fields keep their last values until the next bind.
         */
        void release() {
            ship = null;
        }

        @Override
        public int applyAsInt(class_2338 relative) {
            // Read once into a local, so the whole sample uses the same ship.
            ShipPacketHandler.ActiveShipClient activeShip = ship;
            if (activeShip == null || client.field_1687 == null || relative == null) return 0;
            // Subtracting the control offset turns a control-relative position into a ship-local
            // one.
            int lx = relative.method_10263() - coX;
            int ly = relative.method_10264() - coY;
            int lz = relative.method_10260() - coZ;
            // Rotates the local X and Z by yaw with no pitch or roll. Example: yaw 90 gives cos 0
            // and sin 1, so lx 2, lz 0 lands at shipX, shipZ + 2.
            double wx = shipX + lx * cos - lz * sin;
            double wy = shipY + ly;
            double wz = shipZ + lx * sin + lz * cos;
            // Carriages sample the light field half a block up; hull ships sample the world block
            // that contains the point.
            int light = activeShip.carriage != null
                    ? CarriageLightField.world(client.field_1687, activeShip.shipId,
                    wx, wy + 0.5, wz)
                    : class_761.method_23794(client.field_1687,
                    scratch.method_10103(class_3532.method_15357(wx), class_3532.method_15357(wy),
                            class_3532.method_15357(wz)));
            // Keyed by the packed ship-local position, and skipped when the map is null or empty.
            Long2IntOpenHashMap shipLight = activeShip.shipLightMap;
            if (shipLight != null && !shipLight.isEmpty()) {
                light = ShipEntityLight.enhanceLightmap(light,
                        shipLight.get(class_2338.method_10064(lx, ly, lz)));
            }
            // Carriages get a last adjustment from the ship-local carriage light field.
            if (activeShip.carriage != null) {
                light = CarriageLightField.apply(activeShip.shipId, relative, light);
            }
            return light;
        }
    }

    /**
     * Spawn wave particles at bow and sides when a non-airship is moving.
     * Uses cached bow/beam data computed from ship.blocks (rebuilt when
     * layoutRevision changes).
     */
    private static void spawnWaveParticles(ShipPacketHandler.ActiveShipClient ship, class_243 shipPos, float yaw) {
        // Airships never make wake particles.
        if (ship.isAirship || client.field_1687 == null) return;

        double speed = Math.abs(ship.serverSpeed);
        // Ships slower than 0.015 make no wake.
        if (speed < 0.015) return;

        class_5819 rng = client.field_1687.field_9229;
        // Chance grows with speed and is capped at 0.3. Example: speed 0.04 gives 0.2, and 0.06 or
        // more gives 0.3.
        float spawnChance = Math.min((float) (speed * 5.0), 0.3f);
        // A random roll above the chance skips the whole frame's wake.
        if (rng.method_43057() > spawnChance) return;

        double yawRad = Math.toRadians(yaw);
        double sinY = Math.sin(yawRad);
        double cosY = Math.cos(yawRad);
        // Forward is (-sin, cos) and side is (cos, sin), both unit vectors in the XZ plane.
        double fwdX = -sinY;
        double fwdZ = cosY;
        double sideX = cosY;
        double sideZ = sinY;

        // Rebuild the cache when the ship's layout changed; bow and beam are ship-local, so the
        // yaw does not enter them. The cache is only refreshed while blocks are present;
        // otherwise the previous bow and beam values stay in use.
        if (ship.waveCacheRevision != ship.layoutRevision
                && ship.blocks != null && !ship.blocks.isEmpty()) {
            // Missing control offset counts as zero.
            double offX = ship.controlOffset != null ? ship.controlOffset.field_1352 : 0;
            double offZ = ship.controlOffset != null ? ship.controlOffset.field_1350 : 0;
            double maxFwd = 0, maxSide = 0;
            // Integer.MAX_VALUE marks that no block was seen; it becomes 0 below.
            int minRel = Integer.MAX_VALUE;
            for (ShipPacketHandler.ShipBlock b : ship.blocks) {
                // Block offsets are already ship-local: local +Z maps to fwd and local +X to
                // side above once the ship yaw is applied.
                double localX = b.relativeX - offX, localZ = b.relativeZ - offZ;
                // maxFwd starts at 0, so only blocks ahead of the control point count, and 0 falls
                // back to a bow distance of 3.0.
                if (localZ > maxFwd) maxFwd = localZ;
                if (Math.abs(localX) > maxSide) maxSide = Math.abs(localX);
                if (b.relativeY < minRel) minRel = b.relativeY;
            }
            // Fallbacks of 3.0 and 2.0 keep the wake away from the centre when no block sits
            // forward or off-axis.
            ship.waveBowDist = maxFwd > 0 ? maxFwd : 3.0;
            ship.waveBeamHalf = maxSide > 0 ? maxSide : 2.0;
            ship.waveMinRelY = (minRel == Integer.MAX_VALUE) ? 0 : minRel;
            // Revision stored only after a rebuild, so an empty block list retries on each call.
            ship.waveCacheRevision = ship.layoutRevision;
        }

        double bowDist = ship.waveBowDist;
        double beamHalf = ship.waveBeamHalf;
        int minRelY = ship.waveMinRelY;

        // Water level = ship world Y + pivot-relative offset of the bottom block.
        double offY = ship.controlOffset != null ? ship.controlOffset.field_1351 : 0;
        // Example: ship Y 64, lowest block Y -2 and control Y 1 give a waterline of 64 + (-2 - 1)
        // = 61.
        double waterlineY = shipPos.field_1351 + (minRelY - offY);

        // One particle plus one per 0.04 of speed, capped at 4. Example: 0.05 gives 2 and 0.12
        // gives 4.
        int count = Math.min((int)(speed * 25) + 1, 4);
        for (int i = 0; i < count; i++) {
            // Spawns 0.3 to 0.8 blocks beyond the bow.
            double fwd = bowDist + 0.3 + rng.method_43058() * 0.5;
            // Side spread is within plus or minus 0.6 of the beam half-width.
            double side = (rng.method_43058() - 0.5) * beamHalf * 1.2;
            double px = shipPos.field_1352 + fwdX * fwd + sideX * side;
            double pz = shipPos.field_1350 + fwdZ * fwd + sideZ * side;
            // Particles rise gently and start up to 0.3 above the waterline.
            client.field_1687.method_8406(class_2398.field_11202,
                    px, waterlineY + rng.method_43058() * 0.3, pz,
                    0, 0.02, 0);
        }

        // Above speed 0.04, one extra particle is placed on each side of the hull.
        if (speed > 0.04) {
            for (int s = -1; s <= 1; s += 2) {
                // s is -1 then 1, which puts the particle 0.3 outside the beam on each side.
                double sideOff = (beamHalf + 0.3) * s;
                // Spread along the front 60 percent of the bow distance.
                double fwdOff = rng.method_43058() * bowDist * 0.6;
                double px = shipPos.field_1352 + fwdX * fwdOff + sideX * sideOff;
                double pz = shipPos.field_1350 + fwdZ * fwdOff + sideZ * sideOff;
                // Drifts outward from the hull along the side vector at 0.015 per tick.
                client.field_1687.method_8406(class_2398.field_11202,
                        px, waterlineY + 0.1, pz,
                        sideX * s * 0.015, 0.01, sideZ * s * 0.015);
            }
        }
    }
}

/*
 * Draws shadow-pass geometry for each nearby ship and carriage, using the shadow model-view and
 * projection matrices read by reflection from Iris's ShadowRenderer, whose fields are looked up
 * once. render walks the client ship list: mesh ships go straight to ShipMeshBuilder with the
 * shadow matrices, while carriages and EXTRA drawers write into one shared buffer that is flushed
 * at the end under the shadow projection. Failures are kept in static flags: a reflection or
 * general failure turns the whole pass off for the session, while a carriage or drawer failure
 * turns off only the shared-buffer part.
 */
package com.daldelin.airships.client.ships;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.airships.carriage.CarriageGeometry;
import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.carriage.CarriageRenderer;
import com.daldelin.airships.client.magic.MagicVoyageClient;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_8251;
import net.minecraft.class_9799;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Тени кораблей и повозок в shadow-пассе Iris. Матрицы тени берутся
 * рефлексией из {@code ShadowRenderer.MODELVIEW}/{@code PROJECTION}.
 */
public final class ShipShadowPass {
    private ShipShadowPass() {}

    /**
     * Дополнительные отрисовщики теней, вызываемые в том же проходе; их вершины
     * пишутся в общий буфер повозок.
     */
    public static final List<ShadowDrawer> EXTRA = new CopyOnWriteArrayList<>();

    public interface ShadowDrawer {
        /** {@code ms} уже умножен на матрицу вида тени. */
        void draw(class_4587 ms, class_243 cam, float tickDelta, class_4597 buffers);
    }

    private static boolean resolved, failed;
    private static Field modelViewField, projectionField;
    private static final class_4587 STACK = new class_4587();
    /** Общий буфер вершин повозок, сбрасываемый с теневой проекцией. */
    private static class_4597.class_4598 carriageBuffers;

    private static boolean resolve() {
        // The lookup runs once; later calls report the stored outcome, and a missing Iris class or
        // field leaves failed set for good.
        if (resolved) return !failed;
        resolved = true;
        try {
            Class<?> sr = Class.forName("net.irisshaders.iris.shadows.ShadowRenderer");
            modelViewField = sr.getField("MODELVIEW");
            projectionField = sr.getField("PROJECTION");
        } catch (Throwable t) {
            failed = true;
            DaldelinAirshipsClient.LOGGER.warn("[Ships] тени кораблей недоступны: {}", t.toString());
        }
        return !failed;
    }

    /** Первый сбой теней повозок отключает их до конца сеанса; в лог пишется один раз. */
    private static boolean carriageFailed;

    private static void carriageFailure(Throwable t) {
        if (carriageFailed) return;
        carriageFailed = true;
        DaldelinAirshipsClient.LOGGER.error("[Ships] тени повозок отключены до конца сеанса", t);
    }

    /** Сбрасывает накопленные вершины повозок с единичным видом и теневой проекцией. */
    private static void flushCarriages(Matrix4f shadowProjection) {
        // The buffered vertices already carry the shadow view because ms was multiplied by it
        // before drawing, so the model-view is set to identity here and only the projection is
        // swapped in.
        Matrix4fStack shadowGl = RenderSystem.getModelViewStack();
        shadowGl.pushMatrix();
        shadowGl.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(shadowProjection, class_8251.field_43360);
        // The finally block restores projection and model-view in reverse order even if the draw
        // throws, so the main pass is not left with shadow matrices.
        try {
            carriageBuffers.method_22993();
        } finally {
            RenderSystem.restoreProjectionMatrix();
            shadowGl.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Рисует тени всех видимых кораблей и повозок. */
    public static void render() {
        if (failed || !resolve()) return;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null || client.field_1773 == null) return;

        try {
            Matrix4f shadowView = (Matrix4f) modelViewField.get(null);
            Matrix4f shadowProjection = (Matrix4f) projectionField.get(null);
            // The matrices may not be set yet; the frame is then skipped without marking failure.
            if (shadowView == null || shadowProjection == null) return;

            float tickDelta = client.method_60646().method_60637(false);
            class_243 cameraPos = client.field_1773.method_19418().method_19326();
            // Сигнатура текущего формата вершин Iris; -1 — неизвестна.
            int vertexSig = IrisVertexFormatWatch.signature();

            class_243 local;
            class_4587 ms = STACK;
            // Сброс стека на случай незакрытых push после прошлого сбоя.
            while (!ms.method_22911()) ms.method_22909();
            // Starts from a fresh identity so no transform from the previous frame leaks in.
            ms.method_34426();
            boolean carriages = false;
            // Allocated once with a 256*1024-byte block and reused every frame.
            if (carriageBuffers == null)
                carriageBuffers = class_4597.method_22991(new class_9799(256 * 1024));
            for (var ship : ShipPacketHandler.getShips().values()) {
                // Корабль без меша или с мешем под другой формат вершин пропускается; повозки рисуются отдельно.
                if (ship.carriage == null && (ship.solidVbo == null && ship.cutoutVbo == null
                        || ((vertexSig != -1) && (ship.meshVertexSignature != vertexSig)))) {
                    continue;
                }
                // Only ships with a carriage, or with a solid or cutout mesh built for the current
                // vertex format, reach here; a signature of -1 matches any mesh. A null pose or a
                // nonzero keep() also skips the ship.
                MagicVoyageClient.RenderPose pose = MagicVoyageClient.renderPose(ship, tickDelta);
                if (pose == null || pose.keep() != 0) continue;
                local = pose.position();
                // The view-distance option times 16, plus the rebuild radius for magic ships so
                // large ones are kept when their centre is out of range. Squared distances are
                // compared: an option of 12 gives 192, checked against 36864.
                double renderDist = client.field_1690.method_42503().method_41753() * 16.0
                        + (ship.isMagicShip ? ship.boundingRadiusForRebuild() : 0.0);
                if (local.method_1025(cameraPos) > renderDist * renderDist) continue;
                // Skips ships whose 16-block column is not loaded; coordinates are floored before
                // the shift, so x = -1.5 gives -2 >> 4 = -1.
                if (!client.field_1687.method_2935().method_12123(
                        class_3532.method_15357(local.field_1352) >> 4, class_3532.method_15357(local.field_1350) >> 4)) continue;

                if (ship.carriage != null) {
                    // After a carriage failure carriages are skipped, but mesh ships keep drawing.
                    if (carriageFailed) continue;
                    ms.method_22903();
                    try {
                        // The shadow view is baked into the carriage vertices because
                        // flushCarriages draws them with an identity model-view.
                        ms.method_34425(shadowView);
                        ms.method_22904(local.field_1352 - cameraPos.field_1352,
                                local.field_1351 - cameraPos.field_1351 + ship.getRockingY(tickDelta),
                                local.field_1350 - cameraPos.field_1350);
                        // Transform order is translate to the camera-relative position raised by
                        // the rocking Y, then negated yaw, then pitch, then roll.
                        ms.method_22907(class_7833.field_40716.rotationDegrees(-pose.yaw()));
                        float rockPitch = ship.getRockingPitch(tickDelta);
                        float rockRoll = ship.getRockingRoll(tickDelta);
                        ms.method_22907(class_7833.field_40714.rotationDegrees(rockPitch));
                        ms.method_22907(class_7833.field_40718.rotationDegrees(rockRoll));
                        // The carriage body pose gets zero offset and yaw with the current rock
                        // pitch and roll, since the transform above already holds position and
                        // yaw.
                        ship.carriage.renderBody = new CarriageGeometry.Pose(
                                new CarriageGeometry.Vec(0.0, 0.0, 0.0),
                                0.0, rockPitch, rockRoll);
                        CarriageRenderer.drawShadow(ms, carriageBuffers,
                                ship.carriage, tickDelta);
                        carriages = true;
                    } catch (Throwable t) {
                        carriageFailure(t);
                    } finally {
                        ms.method_22909();
                    }
                    // Carriages never go through the mesh path below.
                    continue;
                }
                ms.method_22903();
                // Mesh ships get the same transform but without the shadow view in ms;
                // renderShadowMesh receives the model matrix, shadow view and projection
                // separately.
                ms.method_22904(local.field_1352 - cameraPos.field_1352, local.field_1351 - cameraPos.field_1351 + ship.getRockingY(tickDelta), local.field_1350 - cameraPos.field_1350);
                ms.method_22907(class_7833.field_40716.rotationDegrees(-pose.yaw()));
                ms.method_22907(class_7833.field_40714.rotationDegrees(ship.getRockingPitch(tickDelta)));
                ms.method_22907(class_7833.field_40718.rotationDegrees(ship.getRockingRoll(tickDelta)));
                // Shifts by half a block on X and Z before the mesh is drawn.
                ms.method_22904(-0.5, 0.0, -0.5);
                try {
                    ShipMeshBuilder.renderShadowMesh(ship, ms.method_23760().method_23761(), shadowView, shadowProjection);
                } finally {
                    ms.method_22909();
                }
            }
            for (ShadowDrawer shadow : carriageFailed ? List.<ShadowDrawer>of() : EXTRA) {
                ms.method_22903();
                try {
                    ms.method_34425(shadowView);
                    // Drawers get ms already multiplied by the shadow view and write into the
                    // shared carriage buffer, so a successful call sets carriages and the flush
                    // runs.
                    shadow.draw(ms, cameraPos, tickDelta, carriageBuffers);
                    carriages = true;
                } catch (Throwable t) {
                    carriageFailure(t);
                } finally {
                    ms.method_22909();
                }
            }
            // Flushed only if something was queued and no carriage failure happened; a flush
            // failure turns carriage shadows off the same way a draw failure does.
            if (carriages && !carriageFailed) {
                try {
                    flushCarriages(shadowProjection);
                } catch (Throwable t) {
                    carriageFailure(t);
                }
            }
        } catch (Throwable t) {
            // Any other error, including a failed reflective read, turns off all ship shadows for
            // the rest of the session.
            failed = true;
            DaldelinAirshipsClient.LOGGER.error("[Ships] тени кораблей отключены до конца сеанса", t);
        }
    }
}

/*
 * Draws, each frame, an outline around whatever ship part the player is aiming at, plus a timed
 * pulsing outline on the helm of one ship. render raycasts once, caches the hit in lastResult,
 * then drawBlockOutline picks a color from the hit's kind and sends it down one of four drawing
 * paths: helm model silhouette, furniture outline, carriage part box, or block shape. Every path
 * applies the same ship transform and pushes and pops the matrix stack around its own lines.
 * triggerFlash only stores a ship id and an end time; the flash is drawn later by render. The
 * silhouette helpers share static scratch buffers.
 */
package com.daldelin.airships.client.ships;

import com.daldelin.airships.carriage.CarriageGeometry;
import com.daldelin.airships.carriage.CarriageLayout;
import com.daldelin.airships.carriage.CarriageProfile;
import com.daldelin.airships.client.carriage.CarriageVisual;
import com.daldelin.airships.client.compat.FurnitureCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.class_1087;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_3726;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class ShipBlockOutlineRenderer {

    /**
     * Client instance fetched once at class load and reused by every path for world, camera and
     * buffers.
     */
    private static final class_310 client = class_310.method_1551();
    /**
     * Ints per vertex in a quad's packed vertex data; processModelQuads reads x, y, z from the
     * first three ints of each stride.
     */
    private static final int VERTEX_STRIDE = 8;

    /**
     * Wall-clock millisecond end of the flash; 0 means no flash has run yet.
     */
    private static long flashEndTime = 0;
    private static String flashShipId = null;
    private static ShipBlockRaycast.Result lastResult = null;

    public static void triggerFlash(String shipId) {
        // The flash lasts 1000 ms from the latest call; calling again restarts the window and can
        // move it to another ship.
        flashEndTime = System.currentTimeMillis() + 1000;
        flashShipId = shipId;
    }

    public static boolean isFlashing() {
        // Based on the system clock, not game ticks, so the flash still ends on time when the game
        // is paused.
        return System.currentTimeMillis() < flashEndTime;
    }

    /** Last block raycast target; null when not looking at a ship block. */
    public static ShipBlockRaycast.Result getLastResult() {
        // Set by render after its early returns have passed.
        return lastResult;
    }

    public static void render(class_4587 matrices, float tickDelta) {
        // No player or world yet, so there is nothing to raycast against.
        if (client.field_1724 == null || client.field_1687 == null) return;

        // While the player steers a ship, nothing is outlined and the raycast is skipped, so no
        // flash is drawn either.
        if (ShipPacketHandler.getControlledShipId() != null) return;

        ShipBlockRaycast.Result result = ShipBlockRaycast.raycast(client, tickDelta);
        lastResult = result;

        // With no hit, render still continues while a flash is active so the helm pulse can be
        // drawn.
        if (result == null && !isFlashing()) return;

        // Each path translates by shipPos minus this position, so the camera sits at the origin of
        // the drawing frame.
        class_243 cameraPos = client.field_1773.method_19418().method_19326();

        if (result != null) {
            drawBlockOutline(matrices, result, cameraPos, tickDelta);
        }

        if (isFlashing() && flashShipId != null) {
            drawHelmFlash(matrices, cameraPos, tickDelta);
        }
    }

    /**
     * Picks a color by hit kind, checking in this order: control point (gold), furniture,
     * container, interactable (green), anything else (dim red). A flash on the same ship overrides
     * the color, then the hit kind picks how the shape is drawn.
     */
    private static void drawBlockOutline(class_4587 matrices, ShipBlockRaycast.Result result, class_243 cameraPos, float tickDelta) {

        float r, g, b, a;
        // A control point is tested before furniture, so the helm keeps its gold even if it would
        // also match a later kind.
        if (result.isControlPoint) {
            r = 0.9f; g = 0.8f; b = 0.2f; a = 0.8f;
        } else if (result.isFurniture()) {
            // Furniture shows green; furniture that is also a container
            // shows red when its chests are locked to this player.
            boolean canAccess = true;
            if (result.isFurnitureContainer()) {
                canAccess = canAccessChest(result.ship);
            }
            if (canAccess) {
                r = 0.15f; g = 0.55f; b = 0.15f; a = 0.7f;
            } else {
                r = 0.8f;  g = 0.2f;  b = 0.2f;  a = 0.7f;
            }
        } else if (result.isContainer()) {
            boolean canAccess = canAccessChest(result.ship);
            if (canAccess) {
                r = 0.15f; g = 0.55f; b = 0.15f; a = 0.7f;
            } else {
                r = 0.8f;  g = 0.2f;  b = 0.2f;  a = 0.7f;
            }
        } else if (result.isInteractable()) {
            r = 0.15f; g = 0.55f; b = 0.15f; a = 0.7f;
        } else {
            r = 0.7f;  g = 0.15f; b = 0.15f; a = 0.6f;
        }

        if (isFlashing() && flashShipId != null && flashShipId.equals(result.shipId)) {
            // Pulsing red: the sine swings between -1 and 1, so red runs from 0.4 to 1.0, with a
            // period of 2π/0.01 ≈ 628 ms.
            float flashIntensity = (float)(0.7 + 0.3 * Math.sin(System.currentTimeMillis() * 0.01));
            r = flashIntensity; g = 0.05f; b = 0.05f; a = 0.9f;
        }

        // The helm is outlined from its model's silhouette, not from a block shape.
        if (result.isControlPoint) {
            drawHelmModelOutline(matrices, cameraPos, result.ship, tickDelta, r, g, b, a);
            return;
        }

        // Furniture: let the furniture compat layer trace its own outline.
        if (result.isFurniture()) {
            drawFurnitureOutline(matrices, result, cameraPos, tickDelta, r, g, b, a);
            return;
        }

        // Carriage parts are not aligned with the block grid, so outline the
        // picked part's own box instead of a block shape. Only controllable
        // parts are outlined: with interact roles, the driver, seats and cargo;
        // without, doors and the seat cushions / benches.
        if (result.carriagePart != null) {
            CarriageLayout.Part part = result.carriagePart;
            String name = part.name();
            ShipPacketHandler.ActiveShipClient ship = result.ship;
            CarriageVisual cv = ship.carriage;
            CarriageProfile.Interact io = cv.profile().interact;
            // Without interact roles the test falls back to part names: a part counts if its door
            // value is nonzero or its name matches the driver cushion or contains a passenger
            // cushion or bench.
            boolean controllable = io != null
                    ? name.equals(io.driver()) || io.seats().containsKey(name) || io.cargo().contains(name)
                    : part.door() != 0
                    || name.equals("driver_seat_cushion") || name.contains("passenger_cushion")
                    || name.contains("passenger_bench");
            if (!controllable) return;
            // The loop below assumes eight corners where indexes i and i|bit differ along exactly
            // one edge; for example, corner 0 joins to 1, 2 and 4, and corner 3 joins only to 7,
            // giving 12 edges.
            List<CarriageGeometry.Vec> c =
                    cv.profile().layout.outlineCorners(result.carriagePart,
                            cv.renderedLeft, cv.renderedRight);
            matrices.method_22903();
            // try/finally makes sure the matrix push is popped even if a lookup or a draw call
            // throws.
            try {
                applyShipTransforms(matrices, ship, ship.getInterpolatedPosition(tickDelta),
                        ship.getInterpolatedYaw(tickDelta), cameraPos, tickDelta);
                class_4597.class_4598 immediate =
                        client.method_22940().method_23000();
                class_4588 lines = immediate.getBuffer(class_1921.method_23594());
                class_4587.class_4665 entry = matrices.method_23760();
                for (int i = 0; i < 8; i++) {
                    for (int bit : new int[] { 1, 2, 4 }) {
                        if ((i & bit) != 0) continue; // each edge once
                        CarriageGeometry.Vec p1 = c.get(i);
                        CarriageGeometry.Vec p2 = c.get(i | bit);
                        // Greenish so it can't be mistaken for the block-hit red.
                        CarriageGeometry.Vec d = p2.subtract(p1);
                        double len = Math.sqrt(d.lengthSquared());
                        if (len < 1e-7) continue; // degenerate edge
                        float nx = (float) (d.x() / len), ny = (float) (d.y() / len),
                                nz = (float) (d.z() / len);
                        // Both vertices of a segment carry the edge direction as their normal,
                        // which the lines layer uses to orient the line.
                        lines.method_22918(entry.method_23761(), (float) p1.x(), (float) p1.y(), (float) p1.z())
                                .method_22915(0.25f, 0.55f, 0.35f, 0.65f).method_60831(entry, nx, ny, nz);
                        lines.method_22918(entry.method_23761(), (float) p2.x(), (float) p2.y(), (float) p2.z())
                                .method_22915(0.25f, 0.55f, 0.35f, 0.65f).method_60831(entry, nx, ny, nz);
                    }
                }
                // Draws the batched line vertices now, so they appear in this frame.
                immediate.method_22994(class_1921.method_23594());
            } finally {
                matrices.method_22909();
            }
            return;
        }

        // A hit that has no block and did not match any earlier path draws nothing.
        if (result.block == null) return;

        class_265 shape;
        if (result.blockState != null) {
            // The shape is taken at the origin with an empty context, and placement comes from the
            // matrix stack. An empty shape falls back to a full block so the hit still shows a
            // box.
            shape = result.blockState.method_26172(client.field_1687, class_2338.field_10980, class_3726.method_16194());
            if (shape.method_1110()) {
                shape = class_2246.field_10340.method_9564().method_26172(client.field_1687, class_2338.field_10980, class_3726.method_16194());
            }
        } else {
            shape = class_2246.field_10340.method_9564().method_26172(client.field_1687, class_2338.field_10980, class_3726.method_16194());
        }

        class_243 shipPos = result.ship.getInterpolatedPosition(tickDelta);
        double shipYaw = result.ship.getInterpolatedYaw(tickDelta);

        // Position relative to the control point. For example, relativeX 5 with controlOffset.x 2
        // gives 3, and the later -0.5 shift puts the box's corner at 2.5.
        double localX = result.block.relativeX - result.ship.controlOffset.field_1352;
        double localY = result.block.relativeY - result.ship.controlOffset.field_1351;
        double localZ = result.block.relativeZ - result.ship.controlOffset.field_1350;

        matrices.method_22903();
        applyShipTransforms(matrices, result.ship, shipPos, shipYaw, cameraPos, tickDelta);

        // Ship local coords put block integers at block corners (0,0,0 = corner
        // of first block). Shift by -0.5 on x/z, then offset by block position.
        matrices.method_22904(-0.5, 0, -0.5);
        matrices.method_22904(localX, localY, localZ);

        class_4597.class_4598 immediate = client.method_22940().method_23000();
        class_4588 lineConsumer = immediate.getBuffer(class_1921.method_23594());

        drawShapeOutline(matrices, lineConsumer, shape, r, g, b, a);

        // Flushes the lines before the pop; unlike the carriage path, this one has no try/finally.
        immediate.method_22994(class_1921.method_23594());
        matrices.method_22909();
    }

    /**
     * Outline for a furniture hit, drawn by the furniture compat layer through
     * a provider that forces the outline color.
     */
    private static void drawFurnitureOutline(class_4587 matrices, ShipBlockRaycast.Result result,
                                             class_243 cameraPos, float tickDelta,
                                             float r, float g, float b, float a) {
        // Without the compat layer, furniture hits get no outline.
        if (!FurnitureCompat.available()) return;
        ShipPacketHandler.ActiveShipClient ship = result.ship;
        class_243 shipPos = ship.getInterpolatedPosition(tickDelta);
        double shipYaw = ship.getInterpolatedYaw(tickDelta);

        matrices.method_22903();
        applyShipTransforms(matrices, ship, shipPos, shipYaw, cameraPos, tickDelta);
        matrices.method_22904(-0.5, 0, -0.5);
        // Shifts back by the control offset to the ship's own block origin; the compat layer then
        // places the outline using furniturePos and furnitureSubKey.
        matrices.method_22904(-ship.controlOffset.field_1352, -ship.controlOffset.field_1351, -ship.controlOffset.field_1350);

        class_4597.class_4598 immediate = client.method_22940().method_23000();
        TintedProvider tinted = new TintedProvider(immediate, r, g, b, a);
        FurnitureCompat.renderOutline(result.shipId, matrices, tinted, result.furniturePos, result.furnitureSubKey);
        // Only flush when the compat layer actually requested a buffer.
        if (tinted.used) {
            // Draws every pending batch, because which layers the compat layer asked for is not
            // known here.
            immediate.method_22993();
        }

        matrices.method_22909();
    }

    /** Wraps every requested buffer so all vertices get a fixed color. */
    private static final class TintedProvider implements class_4597 {
        /**
         * Real provider; each buffer it returns is wrapped, never handed out directly.
         */
        private final class_4597 delegate;
        private final float r, g, b, a;
        /**
         * Set on the first getBuffer call, so drawFurnitureOutline can tell whether any vertices
         * were queued.
         */
        private boolean used = false;

        TintedProvider(class_4597 delegate, float r, float g, float b, float a) {
            this.delegate = delegate;
            this.r = r; this.g = g; this.b = b; this.a = a;
        }

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            used = true;
            // A new wrapper is made per request, each carrying the same fixed color.
            return new TintedConsumer(delegate.getBuffer(layer), r, g, b, a);
        }
    }

    /** Passes vertices through, replacing any color with the fixed one. */
    private static final class TintedConsumer implements class_4588 {
        private final class_4588 delegate;
        private final int r, g, b, a;

        TintedConsumer(class_4588 delegate, float r, float g, float b, float a) {
            this.delegate = delegate;
            // The color is converted to 0–255 once here, so each vertex only forwards four ints.
            this.r = to255(r); this.g = to255(g); this.b = to255(b); this.a = to255(a);
        }

        private static int to255(float v) {
            // For example, 0.7 × 255 = 178.5 rounds to 179; 1.2 gives 306 and is clamped to 255;
            // negative values clamp to 0.
            int i = Math.round(v * 255.0f);
            return i < 0 ? 0 : i > 255 ? 255 : i;
        }

        /**
         * Position, texture, overlay, light and normal calls are forwarded unchanged; only the
         * color call is altered.
         */
        @Override
        public class_4588 method_22912(float x, float y, float z) {
            delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            // Ignores the incoming color and forwards the fixed one.
            delegate.method_1336(r, g, b, a);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            delegate.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            delegate.method_22914(x, y, z);
            return this;
        }
    }

    /**
     * Outlines the helm at the ship-transform origin with no controlOffset shift: the block path's
     * subtraction of controlOffset shows that origin is the control point. It then raises the
     * model 0.75 and scales it by 0.8.
     */
    private static void drawHelmModelOutline(class_4587 matrices, class_243 cameraPos,
                                             ShipPacketHandler.ActiveShipClient ship, float tickDelta,
                                             float r, float g, float b, float a) {
        class_243 shipPos = ship.getInterpolatedPosition(tickDelta);
        double shipYaw = ship.getInterpolatedYaw(tickDelta);

        matrices.method_22903();
        applyShipTransforms(matrices, ship, shipPos, shipYaw, cameraPos, tickDelta);
        matrices.method_22904(-0.5, 0, -0.5);
        matrices.method_22904(0, 0.75, 0);
        matrices.method_22905(0.8f, 0.8f, 0.8f);

        class_1087 baseModel = SteeringWheelRenderer.getHelmBaseModel();
        class_1087 wheelModel = SteeringWheelRenderer.getHelmWheelModel();

        class_4597.class_4598 immediate = client.method_22940().method_23000();
        class_4588 lineConsumer = immediate.getBuffer(class_1921.method_23594());

        // Uses a full block when neither helm model is available.
        if (baseModel == null && wheelModel == null) {
            // No helm models loaded: fall back to a full-block outline.
            class_265 shape = class_2246.field_10340.method_9564().method_26172(client.field_1687, class_2338.field_10980, class_3726.method_16194());
            drawShapeOutline(matrices, lineConsumer, shape, r, g, b, a);
        } else {
            Matrix4f wheelXform = null;
            // Rotates the wheel about its hub by the interpolated steering angle: for example,
            // prev 10°, current 20° and tickDelta 0.5 give 15°.
            if (wheelModel != null) {
                // Rotate the wheel about its hub by the interpolated steering angle.
                wheelXform = new Matrix4f().translate(0.575f, 0.5397f, 0.4375f)
                        .rotateZ((float) Math.toRadians(ship.prevSteeringAngle
                                + (ship.steeringAngle - ship.prevSteeringAngle) * tickDelta))
                        .translate(-0.575f, -0.5397f, -0.4375f);
            }
            // The base and the wheel share one edge map, so edges where they meet are counted
            // together.
            drawCombinedSilhouette(matrices, lineConsumer, baseModel, wheelModel, wheelXform, r, g, b, a);
        }

        immediate.method_22994(class_1921.method_23594());
        matrices.method_22909();
    }

    private static void drawHelmFlash(class_4587 matrices, class_243 cameraPos, float tickDelta) {
        // Looked up again each frame; if the ship is gone or has no control point, the flash draws
        // nothing until it expires.
        ShipPacketHandler.ActiveShipClient ship = ShipPacketHandler.getShips().get(flashShipId);
        if (ship == null || ship.controlPoint == null) return;
        // Red runs from 0.2 to 1.0 with a period of 2π/0.015 ≈ 419 ms; green and blue stay low and
        // alpha stays at 0.9.
        float pulse = (float) (0.6 + 0.4 * Math.sin(System.currentTimeMillis() * 0.015));
        drawHelmModelOutline(matrices, cameraPos, ship, tickDelta, pulse, 0.1f, 0.1f, 0.9f);
    }

        /**
         * Scratch objects reused on each call instead of allocated per frame;
         * drawCombinedSilhouette clears the map first, so its calls must not overlap.
         */
        private static final HashMap<Long, SilhouetteEdge> SCRATCH_EDGE_MAP = new HashMap<>(256);
        private static final Matrix4f SCRATCH_INV_MODEL = new Matrix4f();
        private static final Vector4f SCRATCH_CAM_LOCAL = new Vector4f();

    /**
     * Draws only the edges that lie on the outline seen from the camera: each quad is marked
     * front- or back-facing, and each edge counts its faces of each kind.
     */
    private static void drawCombinedSilhouette(class_4587 matrices, class_4588 consumer,
                                                class_1087 baseModel, class_1087 wheelModel,
                                                Matrix4f wheelTransform, float r, float g, float b, float a) {
        // Camera position in model-local space, for front/back facing tests.
        Matrix4f invModel = SCRATCH_INV_MODEL.set(matrices.method_23760().method_23761()).invert();
        Vector4f camLocal = SCRATCH_CAM_LOCAL.set(0, 0, 0, 1);
        invModel.transform(camLocal);
        float camX = camLocal.x(), camY = camLocal.y(), camZ = camLocal.z();

        // Random source passed to the model's quad lookup.
        class_5819 random = class_5819.method_43047();

        HashMap<Long, SilhouetteEdge> edgeMap = SCRATCH_EDGE_MAP;
        edgeMap.clear();

        if (baseModel != null) {
            processModelQuads(baseModel, null, camX, camY, camZ, random, edgeMap);
        }
        if (wheelModel != null) {
            processModelQuads(wheelModel, wheelTransform, camX, camY, camZ, random, edgeMap);
        }

        class_4587.class_4665 entry = matrices.method_23760();
        Matrix4f posMatrix = entry.method_23761();

        // Only edges that pass the silhouette test are emitted, each as a two-vertex line with its
        // direction as the normal.
        for (SilhouetteEdge edge : edgeMap.values()) {
            if (!edge.isSilhouette()) continue;

            float enx = edge.x2 - edge.x1, eny = edge.y2 - edge.y1, enz = edge.z2 - edge.z1;
            float elen = (float) Math.sqrt(enx * enx + eny * eny + enz * enz);
            if (elen < 0.0001f) continue;
            enx /= elen; eny /= elen; enz /= elen;

            consumer.method_22918(posMatrix, edge.x1, edge.y1, edge.z1)
                    .method_22915(r, g, b, a)
                    .method_60831(entry, enx, eny, enz);
            consumer.method_22918(posMatrix, edge.x2, edge.y2, edge.z2)
                    .method_22915(r, g, b, a)
                    .method_60831(entry, enx, eny, enz);
        }
    }

    /**
     * Adds each of the model's quads to the edge map, with one facing vote per edge. Quads are
     * gathered from the unculled list and from each direction's list.
     */
    private static void processModelQuads(class_1087 model, Matrix4f transform,
                                           float camX, float camY, float camZ,
                                           class_5819 random,
                                           HashMap<Long, SilhouetteEdge> edgeMap) {
        List<class_777> allQuads = new ArrayList<>();
        allQuads.addAll(model.method_4707(null, null, random));
        for (class_2350 dir : class_2350.values()) {
            allQuads.addAll(model.method_4707(null, dir, random));
        }

        for (class_777 quad : allQuads) {
            int[] data = quad.method_3357();
            float[] xs = new float[4], ys = new float[4], zs = new float[4];

            for (int v = 0; v < 4; v++) {
                float x = Float.intBitsToFloat(data[v * VERTEX_STRIDE]);
                float y = Float.intBitsToFloat(data[v * VERTEX_STRIDE + 1]);
                float z = Float.intBitsToFloat(data[v * VERTEX_STRIDE + 2]);

                if (transform != null) {
                    // The wheel transform is applied before the facing test, so the rotated wheel
                    // is tested in its drawn position.
                    Vector4f tv = transform.transform(new Vector4f(x, y, z, 1.0f));
                    x = tv.x(); y = tv.y(); z = tv.z();
                }

                xs[v] = x; ys[v] = y; zs[v] = z;
            }

            float e1x = xs[1] - xs[0], e1y = ys[1] - ys[0], e1z = zs[1] - zs[0];
            float e2x = xs[2] - xs[0], e2y = ys[2] - ys[0], e2z = zs[2] - zs[0];
            // Face normal as the cross product of edges 0→1 and 0→2; for a near-zero-area quad it
            // is left unnormalized.
            float fnx = e1y * e2z - e1z * e2y;
            float fny = e1z * e2x - e1x * e2z;
            float fnz = e1x * e2y - e1y * e2x;
            float fnLen = (float) Math.sqrt(fnx * fnx + fny * fny + fnz * fnz);
            if (fnLen > 0.0001f) { fnx /= fnLen; fny /= fnLen; fnz /= fnLen; }

            float cx = (xs[0] + xs[1] + xs[2] + xs[3]) * 0.25f;
            float cy = (ys[0] + ys[1] + ys[2] + ys[3]) * 0.25f;
            float cz = (zs[0] + zs[1] + zs[2] + zs[3]) * 0.25f;
            // Sign of the normal dotted with the vector from the quad's centre to the camera. A
            // positive value means the camera is on the front side; zero counts as back-facing.
            float dot = fnx * (camX - cx) + fny * (camY - cy) + fnz * (camZ - cz);
            boolean frontFacing = dot > 0;

            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                // The key ignores edge direction, so two quads that share an edge in opposite
                // winding update the same entry.
                long key = edgeKey(xs[i], ys[i], zs[i], xs[j], ys[j], zs[j]);
                SilhouetteEdge edge = edgeMap.get(key);
                if (edge == null) {
                    edge = new SilhouetteEdge(xs[i], ys[i], zs[i], xs[j], ys[j], zs[j]);
                    edgeMap.put(key, edge);
                }
                edge.addFace(frontFacing);
            }
        }
    }

    /**
     * Packs both endpoints into one long, smaller code first, so (a,b) and (b,a) give the same
     * key.
     */
    private static long edgeKey(float x1, float y1, float z1, float x2, float y2, float z2) {
        long p1 = encodePos(x1, y1, z1);
        long p2 = encodePos(x2, y2, z2);
        return (Math.min(p1, p2) << 32) | (Math.max(p1, p2) & 0xFFFFFFFFL);
    }

    private static long encodePos(float x, float y, float z) {
        // Rounds to hundredths, adds 2048 and keeps 12 bits. For example, 0.5 → 50 + 2048 = 2098
        // and -0.3 → 2018; values from -20.48 to 20.47 fit, and others wrap modulo 4096.
        long ix = Math.round(x * 100) + 2048 & 0xFFF;
        long iy = Math.round(y * 100) + 2048 & 0xFFF;
        long iz = Math.round(z * 100) + 2048 & 0xFFF;
        return (ix << 24) | (iy << 12) | iz;
    }

    /**
     * Keeps the endpoints of the first quad that recorded the edge, plus counts of front and back
     * faces.
     */
    private static class SilhouetteEdge {
        final float x1, y1, z1, x2, y2, z2;
        private int frontCount = 0;
        private int backCount = 0;

        SilhouetteEdge(float x1, float y1, float z1, float x2, float y2, float z2) {
            this.x1 = x1; this.y1 = y1; this.z1 = z1;
            this.x2 = x2; this.y2 = y2; this.z2 = z2;
        }

        void addFace(boolean frontFacing) {
            if (frontFacing) frontCount++; else backCount++;
        }

        // Silhouette: shared by a front- and a back-facing quad, or the open
        // edge of a single front-facing quad.
        boolean isSilhouette() {
            if (frontCount > 0 && backCount > 0) return true;
            // This branch means exactly one face, which was front-facing. For example, front 1 and
            // back 1 pass; front 2 and back 0 (an inner edge) and front 0 and back 1 fail.
            if (frontCount > 0 && backCount == 0 && (frontCount + backCount) == 1) return true;
            return false;
        }
    }

    /**
     * Order matters: camera-relative translation plus vertical bob, then negated yaw, then pitch,
     * then roll, so the rocking turns about the ship's yawed axes.
     */
    private static void applyShipTransforms(class_4587 matrices, ShipPacketHandler.ActiveShipClient ship, class_243 shipPos, double shipYaw, class_243 cameraPos, float tickDelta) {
        double yBob = ship.getRockingY(tickDelta);
        matrices.method_22904(shipPos.field_1352 - cameraPos.field_1352, shipPos.field_1351 - cameraPos.field_1351 + yBob, shipPos.field_1350 - cameraPos.field_1350);
        matrices.method_22907(class_7833.field_40716.rotationDegrees((float) -shipYaw));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(ship.getRockingPitch(tickDelta)));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(ship.getRockingRoll(tickDelta)));
    }

    private static void drawShapeOutline(class_4587 matrices, class_4588 consumer, class_265 shape, float red, float green, float blue, float alpha) {
        class_4587.class_4665 entry = matrices.method_23760();
        Matrix4f posMatrix = entry.method_23761();

        shape.method_1104((x1, y1, z1, x2, y2, z2) -> {
            float nx = (float) (x2 - x1), ny = (float) (y2 - y1), nz = (float) (z2 - z1);
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Zero-length edges are skipped because they have no direction for the normal.
            if (len < 0.0001f) return;
            nx /= len; ny /= len; nz /= len;

            consumer.method_22918(posMatrix, (float) x1, (float) y1, (float) z1)
                    .method_22915(red, green, blue, alpha)
                    .method_60831(entry, nx, ny, nz);
            consumer.method_22918(posMatrix, (float) x2, (float) y2, (float) z2)
                    .method_22915(red, green, blue, alpha)
                    .method_60831(entry, nx, ny, nz);
        });
    }

    private static boolean canAccessChest(ShipPacketHandler.ActiveShipClient ship) {
        // Unlocked chests are open to anyone; locked ones depend on the playerHasAccess flag.
        if (!ship.chestsLocked) return true;
        return ship.playerHasAccess;
    }
}

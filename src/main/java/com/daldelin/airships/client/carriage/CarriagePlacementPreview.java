/*
 * Predicts where held furniture would land on a carriage and draws that preview in the ship's
 * moving frame. predict raycasts the ship, asks FurnitureCompat for a preview and its boxes, and
 * shifts them along one axis so their union sits flush against the hit face. It then marks the
 * placement blocked for several reasons: no access, lost contact, a large shift, a compat veto,
 * overlap with the carriage's collision boxes, or overlap with world collision shapes in the posed
 * ship frame. render repeats the prediction every call and transforms into the same frame before
 * delegating the drawing.
 */
package com.daldelin.airships.client.carriage;

import com.daldelin.airships.carriage.CarriageGeometry;
import com.daldelin.airships.carriage.CarriageState;
import com.daldelin.airships.client.compat.FurnitureCompat;
import com.daldelin.airships.client.ships.ShipBlockRaycast;
import com.daldelin.airships.client.ships.ShipPacketHandler;

import java.util.List;

import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;

/** Predicts and draws furniture placement previews on a carriage. */
public final class CarriagePlacementPreview {
    private CarriagePlacementPreview() {}

    /** Ship-relative block target and face code from a raycast hit. */
    public record Target(int x, int y, int z, int face, class_243 hit) {}

    public record Prediction(ShipBlockRaycast.Result hit, Object furniture, class_243 shift,
        class_238[] boxes, boolean blocked) {}

    /** Nudges the hit 0.0001 along the face normal before flooring it to a block. */
    public static Target target(ShipBlockRaycast.Result hit) {
        class_243 p = hit.hitRelative;
        if (p == null) return null;
        // A missing face is treated as field_11036, which falls to the default face id 0.
        class_2350 face = hit.hitFace == null ? class_2350.field_11036 : hit.hitFace;
        int faceId = switch (face) {
            case field_11033 -> 1;
            case field_11043 -> 2;
            case field_11035 -> 3;
            case field_11039 -> 4;
            case field_11034 -> 5;
            default -> 0;
        };
        // The nudge moves the point off the face plane before flooring. For example, a hit at y =
        // 3.0 on a face whose Y step is -1 floors 2.9999 to block 2 rather than 3.
        return new Target(class_3532.method_15357(p.field_1352 + face.method_10148() * 0.0001),
            class_3532.method_15357(p.field_1351 + face.method_10164() * 0.0001),
            class_3532.method_15357(p.field_1350 + face.method_10165() * 0.0001), faceId, p);
    }

    public static Prediction predict(class_310 client, float tickDelta) {
        if (client.field_1724 == null || client.field_1687 == null || !FurnitureCompat.heldPlacementAllowed()) return null;
        ShipBlockRaycast.Result hit = ShipBlockRaycast.raycastFresh(client, tickDelta);
        if (hit == null || hit.ship.carriage == null) return null;
        Target base = target(hit);
        if (base == null) return null;
        Object furniture = FurnitureCompat.createPlacementPreview(base.x, base.y, base.z, base.face,
            base.hit.field_1352, base.hit.field_1351, base.hit.field_1350);
        if (furniture == null) return null;
        class_238[] raw = FurnitureCompat.placementPreviewBoxes(furniture);
        if (raw.length == 0) return null;
        class_238 bounds = raw[0];
        // Union of all preview boxes, used to align the whole piece at once.
        for (int i = 1; i < raw.length; i++) bounds = bounds.method_991(raw[i]);
        // Moves one axis only, so that the bounds edge facing the hit lands on the hit coordinate
        // with a 0.001 gap. For example, face 0 with hit y 2.0 and bounds minY 0.0 gives a Y shift
        // of 2.001.
        class_243 shift = switch (base.face) {
            case 0 -> new class_243(0, base.hit.field_1351 - bounds.field_1322 + 0.001, 0);
            case 1 -> new class_243(0, base.hit.field_1351 - bounds.field_1325 - 0.001, 0);
            case 2 -> new class_243(0, 0, base.hit.field_1350 - bounds.field_1324 - 0.001);
            case 3 -> new class_243(0, 0, base.hit.field_1350 - bounds.field_1321 + 0.001);
            case 4 -> new class_243(base.hit.field_1352 - bounds.field_1320 - 0.001, 0, 0);
            default -> new class_243(base.hit.field_1352 - bounds.field_1323 + 0.001, 0, 0);
        };

        // The shifted boxes must still touch the hit point for the placement to count.
        boolean contact = false;
        class_238[] placed = new class_238[raw.length];
        for (int i = 0; i < raw.length; i++) {
            placed[i] = raw[i].method_997(shift);
            // Each box is grown by 0.16 on every side before the containment test, so near misses
            // still count as contact.
            if (placed[i].method_1014(0.16).method_1006(base.hit)) contact = true;
        }

        boolean blocked = !hit.ship.playerHasAccess
            || !contact
            || shift.method_1027() > 4.0
            || FurnitureCompat.placementPreviewBlocked(hit.shipId, furniture, shift);
        // The carriage's collision boxes depend on its current left and right angle fractions.
        CarriageState state = hit.ship.carriage.state;
        List<CarriageGeometry.Box> modelClearance = hit.ship.carriage.profile().layout.collisionBoxes(
            state.leftAngleFraction(), state.rightAngleFraction());
        class_243 carrier = hit.ship.getInterpolatedPosition(tickDelta)
            .method_1031(0.0, hit.ship.getRockingY(tickDelta), 0.0);
        CarriageGeometry.Pose pose = new CarriageGeometry.Pose(CarriageClient.vec(carrier),
            hit.ship.getInterpolatedYaw(tickDelta), hit.ship.getRockingPitch(tickDelta),
            hit.ship.getRockingRoll(tickDelta));
        for (class_238 b : placed) {
            // X and Z are offset by -0.5, matching the -0.5 that render applies before drawing.
            CarriageGeometry.Box local = new CarriageGeometry.Box(
                b.field_1323 - 0.5, b.field_1322, b.field_1321 - 0.5, b.field_1320 - 0.5, b.field_1325, b.field_1324 - 0.5);
            for (CarriageGeometry.Box wall : modelClearance) if (wall.overlaps(local)) blocked = true;
            // The world-space enclosing box only gathers candidate shapes; each wall is then
            // tested precisely against the local box through the pose.
            CarriageGeometry.Box world = pose.enclosing(local);
            class_238 worldBox = new class_238(world.minX(), world.minY(), world.minZ(),
                world.maxX(), world.maxY(), world.maxZ());
            for (class_265 shape : client.field_1687.method_20812(client.field_1724, worldBox)) {
                for (class_238 wall : shape.method_1090()) {
                    if (pose.overlaps(local, new CarriageGeometry.Box(
                            wall.field_1323, wall.field_1322, wall.field_1321, wall.field_1320, wall.field_1325, wall.field_1324)))
                        blocked = true;
                }
            }
        }
        return new Prediction(hit, furniture, shift, placed, blocked);
    }

    /** Renders the prediction in the ship's interpolated, rocking frame. */
    public static boolean render(class_4587 matrices, class_4597 vcp,
        float tickDelta) {
        class_310 client = class_310.method_1551();
        Prediction prediction = predict(client, tickDelta);
        // False when nothing can be placed; otherwise the compat renderer's result is returned.
        if (prediction == null) return false;
        ShipPacketHandler.ActiveShipClient ship = prediction.hit.ship;
        class_243 origin = ship.getInterpolatedPosition(tickDelta);
        class_243 camera = client.field_1773.method_19418().method_19326();
        matrices.method_22903();
        try {
            // The translation is camera-relative and includes the rocking Y offset, with rotations
            // applied in yaw, pitch, roll order, the same frame predict uses for its pose.
            matrices.method_22904(origin.field_1352 - camera.field_1352,
                origin.field_1351 - camera.field_1351 + ship.getRockingY(tickDelta), origin.field_1350 - camera.field_1350);
            matrices.method_22907(class_7833.field_40716.rotationDegrees((float)-ship.getInterpolatedYaw(tickDelta)));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(ship.getRockingPitch(tickDelta)));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(ship.getRockingRoll(tickDelta)));
            matrices.method_22904(prediction.shift.field_1352 - 0.5, prediction.shift.field_1351, prediction.shift.field_1350 - 0.5);
            return FurnitureCompat.renderPlacementPreview(prediction.furniture, matrices, vcp, prediction.blocked);
        } finally {
            // Popping in finally keeps the matrix stack balanced even if the compat renderer
            // throws.
            matrices.method_22909();
        }
    }
}

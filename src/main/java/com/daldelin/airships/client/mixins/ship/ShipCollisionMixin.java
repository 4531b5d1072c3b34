package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.ships.ShipCollisionManager;
import com.daldelin.airships.client.ships.ShipCollisionWorldGuard;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRockingPose;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public class ShipCollisionMixin {

    private static final double EPSILON = 1e-7;

    // ── Injection (entry collision + step-up) ──────────────────────────

    @Inject(method = "adjustMovementForCollisions(Lnet/minecraft/util/math/Vec3d;)Lnet/minecraft/util/math/Vec3d;",
            at = @At("RETURN"), cancellable = true)
    private void injectShipCollisions(class_243 movement, CallbackInfoReturnable<class_243> cir) {
        class_1297 entity = (class_1297) (Object) this;

        // Client side only, on the client thread.
        if (!entity.method_37908().field_9236) return;
        if (!class_310.method_1551().method_18854()) return;
        if (ShipCollisionWorldGuard.ignoresCollisions(entity)) return;

        List<ShipCollisionManager.CachedShip> ships = ShipCollisionManager.getCachedShips();
        if (ships.isEmpty()) return;

        class_238 entityBox = entity.method_5829();
        // Ship collision is applied on top of vanilla's already clipped movement, so world blocks
        // constrain it first.
        class_243 vanillaResult = cir.getReturnValue();

        // The step height doubles as the support depth for lifting onto block tops (see clipAxis).
        double supportDepth = entity.method_49476();
        // Run ship collision on top of vanilla's result
        class_243 finalResult = applyShipCollision(entityBox, vanillaResult, ships, supportDepth);

        // Detect if ship collision actually changed the movement
        boolean xClipped = vanillaResult.field_1352 != finalResult.field_1352;
        boolean zClipped = vanillaResult.field_1350 != finalResult.field_1350;
        boolean yClipped = vanillaResult.field_1351 != finalResult.field_1351;

        // Step-up: need step height and either on ground or hit floor while moving horizontally
        float stepHeight = entity.method_49476();
        // A downward move that was clipped vertically counts as landing, so stepping can start in
        // the same tick the entity hits a ship floor.
        boolean onGround = entity.method_24828() || (yClipped && vanillaResult.field_1351 < 0);
        if (stepHeight > 0 && onGround && (xClipped || zClipped)) {
            // The predicate checks the raised box against world collisions. Ship blocks are
            // handled inside tryShipStep.
            finalResult = findShipStep(entityBox, vanillaResult, finalResult, stepHeight,
                                       ships, raisedBox -> entity.method_37908()
                                           .method_8587(entity, raisedBox));
        }

        // Movement that is exactly unchanged skips the world guard and leaves vanilla's return
        // value in place.
        if (!finalResult.equals(vanillaResult)) {
            // Pass the final result through the world guard before applying it.
            finalResult = ShipCollisionWorldGuard.clip(entity, entityBox, finalResult);
            cir.setReturnValue(finalResult);
        }
    }

    /**
     * Ship-aware step-up. Probes rises in 0.025-block increments up to the step height
     * and keeps the candidate with the most horizontal travel, stopping as soon as the
     * full horizontal travel is recovered.
     *
     * <p>{@code clearSpace} tells whether a raised box is free of world collisions.
     */
    private static class_243 findShipStep(class_238 entityBox, class_243 vanilla, class_243 best,
                                      double stepHeight,
                                      List<ShipCollisionManager.CachedShip> ships,
                                      Predicate<class_238> clearSpace) {
        // The last probe is capped at the step height. For example, 0.06 gives ceil(2.4) = 3
        // probes, at 0.025, 0.05 and 0.06.
        int steps = (int) Math.ceil(stepHeight / 0.025);
        for (int i = 1; i <= steps; i++) {
            double up = Math.min(stepHeight, i * 0.025);
            class_243 candidate = tryShipStep(entityBox, vanilla, up, ships, clearSpace);
            if (candidate == null) continue;
            // Keep only candidates that gain horizontal travel over the current best.
            double newHoriz = candidate.method_37268();
            // A candidate must beat the best by more than 1e-7, so float noise never replaces an
            // equal result.
            if (newHoriz <= best.method_37268() + EPSILON) continue;
            best = candidate;
            // Stop as soon as the horizontal travel is fully recovered.
            if (newHoriz >= vanilla.method_37268() - EPSILON) break;
        }
        // If no probe improves on it, the clipped result passed in as best comes back unchanged.
        return best;
    }

    /**
     * Try a single ship-aware step-up of height {@code up}. Lifts the entity by up to
     * {@code up}, slides it horizontally from that height, then drops it back down by the
     * height actually gained. Returns {@code null} if no lift is possible or the raised
     * box isn't clear.
     */
    private static class_243 tryShipStep(class_238 entityBox, class_243 vanilla, double up,
                                     List<ShipCollisionManager.CachedShip> ships,
                                     Predicate<class_238> clearSpace) {
        // Support depth 0 during the probe, so only a plain upward clip applies. A ship ceiling
        // can make the lift shorter than up, and a gain under 1e-7 rejects the probe.
        class_243 stepUp = applyShipCollision(entityBox, new class_243(0, up, 0), ships, 0.0);
        if (stepUp.field_1351 <= EPSILON) return null;

        class_238 stepBox = entityBox.method_997(stepUp);
        if (!clearSpace.test(stepBox)) return null;

        class_243 stepFwd = applyShipCollision(stepBox, new class_243(vanilla.field_1352, 0, vanilla.field_1350),
                                           ships, 0.0);
        // Drops by the height actually gained. Vanilla's own vertical movement is not part of the
        // candidate, so only the lift and drop contribute to y.
        class_243 stepDown = applyShipCollision(stepBox.method_997(stepFwd), new class_243(0, -stepUp.field_1351, 0),
                                            ships, 0.0);

        return stepUp.method_1019(stepFwd).method_1019(stepDown);
    }

    // ── Core collision math ────────────────────────────────────────────

    /**
     * Clip entity movement against pre-cached ship collision shapes, in each ship's
     * local rocking-pose frame. Y first, then the larger of X/Z, then the smaller.
     *
     * @param supportDepth how deep the feet may sit inside a block top and still be
     *                     lifted onto it while falling (see clipAxis).
     */
    private static class_243 applyShipCollision(class_238 entityBox, class_243 movement,
                                             List<ShipCollisionManager.CachedShip> ships,
                                             double supportDepth) {
        double mx = movement.field_1352;
        double my = movement.field_1351;
        double mz = movement.field_1350;

        List<class_238> nearbyBlocks = null; // lazy, reused across ships

        // Ships are handled in list order. Each one sees the movement already clipped by the ships
        // before it.
        for (ShipCollisionManager.CachedShip cached : ships) {
            ShipPacketHandler.ActiveShipClient ship = cached.ship;
            if (ship.controlPoint == null) continue;
            // Skip ships the entity can't reach with this movement.
            if (!cached.reachable(entityBox, mx, my, mz)) continue;

            // Movement and entity box enter the ship's local frame through its rocking pose.
            ShipRockingPose.Pose pose = ShipRockingPose.physicsPose(ship);
            class_243 lD = pose.dirToLocal(mx, my, mz);
            double lmx = lD.field_1352, lmy = lD.field_1351, lmz = lD.field_1350;
            // Local-space fall, used to cancel the sideways drift of a fall a floor absorbs.
            double fallDown = Math.min(my, 0);
            // Non-zero only for a downward move on a tilted pose. Otherwise the absorption step
            // below does nothing.
            class_243 lFall = fallDown < 0 && pose.tilted
                ? pose.dirToLocal(0, fallDown, 0) : class_243.field_1353;
            class_238 lEntity = ShipCollisionManager.localEntityBox(ship, pose, entityBox);

            // Broad phase: the swept local box must reach the ship's local bounds.
            class_238 sweptBounds = lEntity.method_1012(lmx, lmy, lmz).method_1014(0.05);
            if (!sweptBounds.method_994(cached.localBounds)) continue;

            if (nearbyBlocks == null) nearbyBlocks = new ArrayList<>(64);
            ShipCollisionManager.collectNearby(cached, sweptBounds, nearbyBlocks);
            if (nearbyBlocks.isEmpty()) continue;

            // Y first: vertical collision takes priority.
            double cy = clipAxis(lEntity, nearbyBlocks, lmy, 1, supportDepth);
            if (cy != 0) lEntity = lEntity.method_989(0, cy, 0);

            // When a floor absorbs part of a tilted fall, remove the matching share
            // of the fall's horizontal component.
            double absorbed = cy - lmy;
            if (absorbed > EPSILON && lFall.field_1351 < -EPSILON) {
                // For example, a local fall of (0.1, -0.4, 0) with lmy -0.4 and cy -0.2 gives
                // absorbed 0.2 and f 0.5, so lmx loses 0.05.
                double f = Math.min(1.0, absorbed / -lFall.field_1351);
                lmx -= lFall.field_1352 * f;
                lmz -= lFall.field_1350 * f;
            }

            // Horizontal: the larger axis first, then the smaller.
            boolean xSmaller = Math.abs(lmx) < Math.abs(lmz);
            double cz;
            double cx;
            // When both magnitudes are equal, X is clipped first.
            if (xSmaller) {
                cz = clipAxis(lEntity, nearbyBlocks, lmz, 2, 0);
                if (cz != 0) lEntity = lEntity.method_989(0, 0, cz);
                cx = clipAxis(lEntity, nearbyBlocks, lmx, 0, 0);
            } else {
                cx = clipAxis(lEntity, nearbyBlocks, lmx, 0, 0);
                if (cx != 0) lEntity = lEntity.method_989(cx, 0, 0);
                cz = clipAxis(lEntity, nearbyBlocks, lmz, 2, 0);
            }

            // Unchanged by this ship: keep the current movement.
            if (cx == lD.field_1352 && cy == lD.field_1351 && cz == lD.field_1350) continue;

            // Map back to world space.
            class_243 wD = pose.dirToWorld(cx, cy, cz);
            mx = wD.field_1352;
            my = wD.field_1351;
            mz = wD.field_1350;
        }

        return new class_243(mx, my, mz);
    }

    /**
     * Clip movement along a single axis against a list of blocks.
     * Movements below 1e-7 return 0. Otherwise iterates blocks that overlap
     * on perpendicular axes and reduces movement to the nearest blocking face.
     *
     * <p>{@code supportDepth} applies only to downward Y movement: a block top that the
     * feet already sit inside by no more than this depth lifts the entity onto it.
     */
    private static double clipAxis(class_238 entity, List<class_238> blocks,
                                   double movement, int axis, double supportDepth) {
        // Moves under 1e-7 return exactly 0, whatever their sign.
        if (Math.abs(movement) < EPSILON) return 0;

        boolean depenetrate = axis == 1 && movement < 0 && supportDepth > 0;
        // For example, with support depth 0.6 and feet at 64.8 inside a block top at 65.0, the gap
        // is 0.2 and the fall returns +0.2.
        double lift = 0;

        for (class_238 block : blocks) {
            // Must overlap on the two perpendicular axes
            if (!overlapsPerp(entity, block, axis)) continue;

            if (movement > 0) {
                // Moving positive — find the nearest block face along movement path
                double gap = getMin(block, axis) - getMax(entity, axis);
                // A face touching or up to 1e-7 behind clamps the move to 0. Faces farther than
                // the move, or that the entity is already deeper inside, do not stop it.
                if (gap >= -EPSILON && gap < movement) {
                    movement = Math.max(gap, 0);
                }
            } else {
                // Moving negative
                double gap = getMax(block, axis) - getMin(entity, axis);
                // A block top at or just above the feet shortens the fall to the gap, and the
                // result is never positive.
                if (gap <= EPSILON) {
                    if (gap > movement) movement = Math.min(gap, 0);
                } else if (depenetrate && gap <= supportDepth
                        && getMin(entity, axis) > getMin(block, axis) && gap > lift) {
                    // Support: the feet already dip into this block's top band. Only a
                    // feet overlap is lifted out, and the highest such surface wins.
                    lift = gap;
                }
            }
        }

        // A support-band overlap takes priority over clamping the fall: the entity rides
        // up onto the top face.
        return lift > 0 ? lift : movement;
    }

    // ── Axis helpers ───────────────────────────────────────────────────

    /** True if a and b overlap on the two axes perpendicular to 'axis'. */
    private static boolean overlapsPerp(class_238 a, class_238 b, int axis) {
        // Axes 0, 1 and 2 are X, Y and Z as the callers pass them. Strict comparisons mean boxes
        // that only share a face do not overlap.
        return switch (axis) {
            case 0 -> a.field_1325 > b.field_1322 && a.field_1322 < b.field_1325 && a.field_1324 > b.field_1321 && a.field_1321 < b.field_1324;
            case 1 -> a.field_1320 > b.field_1323 && a.field_1323 < b.field_1320 && a.field_1324 > b.field_1321 && a.field_1321 < b.field_1324;
            case 2 -> a.field_1320 > b.field_1323 && a.field_1323 < b.field_1320 && a.field_1325 > b.field_1322 && a.field_1322 < b.field_1325;
            default -> false;
        };
    }

    private static double getMin(class_238 b, int axis) {
        return switch (axis) {
            case 0 -> b.field_1323;
            case 1 -> b.field_1322;
            case 2 -> b.field_1321;
            // An unknown axis already fails overlapsPerp in clipAxis, so this default is never
            // reached from there.
            default -> 0;
        };
    }

    private static double getMax(class_238 b, int axis) {
        return switch (axis) {
            case 0 -> b.field_1320;
            case 1 -> b.field_1325;
            case 2 -> b.field_1324;
            default -> 0;
        };
    }
}

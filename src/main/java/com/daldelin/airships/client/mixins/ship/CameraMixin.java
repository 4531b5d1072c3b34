package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.ships.ShipDryHold;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipPositionPipeline;
import com.daldelin.airships.client.ships.ShipRockingPose;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3610;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * CameraMixin
 *
 * Inside-view smoothing for ship passengers:
 * 1. modifyFocusedEntity (HEAD) - Swap focusedEntity position to the interpolated world pos
 *    for the duration of Camera.update().
 * 2. afterCameraSetRotation (at INVOKE setRotation) - correct the yaw by the ship's yaw delta.
 * 3. restoreFocusedEntity (RETURN) - Restore focusedEntity, then apply view tilt and cannon aim.
 * 4. dryHoldSubmersion - the camera's fluid is read through the dry hold (ShipDryHold.filter).
 */
@Mixin(class_4184.class)
public class CameraMixin {

    @Shadow private class_243 field_18712;
    @Shadow private float field_18718;
    @Shadow private float field_18717;
    @Shadow @Final private Quaternionf field_21518;
    @Shadow @Final private Vector3f field_18714;
    @Shadow @Final private Vector3f field_18715;
    @Shadow @Final private Vector3f field_18716;
    @Shadow private boolean field_18719;

    @Shadow protected void method_19325(float yaw, float pitch) {}
    @Shadow protected void method_19327(double x, double y, double z) {}

    // Saved focusedEntity fields for restoration
    @Unique private double votiverp$savedX, votiverp$savedY, votiverp$savedZ;
    @Unique private double votiverp$savedPrevX, votiverp$savedPrevY, votiverp$savedPrevZ;
    @Unique private double votiverp$savedLastRenderX, votiverp$savedLastRenderY, votiverp$savedLastRenderZ;
    /**
     * Set by modifyFocusedEntity at HEAD, then read and cleared by the later injections within the
     * same update call.
     */
    @Unique private boolean votiverp$shouldRestore = false;
    @Unique private ShipPacketHandler.ActiveShipClient votiverp$correctionShip = null;
    @Unique private ShipPacketHandler.ActiveShipClient votiverp$rockingShip = null;

    // ==================== Swap focusedEntity position ====================

    /**
     * Modify the focusedEntity at the HEAD of update.
     * By swapping the position to our interpolated world pos, the rest of
     * Camera.update() uses the smooth position.
     */
    @ModifyVariable(method = "update", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private class_1297 modifyFocusedEntity(class_1297 focusedEntity,
                                        class_1922 area, class_1297 original,
                                        boolean thirdPerson, boolean inverseView, float tickDelta) {
        // Reset first so an early return below leaves no state from the previous frame for the
        // later injections to act on.
        votiverp$shouldRestore = false;
        votiverp$correctionShip = null;
        votiverp$rockingShip = null;

        if (focusedEntity == null) return focusedEntity;

        // Get the unified world-space position for this player
        UUID playerUUID = focusedEntity.method_5667();
        ShipPositionPipeline.PositionResult result =
            ShipPositionPipeline.getPlayerWorldPosition(playerUUID, tickDelta, true);

        if (result == null) return focusedEntity;  // Not a ship passenger - use vanilla

        // Save current focusedEntity fields
        votiverp$savedX = focusedEntity.method_23317();
        votiverp$savedY = focusedEntity.method_23318();
        votiverp$savedZ = focusedEntity.method_23321();
        votiverp$savedPrevX = focusedEntity.field_6014;
        votiverp$savedPrevY = focusedEntity.field_6036;
        votiverp$savedPrevZ = focusedEntity.field_5969;
        votiverp$savedLastRenderX = focusedEntity.field_6038;
        votiverp$savedLastRenderY = focusedEntity.field_5971;
        votiverp$savedLastRenderZ = focusedEntity.field_5989;

        // Swap in interpolated position
        class_243 camPos = result.worldPos;
        // Current, previous and last-render coordinates all get the same value, so any
        // interpolation between them inside update() gives camPos whatever tickDelta is.
        focusedEntity.method_5814(camPos.field_1352, camPos.field_1351, camPos.field_1350);
        focusedEntity.field_6014 = camPos.field_1352;
        focusedEntity.field_6036 = camPos.field_1351;
        focusedEntity.field_5969 = camPos.field_1350;
        focusedEntity.field_6038 = camPos.field_1352;
        focusedEntity.field_5971 = camPos.field_1351;
        focusedEntity.field_5989 = camPos.field_1350;

        // Captain means a ship is controlled locally and the result's ship has no carriage. A
        // captain's entity is not restored at RETURN and keeps the swapped position.
        boolean isCaptain = ShipPacketHandler.getControlledShipId() != null
                && result.ship.carriage == null;
        votiverp$shouldRestore = !isCaptain;
        // Rocking tilt is applied to captains and passengers alike.
        votiverp$rockingShip = result.ship;

        // Only non-captains get the yaw delta correction.
        if (!isCaptain && result.ship != null) {
            votiverp$correctionShip = result.ship;
        }

        return focusedEntity;
    }

    // ==================== Correct yaw delta ====================

    @Inject(method = "update", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/render/Camera;setRotation(FF)V",
            ordinal = 0, shift = At.Shift.AFTER))
    private void afterCameraSetRotation(class_1922 area, class_1297 focusedEntity,
                                         boolean thirdPerson, boolean inverseView,
                                         float tickDelta, CallbackInfo ci) {
        // Adjust yaw by delta between interpolated and tick ship yaw.
        // Pitch and roll are not adjusted.
        if (votiverp$correctionShip != null) {
            // A NaN tickYaw means no tick yaw is recorded, so yaw is used instead.
            double rawYaw = Double.isNaN(votiverp$correctionShip.tickYaw)
                    ? votiverp$correctionShip.yaw : votiverp$correctionShip.tickYaw;
            double smoothYaw = votiverp$correctionShip.getInterpolatedYaw(tickDelta);
            // Wrapped into [-180, 180] so crossing the ±180 seam gives a small turn, e.g. smooth
            // 179 minus raw -179 is 358, wrapped to -2.
            double corr = smoothYaw - rawYaw;
            while (corr > 180.0) corr -= 360.0;
            while (corr < -180.0) corr += 360.0;
            // Only yaw changes and pitch is passed back as it is. The ship is cleared afterwards
            // so the correction applies once per update.
            this.method_19325(this.field_18718 + (float) corr, this.field_18717);
            votiverp$correctionShip = null;
        }
    }

    // ==================== Restore focusedEntity + apply rotation ====================

    @Inject(method = "update", at = @At("RETURN"))
    private void restoreFocusedEntity(class_1922 area, class_1297 focusedEntity,
                                       boolean thirdPerson, boolean inverseView,
                                       float tickDelta, CallbackInfo ci) {
        // Restore focusedEntity to its original state
        if (votiverp$shouldRestore && focusedEntity != null) {
            // Undoes the HEAD swap so code outside the camera sees the entity's own position
            // again.
            focusedEntity.method_5814(votiverp$savedX, votiverp$savedY, votiverp$savedZ);
            focusedEntity.field_6014 = votiverp$savedPrevX;
            focusedEntity.field_6036 = votiverp$savedPrevY;
            focusedEntity.field_5969 = votiverp$savedPrevZ;
            focusedEntity.field_6038 = votiverp$savedLastRenderX;
            focusedEntity.field_5971 = votiverp$savedLastRenderY;
            focusedEntity.field_5989 = votiverp$savedLastRenderZ;
            votiverp$shouldRestore = false;
        }

        // Cleared here so the next frame has no ship unless modifyFocusedEntity sets one again.
        ShipPacketHandler.ActiveShipClient rockingShip = votiverp$rockingShip;
        votiverp$rockingShip = null;

        // Apply the ship's rocking tilt to the view while it is active
        if (ShipRockingPose.updateViewTilt(rockingShip, this.field_18718, tickDelta)) {
            float vyaw = this.field_18718;
            // Rocking adds a pitch offset and a roll on top of the yaw and pitch already set.
            float vpitch = this.field_18717 + ShipRockingPose.viewPitchDeg();
            float vroll = ShipRockingPose.viewRollRad();
            votiverp$applyViewTilt(vyaw, vpitch, vroll);
        }

        // Cannon aiming overrides the camera every frame it is active
        double[] aimCam = com.daldelin.airships.client.ships.siege.CannonClient.aimCamera(tickDelta);
        // This runs after the tilt, so while aiming, the muzzle position and angles replace any
        // rocking tilt. aimCam holds x, y, z, yaw and pitch in that order.
        if (aimCam != null) {
            // First-person view from the muzzle, without roll.
            this.method_19327(aimCam[0], aimCam[1], aimCam[2]);
            votiverp$applyViewTilt((float) aimCam[3], (float) aimCam[4], 0.0f);
            this.field_18719 = true;
        }
    }

    /**
     * Sets yaw/pitch and rebuilds the rotation quaternion and the camera
     * direction vectors with the given roll.
     */
    @Unique
    private void votiverp$applyViewTilt(float vyaw, float vpitch, float vroll) {
        this.field_18718 = vyaw;
        this.field_18717 = vpitch;
        // Degrees become radians through 0.017453292 (π/180). Yaw is taken from π, so yaw 0 turns
        // (0,0,-1) half a turn about Y to face +Z. Pitch is negated.
        this.field_21518.rotationYXZ(
                (float)Math.PI - vyaw * 0.017453292f,
                -vpitch * 0.017453292f,
                vroll);
        // The forward, up and left vectors are rebuilt from the same quaternion, so they carry the
        // roll as well.
        this.field_18714.set(0f, 0f, -1f).rotate(this.field_21518);
        this.field_18715.set(0f, 1f, 0f).rotate(this.field_21518);
        this.field_18716.set(-1f, 0f, 0f).rotate(this.field_21518);
    }

    @WrapOperation(method = "getSubmersionType", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/BlockView;getFluidState(Lnet/minecraft/util/math/BlockPos;)Lnet/minecraft/fluid/FluidState;"))
    private class_3610 dryHoldSubmersion(class_1922 area, class_2338 pos, Operation<class_3610> original) {
        return ShipDryHold.filter(original.call(area, pos), pos);
    }
}

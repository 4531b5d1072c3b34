/*
 * Zeroes nine physics getters on class_1297 whenever the entity counts as aboard a ship, and
 * otherwise leaves them untouched. Each injection sits at the getter's head and asks
 * votiverp$isOnShip, which reads ShipPacketHandler's passenger cache and controlled-ship id.
 * Targets are written as raw name-plus-descriptor strings with remap = false, so Mixin does not
 * pass them through its name mapping. Priority 1500 sets this mixin's order against other mixins
 * on the same class.
 */
package com.daldelin.airships.client.mixins.physicsmod;

import com.daldelin.airships.client.ships.ShipPacketHandler;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Prevents PhysicsMod from applying roll/pitch/Y-offset to entities on an airship.
 *
 * The PhysicsMod getters are cancelled (returning 0.0) for any entity that is
 * currently on an airship. The injections are optional, so nothing fails when
 * PhysicsMod is not installed.
 */
@Mixin(value = class_1297.class, priority = 1500)
public class PhysicsModEntityMixin {

    /**
     * tickDelta is here only to match the (F)D descriptor; the handler never reads it, and when it
     * does not cancel, the original getter receives it unchanged.
     */
    @Inject(method = "getPhysicsYOffset(F)D", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void cancelPhysicsYOffsetInterp(float tickDelta, CallbackInfoReturnable<Double> cir) {
        // setReturnValue cancels at the head, so the original body is skipped for on-ship
        // entities; otherwise the callback returns and the getter runs normally.
        if (votiverp$isOnShip()) cir.setReturnValue(0.0);
    }

    @Inject(method = "getPhysicsYOffset()D", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void cancelPhysicsYOffset(CallbackInfoReturnable<Double> cir) {
        if (votiverp$isOnShip()) cir.setReturnValue(0.0);
    }

    /**
     * The Old getters are zeroed under the same test as the current ones, so for a given entity
     * both return 0.0 together.
     */
    @Inject(method = "getPhysicsOldYOffset()D", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void cancelPhysicsOldYOffset(CallbackInfoReturnable<Double> cir) {
        if (votiverp$isOnShip()) cir.setReturnValue(0.0);
    }

    @Inject(method = "getPhysicsRoll(F)D", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void cancelPhysicsRollInterp(float tickDelta, CallbackInfoReturnable<Double> cir) {
        if (votiverp$isOnShip()) cir.setReturnValue(0.0);
    }

    @Inject(method = "getPhysicsRoll()D", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void cancelPhysicsRoll(CallbackInfoReturnable<Double> cir) {
        if (votiverp$isOnShip()) cir.setReturnValue(0.0);
    }

    @Inject(method = "getPhysicsOldRoll()D", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void cancelPhysicsOldRoll(CallbackInfoReturnable<Double> cir) {
        if (votiverp$isOnShip()) cir.setReturnValue(0.0);
    }

    @Inject(method = "getPhysicsPitch(F)D", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void cancelPhysicsPitchInterp(float tickDelta, CallbackInfoReturnable<Double> cir) {
        if (votiverp$isOnShip()) cir.setReturnValue(0.0);
    }

    @Inject(method = "getPhysicsPitch()D", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void cancelPhysicsPitch(CallbackInfoReturnable<Double> cir) {
        if (votiverp$isOnShip()) cir.setReturnValue(0.0);
    }

    @Inject(method = "getPhysicsOldPitch()D", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void cancelPhysicsOldPitch(CallbackInfoReturnable<Double> cir) {
        if (votiverp$isOnShip()) cir.setReturnValue(0.0);
    }

    /**
     * Returns true if this entity is currently on any airship.
     * Checks the passenger position cache first, then whether this entity is the
     * local player controlling a ship.
     */
    @Unique
    private boolean votiverp$isOnShip() {
        // Casting through Object lets this mixin reach the target instance, since the mixin class
        // does not extend class_1297 at compile time.
        class_1297 self = (class_1297) (Object) this;
        // The ship check runs on every getter call, so this map lookup is repeated each time.
        ShipPacketHandler.PassengerPosCache cache =
                ShipPacketHandler.getOtherPlayersPositions().get(self.method_5667());
        // A cache entry alone is not enough: its shipId must be non-null.
        if (cache != null && cache.shipId != null) return true;
        class_310 mc = class_310.method_1551();
        // This is a reference comparison with mc.field_1724. Any other entity with no usable cache
        // entry gets false, and its getters keep their normal values.
        return self == mc.field_1724 && ShipPacketHandler.getControlledShipId() != null;
    }
}

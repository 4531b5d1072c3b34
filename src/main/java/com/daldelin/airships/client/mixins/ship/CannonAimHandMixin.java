/*
 * Cancels the first-person hand pass at its start whenever the cannon client reports aiming, so
 * neither the hand nor the held item is drawn; otherwise rendering goes on unchanged.
 */
package com.daldelin.airships.client.mixins.ship;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/** Hides the hand and held item while aiming a cannon. */
@Mixin(class_757.class)
public abstract class CannonAimHandMixin {
    @Inject(method = "renderHand", at = @At("HEAD"), cancellable = true)
    private void daldelin$noHandInAim(class_4184 camera, float tickDelta,
                                    org.joml.Matrix4f projection,
                                    org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // The check runs every frame at HEAD, so the hand comes back on the first frame after
        // aiming ends.
        if (com.daldelin.airships.client.ships.siege.CannonClient.isAiming()) ci.cancel();
    }
}

/*
 * Sends mouse-look deltas for the local player to the cannon client before the entity turns. When
 * the cannon consumes them, the entity's own look change is skipped.
 */
package com.daldelin.airships.client.mixins.ship;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/** Mouse look intercept: lets the cannon consume the local player's look
 *  deltas while aiming. */
@Mixin(class_1297.class)
public abstract class CannonAimLookMixin {
    @Inject(method = "changeLookDirection", at = @At("HEAD"), cancellable = true)
    private void daldelin$cannonAim(double x, double y,
                                  org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Every entity runs this method, so only the client's own player reaches the cannon; the
        // look of all other entities is never touched.
        if ((Object)this != class_310.method_1551().field_1724) return;
        if (com.daldelin.airships.client.ships.siege.CannonClient.onLook(x, y)) ci.cancel();
    }
}

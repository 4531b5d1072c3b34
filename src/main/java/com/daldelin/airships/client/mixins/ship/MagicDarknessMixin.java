/*
 * Skips the Darkness mod's colour darkening by returning the input colour unchanged while the
 * realm is shown. Pseudo and require = 0 let this load without that mod.
 */
package com.daldelin.airships.client.mixins.ship;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the Darkness mod from darkening colours while the realm is shown.
 */
@org.spongepowered.asm.mixin.Pseudo
@Mixin(targets = "grondag.darkness.Darkness", remap = false)
public class MagicDarknessMixin {
    @Inject(method = "darken", at = @At("HEAD"), cancellable = true, require = 0)
    private static void magic$realmKeepsItsOwnLight(int color, int block, int sky,
                                                    CallbackInfoReturnable<Integer> cir) {
        // The block and sky arguments are ignored in that case.
        if (com.daldelin.airships.client.magic.MagicTransitEffect.realm()) cir.setReturnValue(color);
    }
}

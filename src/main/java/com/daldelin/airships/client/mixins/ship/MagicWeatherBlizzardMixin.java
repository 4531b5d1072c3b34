/*
 * Sets the weather mod's blizzard fog intensity to zero while the realm is shown. At other times
 * the mod computes it as usual, and require = 0 keeps loading working when that mod is missing.
 */
package com.daldelin.airships.client.mixins.ship;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * No blizzard fog while the realm is shown.
 */
@org.spongepowered.asm.mixin.Pseudo
@Mixin(targets = "com.daldelin.weather.client.blizzard.BlizzardManager", remap = false)
public class MagicWeatherBlizzardMixin {
    @Inject(method = "getFogIntensity", at = @At("HEAD"), cancellable = true, require = 0)
    private static void magic$skyVisible(CallbackInfoReturnable<Float> cir) {
        if (com.daldelin.airships.client.magic.MagicTransitEffect.realm())
            cir.setReturnValue(0f);
    }
}

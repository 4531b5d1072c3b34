/*
 * Skips the optional weather pipeline's effects pass for any frame in which
 * MagicTransitEffect.realm() is true. All other frames render weather as usual.
 */
package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.magic.MagicTransitEffect;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the weather pipeline's per-frame effects pass while the magic realm is shown. */
@Pseudo
@Mixin(targets = "com.daldelin.weather.client.render.WeatherRenderPipeline", remap = false)
public class MagicWeatherSceneMixin {

    @Inject(method = "renderAllEffects", at = @At("HEAD"), cancellable = true, require = 0)
    private static void magic$ownAtmosphere(final WorldRenderContext context,
                                            final CallbackInfo ci) {
        if (MagicTransitEffect.realm()) ci.cancel();
    }
}

package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.magic.MagicTransitEffect;

import net.minecraft.class_4184;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the magic transit sky in place of the vanilla sky while the effect owns the atmosphere. */
@Mixin(class_761.class)
public abstract class MagicSkyMixin {

    /** Cancelling at HEAD skips the whole vanilla sky, sun, moon and stars included. */
    @Inject(method = "renderSky", at = @At("HEAD"), cancellable = true)
    private void magic$sky(Matrix4f matrix, Matrix4f projection, float tickDelta, class_4184 camera,
                           boolean thickFog, Runnable fogCallback, CallbackInfo ci) {
        if (!MagicTransitEffect.ownsAtmosphere()) return;
        MagicTransitEffect.renderSky(matrix, projection, camera);
        ci.cancel();
    }
}

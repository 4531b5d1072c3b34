/*
 * Forces Iris's skip check to answer false for two named programs, so Iris does not skip them,
 * except during the shadow pass, when Iris's own answer stands. With require = 0, nothing fails
 * when Iris, which adds the target method, is absent.
 */
package com.daldelin.airships.client.mixins.ship;

import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps Iris from skipping the magic clip and transit shader programs,
 * except during the shadow pass.
 */
@org.spongepowered.asm.mixin.Mixin(value = net.minecraft.class_5944.class, priority = 900)
public abstract class MagicIrisShaderMixin {

    @org.spongepowered.asm.mixin.Shadow public abstract String method_35787();

    @org.spongepowered.asm.mixin.injection.Inject(
        method = "iris$shouldSkipThis", at = @At("HEAD"), cancellable = true,
        remap = false, require = 0)
    @org.spongepowered.asm.mixin.Dynamic("Added to ShaderProgram by Iris; absent without Iris")
    private void magic$allowHull(org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        // Both names must match the program name exactly; any other program keeps Iris's decision.
        if ((method_35787().equals("votiveairships:magic_clip")
             || method_35787().equals("votiveairships:magic_transit"))
            && !com.daldelin.airships.client.magic.MagicIrisCompat.shadowPass()) {
            cir.setReturnValue(false);
        }
    }
}

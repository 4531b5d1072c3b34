/*
 * Runs PhantomFog.render() once per frame, at the tail of the world render pass, after the world
 * itself has been drawn.
 */
package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.phantom.PhantomFog;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the phantom fog at the end of the world render pass. */
@Mixin(value = class_757.class, priority = 900)
public class PhantomRenderMixin {

    /**
     * Priority 900 orders this mixin ahead of default-priority mixins on the same method.
     */
    @Inject(method = "renderWorld", at = @At("TAIL"))
    private void phantom$fog(final class_9779 ticks,
                             final CallbackInfo ci) {
        PhantomFog.render();
    }
}

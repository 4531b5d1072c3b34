package com.daldelin.airships.client.mixins.ship;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Weather treats a nested render pass as not nested when it shows a
 * non-realm scene through an identity camera, so weather draws there.
 */
@org.spongepowered.asm.mixin.Pseudo
@Mixin(targets = "com.daldelin.weather.client.compat.PortalCompat", remap = false)
public class MagicWeatherPortalMixin {
    /**
     * Reports not-nested only for a non-realm scene seen through an identity nested camera. No
     * scene or a realm scene leaves the weather mod's own answer.
     */
    @Inject(method = "inNestedPass", at = @At("HEAD"), cancellable = true, require = 0)
    private static void magic$identityPass(CallbackInfoReturnable<Boolean> cir) {
        String scene = com.daldelin.airships.client.magic.MagicPortalClient.scene();
        if (scene == null) return;
        if (com.daldelin.airships.client.magic.MagicVoyageClient.realmWorld(scene)) return;
        if (com.daldelin.airships.client.magic.MagicPortalClient.nestedCameraIdentity())
            cir.setReturnValue(false);
    }
}

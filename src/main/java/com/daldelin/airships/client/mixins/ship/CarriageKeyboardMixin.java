/*
 * Passes each key event for the main game window to the carriage cabin controls before vanilla
 * handles it. A true result cancels the event, so vanilla never sees that key.
 */
package com.daldelin.airships.client.mixins.ship;

import net.minecraft.class_309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Key interception for carriage cabin controls: keys they consume on the
 * game window go no further.
 */
@Mixin(class_309.class)
public abstract class CarriageKeyboardMixin {
    @Inject(method = "onKey", at = @At("HEAD"), cancellable = true)
    private void daldelin$carriageKey(long window, int key, int scanCode, int action, int modifiers,
                                    org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // Events from any other window handle return early and are left to vanilla.
        if (window != mc.method_22683().method_4490()) return;
        if (com.daldelin.airships.client.carriage.CarriageCabinControls.onKey(mc, key, action)) ci.cancel();
    }
}

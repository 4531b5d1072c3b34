package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.ships.siege.CannonClient;
import com.daldelin.airships.client.ships.siege.TetherClient;

import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mouse-wheel input for siege weapons, handled at the raw-input layer before
 *  vanilla sees the scroll. */
@Mixin(class_312.class)
public abstract class SiegeMouseMixin {

    @Inject(method = "onMouseScroll", at = @At("HEAD"), cancellable = true)
    private void daldelin$reelHarpoon(long window, double horizontal, double vertical, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // Scrolls from another window, or while field_1755 is set, pass through to vanilla
        // untouched.
        if (window != client.method_22683().method_4490() || client.field_1755 != null) return;
        // Tethers take the scroll first, then cannons; onScroll returns whether
        // it consumed the scroll.
        if (TetherClient.onScroll(vertical)) ci.cancel();
        else if (CannonClient.onScroll(vertical)) ci.cancel();
    }
}

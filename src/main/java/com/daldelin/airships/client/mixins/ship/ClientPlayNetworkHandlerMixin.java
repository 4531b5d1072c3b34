package com.daldelin.airships.client.mixins.ship;

import net.minecraft.class_2708;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public class ClientPlayNetworkHandlerMixin {

    // ── Constants ──────────────────────────────────────────────────────────

    /** Squared distance threshold (m²) for position corrections: 4 × 4 = 16. */
    private static final double CORRECTION_MAX_DIST_SQ = 4.0 * 4.0;

    // ── Injects ────────────────────────────────────────────────────────────

    /**
     * Hook at the head of the player position/look packet handler; it currently
     * does nothing and does not cancel the packet.
     */
    @Inject(method = "onPlayerPositionLook", at = @At("HEAD"), cancellable = true)
    private void suppressShipPositionCorrection(class_2708 packet, CallbackInfo ci) {
    }
}

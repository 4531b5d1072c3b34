package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.phantom.PhantomClient;

import net.minecraft.class_2708;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets PhantomClient defer the server's position packet; a deferred packet skips vanilla handling. */
@Mixin(class_634.class)
public abstract class PhantomNetworkMixin {

    @Inject(method = "onPlayerPositionLook", at = @At("HEAD"), cancellable = true)
    private void phantom$keepFrame(final class_2708 packet,
                                   final CallbackInfo ci) {
        // If deferTeleport returns false, vanilla handling is unchanged.
        if (PhantomClient.deferTeleport(packet)) ci.cancel();
    }

    /** Notifies PhantomClient once the vanilla handler has processed the packet. */
    @Inject(method = "onPlayerPositionLook", at = @At("RETURN"))
    private void phantom$confirmed(final class_2708 packet,
                                   final CallbackInfo ci) {
        // A HEAD cancel skips RETURN injections, so afterTeleport runs only for packets vanilla
        // actually handled.
        PhantomClient.afterTeleport();
    }
}

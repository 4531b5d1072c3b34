package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.magic.MagicChunkThrottle;
import com.daldelin.airships.client.magic.MagicWorldPreload;

import net.minecraft.class_2672;
import net.minecraft.class_2724;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hooks world entry for magic transit: preloading after a respawn and throttling incoming chunk data. */
@Mixin(class_634.class)
public abstract class MagicWorldEntryMixin {

    /**
     * Runs at RETURN, so the preload starts only after the respawn packet has been fully handled.
     */
    @Inject(method = "onPlayerRespawn", at = @At("RETURN"))
    private void magic$preload(final class_2724 packet, final CallbackInfo ci) {
        MagicWorldPreload.afterRespawn();
    }

    /** On the client thread, lets MagicChunkThrottle take the chunk packet; a captured packet skips vanilla handling. */
    @Inject(method = "onChunkData", at = @At("HEAD"), cancellable = true)
    private void magic$throttleChunks(final class_2672 packet, final CallbackInfo ci) {
        // If capture returns false, the packet falls through to vanilla handling unchanged.
        if (class_310.method_1551().method_18854()
                && MagicChunkThrottle.capture(packet))
            ci.cancel();
    }
}

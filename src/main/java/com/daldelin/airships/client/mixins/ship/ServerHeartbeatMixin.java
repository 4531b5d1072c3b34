/*
 * Passes a value from each world-time update packet to CarriageClient.serverBeat, which gives the
 * carriage client a regular signal from the server.
 */
package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.carriage.CarriageClient;

import net.minecraft.class_2761;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Server heartbeat for the client, taken from the world-time update packet.
 */
@Mixin(class_634.class)
public abstract class ServerHeartbeatMixin {

    /**
     * At HEAD, the forwarding runs before the handler's own processing of the packet.
     */
    @Inject(method = "onWorldTimeUpdate", at = @At("HEAD"))
    private void daldelin$serverHeartbeat(class_2761 packet, CallbackInfo ci) {
        CarriageClient.serverBeat(packet.method_11871());
    }
}

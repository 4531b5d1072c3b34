/*
 * Tilts a player's rendered model by the rocking pitch and roll of the ship that player is aboard,
 * by wrapping the player renderer's render call. The ship is found through the player's UUID in
 * ShipRegistry.otherPlayersPositions and then ShipRegistry.ships. The tilt is pushed onto the
 * matrix stack only for the duration of the original render.
 */
package com.daldelin.airships.client.mixins.ship;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;

import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_1007.class)
public class PlayerEntityRendererMixin {

    @WrapMethod(method = "render(Lnet/minecraft/client/network/AbstractClientPlayerEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V")
    private void daldelin$shipTilt(class_742 player, float entityYaw, float tickDelta,
                                 class_4587 matrices, class_4597 buffers, int light,
                                 Operation<Void> original) {
        // Players not aboard a ship, or aboard one that is practically level,
        // render without the extra tilt.
        ShipPacketHandler.PassengerPosCache cache =
            ShipRegistry.otherPlayersPositions.get(player.method_5667());
        // A missing cache entry or a null shipId both leave ship null.
        ShipPacketHandler.ActiveShipClient ship = cache != null && cache.shipId != null
            ? ShipRegistry.ships.get(cache.shipId) : null;
        float pitch = ship == null ? 0f : ship.getRockingPitch(tickDelta);
        float roll = ship == null ? 0f : ship.getRockingRoll(tickDelta);
        // A null ship gives pitch and roll of 0, so it always returns here, and ship is non-null
        // below.
        if (Math.abs(pitch) < 0.01f && Math.abs(roll) < 0.01f) {
            original.call(player, entityYaw, tickDelta, matrices, buffers, light);
            return;
        }
        float shipYaw = (float) ship.getInterpolatedYaw(tickDelta);

        // Popped in the finally block so the stack stays balanced even if rendering throws;
        // otherwise later draws would inherit the tilt.
        matrices.method_22903();
        try {
            // Rotate into the ship's heading, apply its pitch and roll, then
            // rotate back so the tilt follows the ship's own axes.
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-shipYaw));
            // Between the two opposite yaw turns, pitch and roll act about the ship's turned axes;
            // with zero tilt the yaw pair cancels.
            matrices.method_22907(class_7833.field_40714.rotationDegrees(pitch));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(roll));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(shipYaw));
            original.call(player, entityYaw, tickDelta, matrices, buffers, light);
        } finally {
            matrices.method_22909();
        }
    }
}

package com.daldelin.airships.client.mixins.ship;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.daldelin.airships.carriage.CarriageSeatLook;
import com.daldelin.airships.carriage.CarriageWire;
import com.daldelin.airships.client.carriage.CarriageClient;
import com.daldelin.airships.client.magic.MagicClippedConsumers;
import com.daldelin.airships.client.magic.MagicCrewRenderer;
import com.daldelin.airships.client.phantom.PhantomCrew;
import com.daldelin.airships.client.ships.ShipPacketHandler;

import java.util.UUID;

import net.minecraft.class_1007;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Renders players aboard ships in the ship's rotation frame: body and head
 *  yaw are set for the render call and restored afterwards. Also hooks the
 *  magic crew renderer's suppression and clipped vertex consumers. */
@Mixin(class_1007.class)
public class PlayerRendererMixin {

    @WrapMethod(method = "render(Lnet/minecraft/client/network/AbstractClientPlayerEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V")
    private void votiverp$shipPlayerRender(class_742 player, float yaw, float tickDelta,
                                             class_4587 matrices, class_4597 vertexConsumers,
                                             int light, Operation<Void> original) {
        // Players the magic crew renderer replaces are not rendered normally.
        if (MagicCrewRenderer.suppressNormal(player)) return;
        // Both renderers are told the player was drawn only when normal rendering was not
        // suppressed above.
        MagicCrewRenderer.rendered(player);
        PhantomCrew.rendered(player);
        // Optional clipping wrapper around the vertex consumers; finished after rendering.
        MagicClippedConsumers clip =
            MagicCrewRenderer.clipFor(player, vertexConsumers, tickDelta);
        // All four yaw fields are saved before applyShipYaw can overwrite them. They are written
        // back in finally only when it returned true.
        float savedBodyYaw = player.field_6283;
        float savedPrevBodyYaw = player.field_6220;
        float savedHeadYaw = player.field_6241;
        float savedPrevHeadYaw = player.field_6259;
        // In manual mode applyShipYaw is never called, so the yaw fields are neither changed nor
        // restored.
        boolean restore = !MagicCrewRenderer.manual()
            && votiverp$applyShipYaw(player, tickDelta);
        try {
            // The clipping wrapper, when present, replaces the caller's consumers for this call
            // only.
            original.call(player, yaw, tickDelta, matrices, clip == null ? vertexConsumers : clip, light);
        } finally {
            // Finished whether or not the original render throws.
            if (clip != null) clip.finish();
            if (restore) {
                player.field_6283 = savedBodyYaw;
                player.field_6220 = savedPrevBodyYaw;
                player.field_6241 = savedHeadYaw;
                player.field_6259 = savedPrevHeadYaw;
            }
        }
    }

    /**
     * Overwrites the body and head yaw fields, current and previous, for this frame. Returns true
     * whenever the player has a ship entry in the position cache, even when no field ended up
     * changed, so the caller restores them.
     */
    @Unique
    private static boolean votiverp$applyShipYaw(class_742 player, float tickDelta) {
        // Players not aboard a ship render untouched.
        UUID playerUUID = player.method_5667();
        ShipPacketHandler.PassengerPosCache cache = ShipPacketHandler.getOtherPlayersPositions().get(playerUUID);

        // Seated riders: body faces the seat, head yaw comes from CarriageSeatLook.
        if (cache != null && cache.shipId != null) {
            class_310 mc = class_310.method_1551();
            CarriageWire.Seat seat = CarriageClient.seat(playerUUID);
            ShipPacketHandler.ActiveShipClient carrier = ShipPacketHandler.getShips().get(cache.shipId);
            if (seat != null && carrier != null) {
                float heading = (float) carrier.getInterpolatedYaw(tickDelta);
                // Seat yaw is taken relative to the ship. For example, heading 90 with seat yaw
                // 180 gives a body yaw of 270.
                float body = heading + seat.yaw();
                // The local player's look yaw also gets the ship's heading change
                // since its last tick; remote riders interpolate their head yaw.
                float look = player == mc.field_1724
                    ? class_3532.method_17821(tickDelta, player.field_5982, player.method_36454())
                        + class_3532.method_15393(heading - (float) carrier.yaw)
                    : class_3532.method_17821(tickDelta, player.field_6259, player.field_6241);
                // Previous and current body yaw are set equal, so interpolating between them gives
                // no swing this frame.
                player.field_6220 = body;
                player.field_6283 = body;
                // Head yaw is derived from body and look, and the same value goes into previous
                // and current.
                player.field_6259 = player.field_6241 = CarriageSeatLook.headYaw(body, look);
                return true;
            }

            // Captains face the ship's heading. In first person as the camera
            // entity only the body is locked; otherwise body and head are.
            if (cache.isCaptain) {
                if (player == mc.field_1724 && mc.field_1690.method_31044().method_31034() && mc.field_1719 == player) {
                    // If the ship is missing here, no field changes, but the method still returns
                    // true.
                    ShipPacketHandler.ActiveShipClient fpShip = ShipPacketHandler.getShips().get(cache.shipId);
                    if (fpShip != null) {
                        float shipDir = (float) fpShip.getInterpolatedYaw(tickDelta);
                        player.field_6220 = shipDir;
                        player.field_6283 = shipDir;
                    }
                } else {
                    ShipPacketHandler.ActiveShipClient ship = ShipPacketHandler.getShips().get(cache.shipId);
                    if (ship != null) {
                        float interpolatedYaw = (float) ship.getInterpolatedYaw(tickDelta);
                        player.field_6220 = interpolatedYaw;
                        player.field_6283 = interpolatedYaw;
                        player.field_6259 = interpolatedYaw;
                        player.field_6241 = interpolatedYaw;
                    }
                }
            } else if (player == mc.field_1724) {
                // A local rider who is not captain has its body follow its own look yaw, current
                // and previous. Head yaw is left as it is.
                player.field_6283 = player.method_36454();
                player.field_6220 = player.field_5982;
            } else {
                // Passenger: body follows head.
                player.field_6220 = player.field_6259;
                player.field_6283 = player.field_6241;
            }
            return true;
        }

        // No ship entry means nothing was changed, so the caller skips restoring.
        return false;
    }
}

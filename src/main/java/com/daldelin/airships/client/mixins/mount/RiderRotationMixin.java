/*
 * Wraps the class_1007 render method so that a player riding another class_742 is drawn with its
 * mount's rotation. When the mount test passes and neither the rider nor the camera entity is a
 * FreeCamera class, the rider's previous and current yaw, pitch, head yaw and body yaw are swapped
 * for the mount's values. The original render then runs, and the rider's own values are restored
 * afterwards.
 */
package com.daldelin.airships.client.mixins.mount;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(net.minecraft.class_1007.class)
public class RiderRotationMixin {

    @WrapMethod(method = "render(Lnet/minecraft/client/network/AbstractClientPlayerEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V")
    private void alignRiderRotations(net.minecraft.class_742 player, float yaw, float tickDelta, net.minecraft.class_4587 matrices, net.minecraft.class_4597 vertexConsumers, int light, Operation<Void> original) {
        // A rider that is not on a class_742, or any free-camera case, renders unchanged.
        if (!(player.method_5854() instanceof net.minecraft.class_742 mount) || freecam(player)) {
            original.call(player, yaw, tickDelta, matrices, vertexConsumers, light);
            return;
        }

        // All eight values are saved first, so that the finally block can put them back.
        float passengerPreviousYaw = player.field_5982;
        float passengerCurrentYaw = player.method_36454();
        float passengerPreviousPitch = player.field_6004;
        float passengerCurrentPitch = player.method_36455();
        float passengerPreviousHeadYaw = player.field_6259;
        float passengerCurrentHeadYaw = player.field_6241;
        float passengerPreviousBodyYaw = player.field_6220;
        float passengerCurrentBodyYaw = player.field_6283;

        // render the rider with the rotations of the player it sits on, then restore its own
        player.field_5982 = mount.field_5982;
        // Yaw and pitch go through their setters, while the previous values and the head and body
        // values are set as fields.
        player.method_36456(mount.method_36454());
        player.field_6004 = mount.field_6004;
        player.method_36457(mount.method_36455());
        player.field_6259 = mount.field_6259;
        player.field_6241 = mount.field_6241;
        player.field_6220 = mount.field_6220;
        player.field_6283 = mount.field_6283;

        try {
            original.call(player, yaw, tickDelta, matrices, vertexConsumers, light);
        } finally {
            player.field_5982 = passengerPreviousYaw;
            player.method_36456(passengerCurrentYaw);
            player.field_6004 = passengerPreviousPitch;
            player.method_36457(passengerCurrentPitch);
            player.field_6259 = passengerPreviousHeadYaw;
            player.field_6241 = passengerCurrentHeadYaw;
            player.field_6220 = passengerPreviousBodyYaw;
            player.field_6283 = passengerCurrentBodyYaw;
        }
    }

    /**
     * Matches by simple class name only, either on the rendered player itself or on the client's
     * camera entity, so no free-camera class has to be on the classpath.
     */
    private static boolean freecam(net.minecraft.class_742 player) {
        if ("FreeCamera".equals(player.getClass().getSimpleName())) {
            return true;
        }
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        net.minecraft.class_1297 cameraEntity = client.method_1560();
        return cameraEntity != null && "FreeCamera".equals(cameraEntity.getClass().getSimpleName());
    }
}

// Stand-in for Minecraft 1.21.1's PlayerEntityRenderer (net.minecraft.client.render.entity.PlayerEntityRenderer): player renderer with the render method the mixins wrap.
package net.minecraft;

import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

public class class_1007 extends class_897<class_742> {
    private final class_591<class_742> model;

    public class_1007(class_5617.class_5618 ctx, boolean slim) {
        super(ctx);
        this.model = new class_591<>();
    }

    /** render: poses the model from the player's angles; no geometry is drawn. */
    @Override
    public void method_3936(class_742 player, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        PlayerAnimationAccess.getAnimation(player).setTickDelta(tickDelta);   // playerAnimator's renderer mixin
        matrices.method_22903();
        try {
            float headYaw = player.field_6259 + (player.field_6241 - player.field_6259) * tickDelta;
            float bodyYaw = player.field_6220 + (player.field_6283 - player.field_6220) * tickDelta;
            float pitch = player.field_6004 + (player.method_36455() - player.field_6004) * tickDelta;
            model.method_2819(player, 0.0f, 0.0f, player.field_6012 + tickDelta, headYaw - bodyYaw, pitch);
        } finally {
            matrices.method_22909();
        }
    }
}

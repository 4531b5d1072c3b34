/*
 * Cancels item frame rendering at its start when the framed stack is one specific item whose
 * component value is in a fixed set. Those frames and their contents are not drawn, and every
 * other frame renders normally.
 */
package com.daldelin.airships.client.mixins.ship;

import java.util.Set;

import net.minecraft.class_1533;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_897;
import net.minecraft.class_915;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips rendering item frames that hold a helm model item. */
@Mixin(class_915.class)
public abstract class ItemFrameRendererMixin extends class_897<class_1533> {

    /**
     * Integer values matched against the stack's component. Set.of makes this set immutable.
     */
    private static final Set<Integer> HELM_CMDS = Set.of(
        564342,
        4356231,
        4356233
    );

    protected ItemFrameRendererMixin(class_5617.class_5618 ctx) {
        super(ctx);
    }

    @Inject(method = "render(Lnet/minecraft/entity/decoration/ItemFrameEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V",
            at = @At("HEAD"), cancellable = true)
    private void onRender(class_1533 entity, float yaw, float tickDelta,
                           class_4587 matrices, class_4597 vertexConsumers, int light,
                           CallbackInfo ci) {
        class_1799 item = entity.method_6940();
        // Empty stacks and every other item return early, so only the one item type is examined.
        if (item.method_7960() || !item.method_31574(class_1802.field_8145)) return;

        class_9280 cmd = item.method_57824(class_9334.field_49637);
        // A stack without the component renders normally.
        if (cmd == null) return;

        // Cancels only on an exact match with one of the three values.
        if (HELM_CMDS.contains(cmd.comp_2382())) {
            ci.cancel();
        }
    }
}

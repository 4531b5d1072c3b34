// Stand-in for Minecraft 1.21.1's PlayerEntityModel (net.minecraft.client.render.entity.model.PlayerEntityModel): the biped model plus the outer-layer parts that copy it; playerAnimator's animation poses it.
package net.minecraft;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

public class class_591<T extends class_1309> extends class_572<T> {
    /** leftSleeve */
    public final class_630 field_3484 = new class_630();
    /** rightSleeve */
    public final class_630 field_3486 = new class_630();
    /** leftPants */
    public final class_630 field_3482 = new class_630();
    /** rightPants */
    public final class_630 field_3479 = new class_630();
    /** jacket */
    public final class_630 field_3483 = new class_630();

    public class_591() {
    }

    /** setAngles: the biped pose, then the outer layer copies its inner part. */
    @Override
    public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        super.method_2819(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
        field_3482.method_17138(field_3397);
        field_3479.method_17138(field_3392);
        field_3484.method_17138(field_27433);
        field_3486.method_17138(field_3401);
        field_3483.method_17138(field_3391);
        // playerAnimator's model mixin: the player's active animation poses the parts, the outer layer follows.
        if (entity instanceof class_742 player && PlayerAnimationAccess.getAnimation(player).isActive()) {
            AnimationApplier emote = PlayerAnimationAccess.getAnimation(player);
            emote.updatePart("head", field_3398);
            field_3394.method_17138(field_3398);
            emote.updatePart("leftArm", field_27433);
            emote.updatePart("rightArm", field_3401);
            emote.updatePart("leftLeg", field_3397);
            emote.updatePart("rightLeg", field_3392);
            emote.updatePart("body", field_3391);
            field_3482.method_17138(field_3397);
            field_3479.method_17138(field_3392);
            field_3484.method_17138(field_27433);
            field_3486.method_17138(field_3401);
            field_3483.method_17138(field_3391);
        }
    }
}

// Stand-in for Minecraft 1.21.1's BipedEntityModel (net.minecraft.client.render.entity.model.BipedEntityModel): the biped parts and a simple head/limb pose.
package net.minecraft;

public class class_572<T extends class_1309> {
    /** head */
    public final class_630 field_3398 = new class_630();
    /** hat */
    public final class_630 field_3394 = new class_630();
    /** body */
    public final class_630 field_3391 = new class_630();
    /** rightArm */
    public final class_630 field_3401 = new class_630();
    /** leftArm */
    public final class_630 field_27433 = new class_630();
    /** rightLeg */
    public final class_630 field_3392 = new class_630();
    /** leftLeg */
    public final class_630 field_3397 = new class_630();

    public class_572() {
    }

    /**
     * setAngles(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch): head follows
     * the look (degrees in, radians stored), arms and legs swing with the limb angle; empty-handed arms face ahead (no yaw).
     */
    public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        final float rad = (float) (Math.PI / 180.0);
        field_3398.field_3675 = headYaw * rad;
        field_3398.field_3654 = headPitch * rad;
        field_3398.field_3674 = 0.0f;
        field_3391.field_3675 = 0.0f;
        field_3401.field_3654 = (float) Math.cos(limbAngle * 0.6662f + Math.PI) * 2.0f * limbDistance * 0.5f;
        field_27433.field_3654 = (float) Math.cos(limbAngle * 0.6662f) * 2.0f * limbDistance * 0.5f;
        field_3401.field_3674 = 0.0f;
        field_27433.field_3674 = 0.0f;
        field_3401.field_3675 = 0.0f;
        field_27433.field_3675 = 0.0f;
        field_3392.field_3654 = (float) Math.cos(limbAngle * 0.6662f) * 1.4f * limbDistance;
        field_3397.field_3654 = (float) Math.cos(limbAngle * 0.6662f + Math.PI) * 1.4f * limbDistance;
        field_3392.field_3675 = 0.0f;
        field_3397.field_3675 = 0.0f;
        field_3392.field_3674 = 0.0f;
        field_3397.field_3674 = 0.0f;
        field_3394.method_17138(field_3398);
    }
}

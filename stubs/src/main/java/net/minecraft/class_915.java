// Stand-in for Minecraft 1.21.1's ItemFrameEntityRenderer (net.minecraft.client.render.entity.ItemFrameEntityRenderer): item frame renderer with the render method the mixins target.
package net.minecraft;

public class class_915<T extends class_1533> extends class_897<T> {
    public class_915(class_5617.class_5618 ctx) {
        super(ctx);
    }

    /** render: no geometry in the stand-in. */
    @Override
    public void method_3936(T itemFrame, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        super.method_3936(itemFrame, yaw, tickDelta, matrices, vertexConsumers, light);
    }
}

// Stand-in for Minecraft 1.21.1's EntityRenderer (net.minecraft.client.render.entity.EntityRenderer): the base renderer with the render and light methods the mixins target.
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    protected class_897(class_5617.class_5618 ctx) {
    }

    /** render(entity, yaw, tickDelta, matrices, vertexConsumers, light): the base draws no geometry. */
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
    }

    /** getBlockLight: the world's block light at pos (fire makes an entity fully lit). */
    protected int method_24087(T entity, class_2338 pos) {
        return entity.method_5809() ? 15 : entity.method_37908().method_8314(class_1944.field_9282, pos);
    }
}

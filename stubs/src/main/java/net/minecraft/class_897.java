// Stand-in for Minecraft 1.21.1's EntityRenderer (net.minecraft.client.render.entity.EntityRenderer): the base renderer with the render, culling and light methods the dispatcher and the mixins use.
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    protected class_897(class_5617.class_5618 ctx) {
    }

    /** shouldRender: the entity's box, grown by half a block, is in the frustum. */
    public boolean method_3933(T entity, class_4604 frustum, double x, double y, double z) {
        return frustum.method_23093(entity.method_5829().method_1014(0.5));
    }

    /** render(entity, yaw, tickDelta, matrices, vertexConsumers, light): the base draws no geometry. */
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
    }

    /** getLight: block and sky light at the entity's eyes, packed. */
    public final int method_24088(T entity, float tickDelta) {
        class_2338 pos = class_2338.method_49638(entity.method_5836(tickDelta));
        return class_765.method_23687(method_24087(entity, pos), method_27950(entity, pos));
    }

    /** getSkyLight */
    protected int method_27950(T entity, class_2338 pos) {
        return entity.method_37908().method_8314(class_1944.field_9284, pos);
    }

    /** getBlockLight: the world's block light at pos (fire makes an entity fully lit). */
    protected int method_24087(T entity, class_2338 pos) {
        return entity.method_5809() ? 15 : entity.method_37908().method_8314(class_1944.field_9282, pos);
    }
}

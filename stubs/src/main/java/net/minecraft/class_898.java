// Stand-in for Minecraft 1.21.1's EntityRenderDispatcher (net.minecraft.client.render.entity.EntityRenderDispatcher): entity drawing entry point; draws nothing.
package net.minecraft;

public class class_898 {
    public class_898() {
    }

    /** render(entity, x, y, z, yaw, tickDelta, matrices, vertexConsumers, light): no entity renderers in the stand-in. */
    public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float tickDelta,
                                                   class_4587 matrices, class_4597 vertexConsumers, int light) {
    }
}

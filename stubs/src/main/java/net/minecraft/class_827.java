// Stand-in for Minecraft 1.21.1's BlockEntityRenderer (net.minecraft.client.render.block.entity.BlockEntityRenderer): the block entity render callback.
package net.minecraft;

public interface class_827<T extends class_2586> {
    /** render(entity, tickDelta, matrices, vertexConsumers, light, overlay) */
    void method_3569(T entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay);

    /** getRenderDistance */
    default int method_33893() {
        return 64;
    }
}

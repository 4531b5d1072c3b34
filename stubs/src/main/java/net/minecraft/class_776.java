// Stand-in for Minecraft 1.21.1's BlockRenderManager (net.minecraft.client.render.block.BlockRenderManager): model lookup and model drawing into consumers; fluids draw nothing.
package net.minecraft;

public class class_776 {
    private final class_773 blockModels;
    private final class_778 blockModelRenderer = new class_778();

    public class_776(class_773 blockModels) {
        this.blockModels = blockModels;
    }

    /** getModel */
    public class_1087 method_3349(class_2680 state) {
        return blockModels.method_3335(state);
    }

    /** getModelRenderer */
    public class_778 method_3350() {
        return blockModelRenderer;
    }

    /** renderFluid: no fluid geometry in the stand-in. */
    public void method_3352(class_2338 pos, class_1920 world, class_4588 vertexConsumer, class_2680 blockState, class_3610 fluidState) {
    }

    /** renderBlockAsEntity: the block's model, white, into its block layer. */
    public void method_3353(class_2680 state, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        blockModelRenderer.method_3367(matrices.method_23760(),
            vertexConsumers.getBuffer(class_4696.method_23679(state)), state, method_3349(state),
            1.0f, 1.0f, 1.0f, light, overlay);
    }
}

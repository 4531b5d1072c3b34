// Stand-in for Minecraft 1.21.1's BlockRenderManager (net.minecraft.client.render.block.BlockRenderManager): model lookup, model drawing into consumers and the fluid renderer's surface quads.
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

    /**
     * renderFluid, as the game's FluidRenderer: positions within the 16-block section, one quad for the top unless the
     * same fluid is above (a source's top stands 8/9 high, less 0.001, one under the same fluid full height), for the
     * bottom unless the same fluid is below, and for each side whose neighbour holds another fluid or none, leaving out
     * faces against an opaque full cube. Shaded by the face's brightness, lit by the brighter of the cell and the one
     * above; untinted, the corners not averaged with the neighbours' heights and no back faces.
     */
    public void method_3352(class_2338 pos, class_1920 world, class_4588 vertexConsumer, class_2680 blockState, class_3610 fluidState) {
        float x = pos.method_10263() & 15, y = pos.method_10264() & 15, z = pos.method_10260() & 15;
        float h = fluidState.method_15763(world, pos);
        int light = fluidLight(world, pos);
        if (showsFluidFace(world, pos, fluidState, class_2350.field_11036)) {
            float top = h - 0.001f, b = world.method_24852(class_2350.field_11036, true);
            fluidVertex(vertexConsumer, x, y + top, z, b, 0, 0, light);
            fluidVertex(vertexConsumer, x, y + top, z + 1, b, 0, 1, light);
            fluidVertex(vertexConsumer, x + 1, y + top, z + 1, b, 1, 1, light);
            fluidVertex(vertexConsumer, x + 1, y + top, z, b, 1, 0, light);
        }
        boolean bottom = showsFluidFace(world, pos, fluidState, class_2350.field_11033);
        float low = bottom ? 0.001f : 0.0f;
        if (bottom) {
            float b = world.method_24852(class_2350.field_11033, true);
            int below = fluidLight(world, new class_2338(pos.method_10263(), pos.method_10264() - 1, pos.method_10260()));
            fluidVertex(vertexConsumer, x, y + low, z + 1, b, 0, 1, below);
            fluidVertex(vertexConsumer, x, y + low, z, b, 0, 0, below);
            fluidVertex(vertexConsumer, x + 1, y + low, z, b, 1, 0, below);
            fluidVertex(vertexConsumer, x + 1, y + low, z + 1, b, 1, 1, below);
        }
        for (class_2350 side : new class_2350[] {class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034}) {
            if (!showsFluidFace(world, pos, fluidState, side)) continue;
            float b = world.method_24852(side.method_10148() == 0 ? class_2350.field_11043 : class_2350.field_11039, true);
            // From one top corner to the other along the side, 0.001 in from the block's face.
            float x0 = side == class_2350.field_11035 ? x + 1 : side == class_2350.field_11034 ? x + 0.999f : side == class_2350.field_11039 ? x + 0.001f : x;
            float x1 = side == class_2350.field_11043 ? x + 1 : side == class_2350.field_11034 ? x + 0.999f : side == class_2350.field_11039 ? x + 0.001f : x;
            float z0 = side == class_2350.field_11043 ? z + 0.001f : side == class_2350.field_11035 ? z + 0.999f : side == class_2350.field_11039 ? z + 1 : z;
            float z1 = side == class_2350.field_11043 ? z + 0.001f : side == class_2350.field_11035 ? z + 0.999f : side == class_2350.field_11034 ? z + 1 : z;
            float v = (1 - h) * 0.5f;
            fluidVertex(vertexConsumer, x0, y + h, z0, b, 0, v, light);
            fluidVertex(vertexConsumer, x1, y + h, z1, b, 0.5f, v, light);
            fluidVertex(vertexConsumer, x1, y + low, z1, b, 0.5f, 0.5f, light);
            fluidVertex(vertexConsumer, x0, y + low, z0, b, 0, 0.5f, light);
        }
    }

    /** The face toward a neighbour shows unless that cell holds the same fluid or is an opaque full cube. */
    private static boolean showsFluidFace(class_1920 world, class_2338 pos, class_3610 fluidState, class_2350 side) {
        class_2338 next = new class_2338(pos.method_10263() + side.method_10148(), pos.method_10264() + side.method_10164(),
            pos.method_10260() + side.method_10165());
        class_2680 neighbour = world.method_8320(next);
        return neighbour.method_26227().getFluid() != fluidState.getFluid()
            && !(neighbour.method_26225() && neighbour.method_26234(world, next));
    }

    /** The brighter block and sky light of the cell and the one above, packed. */
    private static int fluidLight(class_1920 world, class_2338 pos) {
        int here = class_761.method_23794(world, pos), above = class_761.method_23794(world, pos.method_10084());
        return Math.max(here & 0xFF, above & 0xFF) | Math.max(here >> 16 & 0xFF, above >> 16 & 0xFF) << 16;
    }

    private static void fluidVertex(class_4588 consumer, float x, float y, float z, float brightness, float u, float v, int light) {
        consumer.method_22912(x, y, z).method_22915(brightness, brightness, brightness, 1.0f).method_22913(u, v)
            .method_60803(light).method_22914(0.0f, 1.0f, 0.0f);
    }

    /** renderBlockAsEntity: the block's model, white, into its block layer. */
    public void method_3353(class_2680 state, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        blockModelRenderer.method_3367(matrices.method_23760(),
            vertexConsumers.getBuffer(class_4696.method_23679(state)), state, method_3349(state),
            1.0f, 1.0f, 1.0f, light, overlay);
    }
}

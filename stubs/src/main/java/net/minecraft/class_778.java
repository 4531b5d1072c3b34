// Stand-in for Minecraft 1.21.1's BlockModelRenderer (net.minecraft.client.render.block.BlockModelRenderer): emits a model's quads, flat-lit, into a vertex consumer.
package net.minecraft;

public class class_778 {
    private static final class_2350[] FACES = class_2350.values();

    public class_778() {
    }

    /** render(entry, consumer, state, model, r, g, b, light, overlay) */
    public void method_3367(class_4587.class_4665 entry, class_4588 consumer, class_2680 state, class_1087 model,
                            float red, float green, float blue, int light, int overlay) {
        class_5819 random = class_5819.method_43049(42L);
        float[] brightness = {1.0f, 1.0f, 1.0f, 1.0f};
        int[] lights = {light, light, light, light};
        for (class_2350 face : FACES) {
            random.method_43052(42L);
            for (class_777 quad : model.method_4707(state, face, random)) {
                consumer.method_22920(entry, quad, brightness, red, green, blue, 1.0f, lights, overlay, false);
            }
        }
        random.method_43052(42L);
        for (class_777 quad : model.method_4707(state, null, random)) {
            consumer.method_22920(entry, quad, brightness, red, green, blue, 1.0f, lights, overlay, false);
        }
    }
}

// Stand-in for Minecraft 1.21.1's WorldRenderer (net.minecraft.client.render.WorldRenderer): light lookups for the mod; the world passes draw nothing.
package net.minecraft;

import org.joml.Matrix4f;

public class class_761 {
    /** Fog distance (blocks) used by the stand-in render pass: 12 chunks. */
    private static final float VIEW_DISTANCE = 192.0f;

    /** getLightmapCoordinates: sky and block light at pos (block light at least the state's luminance), packed. */
    public static int method_23794(class_1920 world, class_2338 pos) {
        int sky = world.method_8314(class_1944.field_9284, pos);
        int block = world.method_8314(class_1944.field_9282, pos);
        int luminance = world.method_8320(pos).method_26213();
        if (block < luminance) block = luminance;
        return class_765.method_23687(block, sky);
    }

    /** render: only the terrain fog is applied, as the game does at this point. */
    public void method_22710(class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
                             class_757 gameRenderer, class_765 lightmapTextureManager,
                             Matrix4f positionMatrix, Matrix4f projectionMatrix) {
        class_758.method_3211(camera, class_758.class_4596.field_20946, VIEW_DISTANCE, false,
            tickCounter.method_60637(false));
    }

    /** tickRainSplashing: no rain particles in the stand-in. */
    public void method_22713(class_4184 camera) {
    }
}

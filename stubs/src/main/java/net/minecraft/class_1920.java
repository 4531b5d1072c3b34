// Stand-in for Minecraft 1.21.1's BlockRenderView (net.minecraft.world.BlockRenderView): a BlockView with light, shading and tint lookups.
package net.minecraft;

public interface class_1920 extends class_1922 {
    /** getBrightness: face shading of a direction. */
    float method_24852(class_2350 direction, boolean shaded);

    /** getLightingProvider */
    class_3568 method_22336();

    /** getColor: tint at a position from the resolver. */
    int method_23752(class_2338 pos, class_6539 colorResolver);

    /** getLightLevel: the stored level of one light channel at a block. */
    default int method_8314(class_1944 type, class_2338 pos) {
        return method_22336().getLight(type, pos.method_10263(), pos.method_10264(), pos.method_10260());
    }
}

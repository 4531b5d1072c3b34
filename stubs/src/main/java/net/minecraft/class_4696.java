// Stand-in for Minecraft 1.21.1's RenderLayers (net.minecraft.client.render.RenderLayers): block states to their render layer.
package net.minecraft;

public class class_4696 {
    /**
     * getBlockLayer. The game reads a per-block table that the stand-in does not have, so every
     * block state maps to the solid layer (the game's default).
     */
    public static class_1921 method_23679(class_2680 state) {
        return class_1921.method_23577();
    }
}

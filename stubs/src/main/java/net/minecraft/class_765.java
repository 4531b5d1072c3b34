// Stand-in for Minecraft 1.21.1's LightmapTextureManager (net.minecraft.client.render.LightmapTextureManager): packed-light math; enabling the lightmap does nothing.
package net.minecraft;

public class class_765 {
    public class_765() {
    }

    /** pack(blockLight, skyLight) */
    public static int method_23687(int block, int sky) {
        return block << 4 | sky << 20;
    }

    /** getBlockLightCoordinates */
    public static int method_24186(int light) {
        return (light & 0xFFFF) >> 4;
    }

    /** getSkyLightCoordinates */
    public static int method_24187(int light) {
        return light >> 20 & 0xFFFF;
    }

    /** enable */
    public void method_3316() {
    }
}

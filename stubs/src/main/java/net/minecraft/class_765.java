// Stand-in for Minecraft 1.21.1's LightmapTextureManager (net.minecraft.client.render.LightmapTextureManager): packed-light math and the lightmap image its update fills; enabling the lightmap does nothing.
package net.minecraft;

public class class_765 {
    /** image: the 16 x 16 lightmap, block light across, sky light down. */
    private final class_1011 field_4133 = new class_1011(16, 16, false);

    public class_765() {
    }

    /**
     * update: each texel is grey at the brighter of its block and sky light levels, on the game's brightness curve
     * (level / 15 as f, then f / (4 - 3f)); no flicker, night, gamma or effects in the stand-in.
     */
    public void method_3313(float delta) {
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                float f = Math.max(block, sky) / 15.0F;
                int grey = (int) (255.0F * f / (4.0F - 3.0F * f));
                field_4133.method_4305(block, sky, 0xFF000000 | grey << 16 | grey << 8 | grey);
            }
        }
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

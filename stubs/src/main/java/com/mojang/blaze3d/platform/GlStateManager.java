// Stand-in for Minecraft 1.21.1's GlStateManager (com.mojang.blaze3d.platform.GlStateManager): a record of the GL state the stand-ins read back (texture units, blend function, culling, colour mask); no GL calls.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private static int activeTexture = 0x84C0; // GL_TEXTURE0
    private static final int[] boundTextures = new int[12];
    private static final int[] blendFunc = {1, 0, 1, 0};
    private static boolean cull;
    private static final boolean[] colorMask = {true, true, true, true};

    private GlStateManager() {
    }

    public static void _activeTexture(int texture) {
        activeTexture = texture;
    }

    public static int _getActiveTexture() {
        return activeTexture;
    }

    public static void _bindTexture(int texture) {
        int unit = activeTexture - 0x84C0;
        if (unit >= 0 && unit < boundTextures.length) boundTextures[unit] = texture;
    }

    public static int getBoundTexture(int unit) {
        return unit >= 0 && unit < boundTextures.length ? boundTextures[unit] : 0;
    }

    /**
     * This stub makes no GL calls, so the blend and depth toggles below do nothing; Minecraft's
     * GlStateManager calls glEnable or glDisable and caches the state.
     */
    public static void _enableBlend() {
    }

    public static void _disableBlend() {
    }

    public static void _blendFuncSeparate(int srcFactorRGB, int dstFactorRGB, int srcFactorAlpha, int dstFactorAlpha) {
        blendFunc[0] = srcFactorRGB;
        blendFunc[1] = dstFactorRGB;
        blendFunc[2] = srcFactorAlpha;
        blendFunc[3] = dstFactorAlpha;
    }

    public static void _enableDepthTest() {
    }

    public static void _disableDepthTest() {
    }

    public static void _depthFunc(int func) {
    }

    public static void _depthMask(boolean mask) {
    }

    public static void _enableCull() {
        cull = true;
    }

    public static void _disableCull() {
        cull = false;
    }

    public static boolean isCullEnabled() {
        return cull;
    }

    public static void _colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        colorMask[0] = red;
        colorMask[1] = green;
        colorMask[2] = blue;
        colorMask[3] = alpha;
    }

    /** GlStateManager.DstFactor, with its GL value. */
    public enum class_4534 {
        /**
         * Only two GL destination factors exist here, whereas Minecraft's DstFactor lists all of
         * them.
         */
        ONE_MINUS_SRC_ALPHA(0x0303),
        ZERO(0);

        public final int value;

        class_4534(int value) {
            this.value = value;
        }
    }

    /** GlStateManager.SrcFactor, with its GL value. */
    public enum class_4535 {
        ONE(1),
        SRC_ALPHA(0x0302);

        public final int value;

        class_4535(int value) {
            this.value = value;
        }
    }
}

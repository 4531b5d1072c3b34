// Stand-in for LWJGL 3's OpenGL 1.1 bindings (org.lwjgl.opengl.GL11): there is no GL context here; the calls the mod makes read and write GlStateManager's record of the GL state, hand out texture names, keep their sizes and draw nothing.
package org.lwjgl.opengl;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.FloatBuffer;

public class GL11 {
    public static final int GL_TEXTURE_2D = 0x0DE1, GL_TEXTURE_BINDING_2D = 0x8069, GL_NEAREST = 0x2600,
            GL_LEQUAL = 0x0203, GL_TEXTURE_MIN_FILTER = 0x2801, GL_TEXTURE_MAG_FILTER = 0x2800,
            GL_UNPACK_ROW_LENGTH = 0x0CF2, GL_UNPACK_SKIP_ROWS = 0x0CF3, GL_UNPACK_SKIP_PIXELS = 0x0CF4,
            GL_UNPACK_ALIGNMENT = 0x0CF5, GL_TEXTURE_WIDTH = 0x1000, GL_TEXTURE_HEIGHT = 0x1001, GL_RGBA = 0x1908,
            GL_FLOAT = 0x1406, GL_CULL_FACE = 0x0B44;

    private static int names;
    /** Width and height of each texture's level 0, by name. */
    private static final java.util.Map<Integer, int[]> sizes = new java.util.HashMap<>();

    protected GL11() {}

    public static int glGetInteger(int pname) {
        int active = GlStateManager._getActiveTexture();
        if (pname == GL13.GL_ACTIVE_TEXTURE) return active;
        return pname == GL_TEXTURE_BINDING_2D ? GlStateManager.getBoundTexture(active - GL13.GL_TEXTURE0) : 0;
    }

    public static void glBindTexture(int target, int texture) {
        GlStateManager._bindTexture(texture);
    }

    public static int glGenTextures() {
        return ++names;
    }

    public static void glDeleteTextures(int texture) {}

    /** The bound texture's size as glTexImage2D gave it (level 0 only); 0 for any other. */
    public static int glGetTexLevelParameteri(int target, int level, int pname) {
        int[] size = level == 0 ? sizes.get(glGetInteger(GL_TEXTURE_BINDING_2D)) : null;
        if (size == null) return 0;
        return pname == GL_TEXTURE_WIDTH ? size[0] : pname == GL_TEXTURE_HEIGHT ? size[1] : 0;
    }

    /** Keeps the bound texture's level 0 size; no image is kept. */
    public static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border,
            int format, int type, FloatBuffer pixels) {
        if (level == 0) sizes.put(glGetInteger(GL_TEXTURE_BINDING_2D), new int[] {width, height});
    }

    /** Only culling is asked for. */
    public static boolean glIsEnabled(int cap) {
        return cap == GL_CULL_FACE && GlStateManager.isCullEnabled();
    }

    public static void glTexParameteri(int target, int pname, int param) {}

    public static void glPixelStorei(int pname, int param) {}

    public static void glCopyTexImage2D(int target, int level, int internalFormat, int x, int y, int width, int height,
            int border) {}

    public static void glCopyTexSubImage2D(int target, int level, int xOffset, int yOffset, int x, int y, int width,
            int height) {}

    public static void glTexSubImage2D(int target, int level, int xOffset, int yOffset, int width, int height,
            int format, int type, FloatBuffer pixels) {}
}

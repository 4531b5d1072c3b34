// Stand-in for LWJGL 3's OpenGL 1.3 bindings (org.lwjgl.opengl.GL13): the active texture unit, kept in GlStateManager's record.
package org.lwjgl.opengl;

import com.mojang.blaze3d.platform.GlStateManager;

public class GL13 extends GL11 {
    public static final int GL_TEXTURE0 = 0x84C0, GL_ACTIVE_TEXTURE = 0x84E0;

    protected GL13() {}

    public static void glActiveTexture(int texture) {
        GlStateManager._activeTexture(texture);
    }
}

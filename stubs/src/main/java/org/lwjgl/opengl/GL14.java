// Stand-in for LWJGL 3's OpenGL 1.4 bindings (org.lwjgl.opengl.GL14): the one constant the mod names.
package org.lwjgl.opengl;

public class GL14 extends GL13 {
    public static final int GL_TEXTURE_COMPARE_MODE = 0x884C;

    protected GL14() {}
}

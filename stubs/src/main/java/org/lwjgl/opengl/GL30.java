// Stand-in for LWJGL 3's OpenGL 3.0 bindings (org.lwjgl.opengl.GL30): the one constant the mod names.
package org.lwjgl.opengl;

public class GL30 extends GL14 {
    public static final int GL_DEPTH_COMPONENT32F = 0x8CAC;

    protected GL30() {}
}

// Stand-in for Iris's RenderTarget: one colortex target, a main texture of the given size (RGBA float).
package net.irisshaders.iris.targets;

import org.lwjgl.opengl.GL11;

public class RenderTarget {
    private final int mainTexture;

    public RenderTarget(int width, int height) {
        this.mainTexture = GL11.glGenTextures();
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, mainTexture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
    }

    public int getMainTexture() {
        return mainTexture;
    }
}

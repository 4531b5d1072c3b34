// Stand-in for Minecraft 1.21.1's BakedQuad (net.minecraft.client.render.model.BakedQuad): packed vertex data (8 ints a vertex) with face, tint index and shading flag.
package net.minecraft;

public class class_777 {
    protected final int[] vertexData;
    protected final int colorIndex;
    protected final class_2350 face;
    private final boolean shade;

    public class_777(int[] vertexData, int colorIndex, class_2350 face, class_1058 sprite, boolean shade) {
        this.vertexData = vertexData;
        this.colorIndex = colorIndex;
        this.face = face;
        this.shade = shade;
    }

    /** getVertexData */
    public int[] method_3357() {
        return vertexData;
    }

    /** hasColor */
    public boolean method_3360() {
        return colorIndex != -1;
    }

    /** getColorIndex */
    public int method_3359() {
        return colorIndex;
    }

    /** getFace */
    public class_2350 method_3358() {
        return face;
    }

    /** hasShade */
    public boolean method_24874() {
        return shade;
    }
}

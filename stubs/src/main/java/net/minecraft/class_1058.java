// Stand-in for Minecraft 1.21.1's Sprite (net.minecraft.client.texture.Sprite): a named UV rectangle in an atlas.
package net.minecraft;

public class class_1058 {
    private final float minU;
    private final float maxU;
    private final float minV;
    private final float maxV;

    public class_1058(class_2960 id, float minU, float maxU, float minV, float maxV) {
        this.minU = minU;
        this.maxU = maxU;
        this.minV = minV;
        this.maxV = maxV;
    }

    /** getMinU */
    public float method_4594() {
        return minU;
    }

    /** getMaxU */
    public float method_4577() {
        return maxU;
    }

    /** getMinV */
    public float method_4593() {
        return minV;
    }

    /** getMaxV */
    public float method_4575() {
        return maxV;
    }
}

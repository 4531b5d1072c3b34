// Stand-in for Minecraft 1.21.1's NativeImage (net.minecraft.client.texture.NativeImage): an image's pixels kept in
// an int array (ABGR), no native memory.
package net.minecraft;

public class class_1011 {
    private final int width;
    private final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    /** setColor: the pixel at x, y (ABGR). */
    public void method_4305(int x, int y, int color) {
        pixels[y * width + x] = color;
    }

    /** getColor. */
    public int method_4315(int x, int y) {
        return pixels[y * width + x];
    }
}

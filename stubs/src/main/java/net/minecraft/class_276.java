// Stand-in for Minecraft 1.21.1's Framebuffer (net.minecraft.client.gl.Framebuffer): its texture size; binding does nothing.
package net.minecraft;

public class class_276 {
    /** textureWidth */
    public int field_1482;
    /** textureHeight */
    public int field_1481;

    /** A framebuffer of the default window size, 854 x 480. */
    public class_276() {
        this(854, 480);
    }

    public class_276(int width, int height) {
        this.field_1482 = width;
        this.field_1481 = height;
    }

    /** beginWrite(setViewport) */
    public void method_1235(boolean setViewport) {
    }
}

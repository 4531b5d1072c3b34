// Stand-in for Minecraft 1.21.1's Window (net.minecraft.client.util.Window): window handle and GUI-scaled size; no real window is opened.
package net.minecraft;

public class class_1041 {
    private final long handle;
    private int framebufferWidth;
    private int framebufferHeight;
    private double scaleFactor = 1.0;

    public class_1041(long handle, int width, int height) {
        this.handle = handle;
        this.framebufferWidth = width;
        this.framebufferHeight = height;
    }

    /** getHandle: the GLFW window handle the input callbacks carry. */
    public long method_4490() {
        return handle;
    }

    /** getWidth: the window's size in pixels (the framebuffer's here). */
    public int method_4480() {
        return framebufferWidth;
    }

    /** getHeight. */
    public int method_4507() {
        return framebufferHeight;
    }

    /** getScaledWidth. */
    public int method_4486() {
        return (int) Math.ceil(framebufferWidth / scaleFactor);
    }

    /** getScaledHeight. */
    public int method_4502() {
        return (int) Math.ceil(framebufferHeight / scaleFactor);
    }
}

// Stand-in for Minecraft 1.21.1's BufferRenderer (net.minecraft.client.render.BufferRenderer): "draws" by counting vertices and closing the buffer.
package net.minecraft;

public class class_286 {
    private static long drawnVertices;

    /** drawWithGlobalProgram */
    public static void method_43433(class_9801 buffer) {
        drawnVertices += buffer.getVertexCount();
        buffer.close();
    }

    public static long getDrawnVertices() {
        return drawnVertices;
    }
}

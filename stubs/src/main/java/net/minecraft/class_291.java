// Stand-in for Minecraft 1.21.1's VertexBuffer (net.minecraft.client.gl.VertexBuffer): records what was uploaded and drawn (the vertices drawn in all and the last program drawn with); no GL buffer.
package net.minecraft;

import org.joml.Matrix4f;

public class class_291 implements AutoCloseable {
    private static class_291 bound;
    /** Vertices drawn by all vertex buffers so far. */
    public static long drawnVertices;
    /** The program of the last draw. */
    public static class_5944 drawnWith;

    private int vertexCount;
    private int drawCount;
    private boolean closed;

    public class_291(class_8555 usage) {
    }

    /** upload: keeps the vertex count, then closes the built buffer. */
    public void method_1352(class_9801 buffer) {
        if (closed) return;
        vertexCount = buffer.getVertexCount();
        buffer.close();
    }

    /** bind */
    public void method_1353() {
        bound = this;
    }

    /** unbind */
    public static void method_1354() {
        bound = null;
    }

    /** draw(modelView, projection, program) */
    public void method_34427(Matrix4f viewMatrix, Matrix4f projectionMatrix, class_5944 program) {
        if (closed || vertexCount == 0) return;
        drawCount++;
        drawnVertices += vertexCount;
        drawnWith = program;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    @Override
    public void close() {
        closed = true;
        if (bound == this) bound = null;
    }

    /** VertexBuffer.Usage */
    public enum class_8555 {
        /** STATIC */
        field_44793,
        /** DYNAMIC */
        field_44794
    }
}

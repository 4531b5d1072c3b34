// Stand-in for Minecraft 1.21.1's BufferBuilder (net.minecraft.client.render.BufferBuilder): records vertex positions and counts vertices; nothing is sent to the GPU.
package net.minecraft;

import java.util.Arrays;

public class class_287 implements class_4588 {
    private final class_293.class_5596 drawMode;
    private final class_293 format;
    private float[] positions = new float[48];
    private int vertexCount;
    private boolean building = true;

    public class_287(class_9799 allocator, class_293.class_5596 drawMode, class_293 format) {
        this.drawMode = drawMode;
        this.format = format;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        int o = vertexCount * 3;
        if (o + 3 > positions.length) positions = Arrays.copyOf(positions, positions.length * 2);
        positions[o] = x;
        positions[o + 1] = y;
        positions[o + 2] = z;
        vertexCount++;
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) {
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        return this;
    }

    /** endNullable: the built buffer, or null when no vertex was added. */
    public class_9801 method_60794() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        if (vertexCount == 0) return null;
        return new class_9801(drawMode, format, vertexCount, Arrays.copyOf(positions, vertexCount * 3));
    }

    /** end: like endNullable, but an empty builder is an error as in the game. */
    public class_9801 method_60800() {
        class_9801 built = method_60794();
        if (built == null) throw new IllegalStateException("BufferBuilder was empty");
        return built;
    }
}

// Stand-in for Minecraft 1.21.1's BuiltBuffer (net.minecraft.client.render.BuiltBuffer): the finished vertices of a BufferBuilder (positions kept, so quads can be sorted).
package net.minecraft;

import org.joml.Vector3f;

public class class_9801 implements AutoCloseable {
    private final class_293.class_5596 drawMode;
    private final int vertexCount;
    private float[] positions;

    class_9801(class_293.class_5596 drawMode, class_293 format, int vertexCount, float[] positions) {
        this.drawMode = drawMode;
        this.vertexCount = vertexCount;
        this.positions = positions;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    /** Vertex positions, three floats a vertex, in their current order. */
    public float[] getPositions() {
        return positions;
    }

    /**
     * sortQuads: reorders the primitives (by their centroids) with the sorter and returns that order.
     * (The real return type, BuiltBuffer.SortState, has no intermediary name in the mappings.)
     */
    public SortState method_60819(class_9799 allocator, class_8251 sorter) {
        int per = drawMode.firstVertexCount;
        int prims = vertexCount / per;
        Vector3f[] centroids = new Vector3f[prims];
        for (int p = 0; p < prims; p++) {
            Vector3f c = new Vector3f();
            for (int v = 0; v < per; v++) {
                int o = (p * per + v) * 3;
                c.add(positions[o], positions[o + 1], positions[o + 2]);
            }
            centroids[p] = c.div(per);
        }
        int[] order = sorter.sort(centroids);
        float[] sorted = positions.clone();
        for (int i = 0; i < order.length; i++) {
            System.arraycopy(positions, order[i] * per * 3, sorted, i * per * 3, per * 3);
        }
        positions = sorted;
        return new SortState(centroids, order);
    }

    @Override
    public void close() {
    }

    /** BuiltBuffer.SortState: the centroids and the order they were sorted into. */
    public record SortState(Vector3f[] centroids, int[] order) {
    }
}

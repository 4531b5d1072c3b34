// Stand-in for Minecraft 1.21.1's VertexSorter (com.mojang.blaze3d.systems.VertexSorter): orders primitives by their centroids.
package net.minecraft;

import org.joml.Vector3f;

@FunctionalInterface
public interface class_8251 {
    /** BY_DISTANCE: farthest from the origin first. */
    class_8251 field_43360 = method_49906(0.0f, 0.0f, 0.0f);

    /** Returns the primitive indices in drawing order. */
    int[] sort(Vector3f[] centroids);

    /** byDistance: farthest from (x, y, z) first, so translucent primitives draw back to front. */
    static class_8251 method_49906(float x, float y, float z) {
        return centroids -> {
            int n = centroids.length;
            float[] dist = new float[n];
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) {
                Vector3f c = centroids[i];
                float dx = c.x() - x, dy = c.y() - y, dz = c.z() - z;
                dist[i] = dx * dx + dy * dy + dz * dz;
                order[i] = i;
            }
            java.util.Arrays.sort(order, (a, b) -> Float.compare(dist[b], dist[a]));
            int[] out = new int[n];
            for (int i = 0; i < n; i++) out[i] = order[i];
            return out;
        };
    }
}

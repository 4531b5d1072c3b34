// Stand-in for Minecraft 1.21.1's VertexConsumer (net.minecraft.client.render.VertexConsumer): the vertex builder interface; the convenience overloads are worked out here.
package net.minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface class_4588 {
    /** vertex(x, y, z) starts a vertex. */
    class_4588 method_22912(float x, float y, float z);

    /** color(r, g, b, a) with 0-255 channels. */
    class_4588 method_1336(int red, int green, int blue, int alpha);

    /** texture(u, v) */
    class_4588 method_22913(float u, float v);

    /** overlay(u, v) */
    class_4588 method_60796(int u, int v);

    /** light(u, v) */
    class_4588 method_22921(int u, int v);

    /** normal(x, y, z) */
    class_4588 method_22914(float x, float y, float z);

    /** vertex(x, y, z, color, u, v, overlay, light, nx, ny, nz): one whole vertex. */
    default void method_23919(float x, float y, float z, int color, float u, float v,
                              int overlay, int light, float normalX, float normalY, float normalZ) {
        method_22912(x, y, z);
        method_39415(color);
        method_22913(u, v);
        method_22922(overlay);
        method_60803(light);
        method_22914(normalX, normalY, normalZ);
    }

    /** color(r, g, b, a) with 0-1 channels. */
    default class_4588 method_22915(float red, float green, float blue, float alpha) {
        return method_1336((int) (red * 255.0f), (int) (green * 255.0f), (int) (blue * 255.0f), (int) (alpha * 255.0f));
    }

    /** color(argb) */
    default class_4588 method_39415(int argb) {
        return method_1336(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    /** light(packed) */
    default class_4588 method_60803(int packedLight) {
        return method_22921(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    /** overlay(packed) */
    default class_4588 method_22922(int packedOverlay) {
        return method_60796(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    /** vertex(matrix, x, y, z): the position transformed by the matrix. */
    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        Vector3f v = matrix.transformPosition(x, y, z, new Vector3f());
        return method_22912(v.x(), v.y(), v.z());
    }

    /** normal(entry, x, y, z): the normal transformed by the entry's normal matrix. */
    default class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) {
        Vector3f n = entry.method_23762().transform(x, y, z, new Vector3f());
        return method_22914(n.x(), n.y(), n.z());
    }

    /**
     * quad(entry, quad, brightness[4], r, g, b, a, lights[4], overlay, useQuadColor): emits the four
     * vertices of a baked quad (8 ints a vertex: x y z colour u v light normal), posed by the entry.
     */
    default void method_22920(class_4587.class_4665 entry, class_777 quad, float[] brightness,
                              float red, float green, float blue, float alpha,
                              int[] lights, int overlay, boolean useQuadColorData) {
        int[] data = quad.method_3357();
        int count = data.length / 8;
        Vector3f face = quad.method_3358() == null ? new Vector3f(0, 1, 0)
            : new Vector3f(quad.method_3358().method_10148(), quad.method_3358().method_10164(), quad.method_3358().method_10165());
        Matrix4f pose = entry.method_23761();
        Matrix3f normalMatrix = entry.method_23762();
        Vector3f normal = normalMatrix.transform(face, new Vector3f());
        for (int i = 0; i < count; i++) {
            int o = i * 8;
            float x = Float.intBitsToFloat(data[o]);
            float y = Float.intBitsToFloat(data[o + 1]);
            float z = Float.intBitsToFloat(data[o + 2]);
            float shade = brightness != null && i < brightness.length ? brightness[i] : 1.0f;
            float r, g, b;
            if (useQuadColorData) {
                int c = data[o + 3];
                r = (c & 0xFF) / 255.0f * shade * red;
                g = (c >> 8 & 0xFF) / 255.0f * shade * green;
                b = (c >> 16 & 0xFF) / 255.0f * shade * blue;
            } else {
                r = shade * red;
                g = shade * green;
                b = shade * blue;
            }
            float u = Float.intBitsToFloat(data[o + 4]);
            float v = Float.intBitsToFloat(data[o + 5]);
            int light = lights != null && i < lights.length ? lights[i] : 0;
            Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
            int argb = ((int) (alpha * 255.0f) & 0xFF) << 24 | ((int) (r * 255.0f) & 0xFF) << 16
                | ((int) (g * 255.0f) & 0xFF) << 8 | ((int) (b * 255.0f) & 0xFF);
            method_23919(p.x(), p.y(), p.z(), argb, u, v, overlay, light, normal.x(), normal.y(), normal.z());
        }
    }
}

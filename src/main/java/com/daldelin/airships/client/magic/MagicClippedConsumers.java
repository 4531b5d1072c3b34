package com.daldelin.airships.client.magic;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_293;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/**
 * Buffer source that clips the triangles and quads it receives against a vertical plane
 * placed relative to the ship and oriented by the camera yaw. Layers with other draw modes
 * are passed to the target unchanged.
 */
public final class MagicClippedConsumers implements class_4597 {

    // Horizontal plane normal, pointing to the kept side.
    private final double nx, nz;
    // Offset of the plane along the normal.
    private final double d;

    private final class_4597 target;

    private final Map<class_1921, Clip> layers = new IdentityHashMap<>();

    /**
     * @param ship point the plane is placed relative to
     * @param cut  shift of the plane along the view direction
     * @param keep +1: keep geometry beyond the plane along the view direction, -1: keep the near side
     */
    public MagicClippedConsumers(class_4597 target, class_243 ship, class_243 camera, float yaw,
                                 double cut, int keep) {
        this.target = target;
        double r = Math.toRadians(yaw);
        // A unit normal scaled by keep. For example, yaw 90 with keep +1 gives (-1, 0).
        this.nx = -Math.sin(r) * keep;
        this.nz = Math.cos(r) * keep;
        // Along the view direction the plane sits at view·(ship - camera) + cut + 0.02 for both
        // keep values. The margin's sign follows keep so that the two sides split along one plane.
        // For example, a ship 10 ahead with cut 2 puts the plane at 12.02.
        this.d = nx * (ship.field_1352 - camera.field_1352) + nz * (ship.field_1350 - camera.field_1350)
            + cut * keep + (keep < 0 ? -0.02 : 0.02);
    }

    @Override
    public class_4588 getBuffer(class_1921 type) {
        // 4-vertex layers are quads and 3-vertex layers are triangles. Every other draw mode
        // passes through unclipped.
        int size = type.method_23033() == class_293.class_5596.field_27382 ? 4
            : type.method_23033() == class_293.class_5596.field_27379 ? 3 : 0;
        // One Clip per layer instance, keyed by identity.
        return size == 0 ? target.getBuffer(type) : layers.computeIfAbsent(type, t -> new Clip(t, size));
    }

    /** Flushes the pending vertex of every layer and forgets the layers. */
    public void finish() {
        // Only a pending vertex that completes a primitive is emitted. Partial primitives are
        // dropped along with their Clip.
        for (Clip c : layers.values()) c.flushVertex();
        layers.clear();
    }

    private final class Clip implements class_4588 {

        private final class_1921 layer;
        private final int size;
        private final List<float[]> vertices = new ArrayList<>(4);
        private float[] v;

        Clip(class_1921 layer, int size) {
            this.layer = layer;
            this.size = size;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            // A vertex is committed only when the next one starts or on finish, so the setters
            // below can still fill it.
            flushVertex();
            // Indices 0-2 hold the position and 3-6 the colour. The pairs 7-8, 9-10 and 11-12 and
            // the triple 13-15 are filled by the setters below. Until a setter runs they keep
            // these defaults.
            v = new float[] {
                x, y, z,
                255, 255, 255, 255,
                0, 0,
                0, 10,
                240, 240,
                0, 1, 0
            };
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            v[3] = r;
            v[4] = g;
            v[5] = b;
            v[6] = a;
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float t) {
            v[7] = u;
            v[8] = t;
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int t) {
            v[9] = u;
            v[10] = t;
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int t) {
            v[11] = u;
            v[12] = t;
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            v[13] = x;
            v[14] = y;
            v[15] = z;
            return this;
        }

        /** Moves the pending vertex into the current primitive and emits the primitive once complete. */
        void flushVertex() {
            if (v == null) return;
            vertices.add(v);
            v = null;
            if (vertices.size() != size) return;

            // Sutherland-Hodgman clipping against a single plane.
            List<float[]> out = new ArrayList<>(6);
            // Starting from the last vertex makes the closing edge back to the first vertex get
            // tested too.
            float[] p = vertices.getLast();
            double dp = distance(p);
            for (float[] q : vertices) {
                double dq = distance(q);
                // A vertex lying exactly on the plane counts as kept.
                if (dp >= 0 != dq >= 0) out.add(intersect(p, q, dp, dq));
                if (dq >= 0) out.add(q);
                p = q;
                dp = dq;
            }
            // Fewer than 3 vertices means the primitive lay wholly on the cut side. A clipped quad
            // can become a pentagon, which yields 3 fan triangles and so 12 emitted vertices.
            if (out.size() >= 3) {
                // Emit the clipped polygon as a fan around its first vertex; for quad layers the
                // last vertex is repeated so each triangle forms a degenerate quad.
                class_4588 to = target.getBuffer(layer);
                for (int i = 1; i < out.size() - 1; i++) {
                    emit(to, out.getFirst());
                    emit(to, out.get(i));
                    emit(to, out.get(i + 1));
                    if (size == 4) emit(to, out.get(i + 1));
                }
            }
            vertices.clear();
        }

        private double distance(float[] v) {
            return nx * v[0] + nz * v[2] - d;
        }

        private float[] intersect(float[] a, float[] b, double da, double db) {
            // The signs differ, so the denominator is nonzero and t lies in [0, 1). For example,
            // da 1 and db -3 give t 0.25. All 16 attributes are interpolated.
            double t = da / (da - db);
            float[] r = new float[16];
            for (int i = 0; i < r.length; i++) r[i] = (float) (a[i] + (b[i] - a[i]) * t);
            return r;
        }

        private void emit(class_4588 to, float[] a) {
            // Interpolated integer attributes are truncated by these casts.
            to.method_22912(a[0], a[1], a[2]).method_1336((int) a[3], (int) a[4], (int) a[5], (int) a[6])
                .method_22913(a[7], a[8]).method_60796((int) a[9], (int) a[10])
                .method_22921((int) a[11], (int) a[12])
                .method_22914(a[13], a[14], a[15]);
        }
    }
}

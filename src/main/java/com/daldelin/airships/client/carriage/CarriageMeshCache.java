/*
 * Bakes every cube of a model's bones into flat per-quad arrays in bone space, so each frame only
 * needs the bone pose applied. prepare must run before emit, and it rebakes only when the baked
 * model instance or the glass V range changes. The map is keyed by bone identity, so bones that
 * prepare did not bake are not found, and emit reports false for them. Each quad carries a flag
 * byte that chooses the glass or opaque consumer and forces a positive sign on some normal
 * components for flat cubes.
 */
package com.daldelin.airships.client.carriage;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtil;

/** Per-bone cache of baked cube quads, split into opaque and glass by texture V range. */
final class CarriageMeshCache {
    /**
     * Bit flags OR-ed into one byte per quad.
     */
    private static final int GLASS = 1, FLIP_X = 2, FLIP_Y = 4, FLIP_Z = 8;
    private final Map<GeoBone, Mesh> meshes = new IdentityHashMap<>();
    private BakedGeoModel model;
    private float glassStart, glassEnd;

    void prepare(BakedGeoModel baked, float glassStartV, float glassEndV) {
        // Reference comparison on the model, so an equal but different baked instance still
        // rebakes.
        if (baked == model && glassStartV == glassStart && glassEndV == glassEnd) return;
        meshes.clear();
        model = baked;
        glassStart = glassStartV;
        glassEnd = glassEndV;
        for (GeoBone bone : baked.topLevelBones()) bake(bone);
    }

    private void bake(GeoBone bone) {
        // Bones without cubes get no mesh, but their children are still visited.
        if (!bone.getCubes().isEmpty()) meshes.put(bone, Mesh.of(bone, glassStart, glassEnd));
        for (GeoBone child : bone.getChildBones()) bake(child);
    }

    boolean emit(GeoBone bone, class_4587.class_4665 pose, class_4588 opaque,
        class_4588 glass, int light, int overlay, int color) {
        Mesh mesh = meshes.get(bone);
        // False means the bone has no cached mesh, either because it has no cubes or because it
        // was not baked for the current model.
        if (mesh == null) return false;
        // With no glass consumer, glass quads go to the opaque one.
        mesh.emit(pose.method_23761(), pose.method_23762(), opaque, glass == null ? opaque : glass,
            light, overlay, color);
        return true;
    }

    private static final class Mesh {
        final int quads;
        final float[] pos, uv, normal;
        final byte[] flags;

        private Mesh(int quads, float[] pos, float[] uv, float[] normal, byte[] flags) {
            this.quads = quads; this.pos = pos; this.uv = uv; this.normal = normal; this.flags = flags;
        }

        static Mesh of(GeoBone bone, float glassStart, float glassEnd) {
            int capacity = 0;
            for (GeoCube cube : bone.getCubes()) capacity += cube.quads().length;
            // Sized for every quad. Each quad uses 12 position floats (4 vertices × xyz), 8 UV
            // floats and 3 normal floats. Quads that are skipped leave unused tail slots, and the
            // final count q limits what emit reads.
            float[] pos = new float[capacity * 12], uv = new float[capacity * 8], normal = new float[capacity * 3];
            byte[] flags = new byte[capacity];
            int q = 0;
            class_4587 stack = new class_4587();
            Vector4f p = new Vector4f();
            for (GeoCube cube : bone.getCubes()) {
                // The cube's own rotation about its pivot is baked into the stored positions and
                // normals, leaving only the bone pose for emit.
                stack.method_22903();
                RenderUtil.translateToPivotPoint(stack, cube);
                RenderUtil.rotateMatrixAroundCube(stack, cube);
                RenderUtil.translateAwayFromPivotPoint(stack, cube);
                Matrix4f m = stack.method_23760().method_23761();
                Matrix3f n = stack.method_23760().method_23762();
                // For example, size (4, 0, 4) sets FLIP_X and FLIP_Z but not FLIP_Y, because both
                // the X and Z tests see the zero Y extent.
                class_243 size = cube.size();
                // Flat cubes keep their normals on the positive side along the affected axes.
                int cubeFlags = (size.field_1351 == 0 || size.field_1350 == 0 ? FLIP_X : 0)
                    | (size.field_1352 == 0 || size.field_1350 == 0 ? FLIP_Y : 0)
                    | (size.field_1352 == 0 || size.field_1351 == 0 ? FLIP_Z : 0);
                for (GeoQuad source : cube.quads()) {
                    if (source != null) {
                        GeoVertex[] vertices = source.vertices();
                        // Non-quad faces are skipped before anything is written, so q does not
                        // advance.
                        if (vertices.length != 4) continue;
                        float v = 0;
                        for (int i = 0; i < 4; i++) {
                            Vector3f position = vertices[i].position();
                            m.transform(p.set(position.x(), position.y(), position.z(), 1));
                            pos[q * 12 + i * 3] = p.x;
                            pos[q * 12 + i * 3 + 1] = p.y;
                            pos[q * 12 + i * 3 + 2] = p.z;
                            uv[q * 8 + i * 2] = vertices[i].texU();
                            uv[q * 8 + i * 2 + 1] = vertices[i].texV();
                            v += vertices[i].texV();
                        }
                        // The slot has already been filled, but q stays put, so the next quad
                        // overwrites it.
                        if (zeroArea(pos, q * 12)) continue;
                        Vector3f nn = n.transform(new Vector3f(source.normal()));
                        normal[q * 3] = nn.x;
                        normal[q * 3 + 1] = nn.y;
                        normal[q * 3 + 2] = nn.z;
                        v /= 4;
                        // The average V decides glass, with the end excluded. For example, a range
                        // of 0.5–0.75 and vertex Vs of 0.5, 0.5, 0.6, 0.6 average to 0.55, which
                        // is glass.
                        flags[q] = (byte)(cubeFlags | (v >= glassStart && v < glassEnd ? GLASS : 0));
                        q++;
                    }
                }
                stack.method_22909();
            }
            return new Mesh(q, pos, uv, normal, flags);
        }

        private static boolean zeroArea(float[] pos, int o) {
            // Cross product of the diagonals from vertex 0 to 2 and from vertex 1 to 3. A squared
            // length under 1e-12 treats the quad as degenerate.
            float ax = pos[o + 6] - pos[o], ay = pos[o + 7] - pos[o + 1], az = pos[o + 8] - pos[o + 2];
            float bx = pos[o + 9] - pos[o + 3], by = pos[o + 10] - pos[o + 4], bz = pos[o + 11] - pos[o + 5];
            float cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
            return cx * cx + cy * cy + cz * cz < 1.0e-12f;
        }

        void emit(Matrix4f m, Matrix3f n, class_4588 opaque, class_4588 glass,
            int light, int overlay, int color) {
            // Matrix entries are copied to locals once per mesh. m30–m32 carry the translation
            // applied to each vertex.
            float m00 = m.m00(), m01 = m.m01(), m02 = m.m02(), m10 = m.m10(), m11 = m.m11(), m12 = m.m12();
            float m20 = m.m20(), m21 = m.m21(), m22 = m.m22(), m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
            float n00 = n.m00(), n01 = n.m01(), n02 = n.m02(), n10 = n.m10(), n11 = n.m11(), n12 = n.m12();
            float n20 = n.m20(), n21 = n.m21(), n22 = n.m22();
            float[] pos = this.pos, uv = this.uv, normal = this.normal;
            for (int q = 0; q < quads; q++) {
                float lx = normal[q * 3], ly = normal[q * 3 + 1], lz = normal[q * 3 + 2];
                float nx = n00 * lx + (n10 * ly + n20 * lz);
                float ny = n01 * lx + (n11 * ly + n21 * lz);
                float nz = n02 * lx + (n12 * ly + n22 * lz);
                int f = flags[q];
                // Flips test the posed normal, so the bone pose decides whether a component is
                // negated.
                if ((f & FLIP_X) != 0 && nx < 0) nx = -nx;
                if ((f & FLIP_Y) != 0 && ny < 0) ny = -ny;
                if ((f & FLIP_Z) != 0 && nz < 0) nz = -nz;
                class_4588 out = (f & GLASS) != 0 ? glass : opaque;
                for (int i = 0, o = q * 12, t = q * 8; i < 4; i++, o += 3, t += 2) {
                    float x = pos[o], y = pos[o + 1], z = pos[o + 2];
                    // Vertices keep their baked order and are transformed as points with w = 1.
                    out.method_23919(m00 * x + (m10 * y + (m20 * z + m30)),
                        m01 * x + (m11 * y + (m21 * z + m31)),
                        m02 * x + (m12 * y + (m22 * z + m32)),
                        color, uv[t], uv[t + 1], overlay, light, nx, ny, nz);
                }
            }
        }
    }
}

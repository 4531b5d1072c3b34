// Stand-in for Minecraft 1.21.1's BlockModels (net.minecraft.client.render.block.BlockModels): block state to its baked model, made from the state's shape as the game's block models are from their elements.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_773 {
    /** The corners of each face (by direction id), 0 the box's min and 1 its max on x, y, z, in the game's CubeFace order. */
    private static final int[][][] CORNERS = {
        {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}},
        {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}},
        {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}},
        {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}},
        {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}},
        {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}},
    };

    private final Map<class_2680, class_1087> models = new ConcurrentHashMap<>();

    public class_773(class_1092 modelManager) {
    }

    /**
     * getModel: baked on first use. A state drawn as a model gets one quad per face of each box of its outline shape
     * (a face lying on another box, like the upper step's bottom, is left out), with the block's sprite
     * (block/PATH), the face's light direction and shading, and the face as its cull face when it lies on the block's
     * side (else an unculled quad); air, fluids and entity-drawn blocks get none.
     */
    public class_1087 method_3335(class_2680 state) {
        return models.computeIfAbsent(state, this::bake);
    }

    private class_1087 bake(class_2680 state) {
        class_2960 id = state.method_26204().getId();
        class_1058 sprite = new class_1058(class_2960.method_60655(id.method_12836(), "block/" + id.method_12832()),
            0.0f, 1.0f, 0.0f, 1.0f);
        Map<class_2350, List<class_777>> culled = new EnumMap<>(class_2350.class);
        for (class_2350 face : class_2350.values()) culled.put(face, new ArrayList<>());
        List<class_777> unculled = new ArrayList<>();
        if (state.method_26217() == class_2464.field_11458) {
            List<double[]> boxes = new ArrayList<>();
            for (class_238 b : state.method_26218(class_2682.field_12294, class_2338.field_10980).method_1090()) {
                boxes.add(new double[] {b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324});
            }
            for (double[] box : boxes) {
                for (class_2350 face : class_2350.values()) {
                    if (covered(box, face, boxes)) continue;
                    int axis = axis(face);
                    boolean onSide = positive(face) ? box[axis + 3] == 1.0 : box[axis] == 0.0;
                    (onSide ? culled.get(face) : unculled).add(quad(box, face, sprite));
                }
            }
        }
        return new Model(culled, unculled, sprite);
    }

    private static int axis(class_2350 face) {
        return face.method_10148() != 0 ? 0 : face.method_10164() != 0 ? 1 : 2;
    }

    private static boolean positive(class_2350 face) {
        return face.method_10148() + face.method_10164() + face.method_10165() > 0;
    }

    /** Whether the face lies on another box's opposite face and within it. */
    private static boolean covered(double[] box, class_2350 face, List<double[]> boxes) {
        int axis = axis(face);
        boolean pos = positive(face);
        double plane = pos ? box[axis + 3] : box[axis];
        for (double[] other : boxes) {
            if (other == box || (pos ? other[axis] : other[axis + 3]) != plane) continue;
            boolean within = true;
            for (int i = 0; i < 3; i++) {
                if (i != axis && (other[i] > box[i] || other[i + 3] < box[i + 3])) within = false;
            }
            if (within) return true;
        }
        return false;
    }

    /** One baked quad (8 ints a vertex: x y z colour u v light normal), with the game's default UVs for the face. */
    static class_777 quad(double[] box, class_2350 face, class_1058 sprite) {
        int[] data = new int[32];
        int[][] corners = CORNERS[face.method_10146()];
        for (int v = 0; v < 4; v++) {
            float x = (float) box[corners[v][0] * 3];
            float y = (float) box[1 + corners[v][1] * 3];
            float z = (float) box[2 + corners[v][2] * 3];
            float u, w;
            switch (face) {
                case field_11033 -> { u = x; w = 1 - z; }
                case field_11036 -> { u = x; w = z; }
                case field_11043 -> { u = 1 - x; w = 1 - y; }
                case field_11035 -> { u = x; w = 1 - y; }
                case field_11039 -> { u = z; w = 1 - y; }
                default -> { u = 1 - z; w = 1 - y; }
            }
            data[v * 8] = Float.floatToRawIntBits(x);
            data[v * 8 + 1] = Float.floatToRawIntBits(y);
            data[v * 8 + 2] = Float.floatToRawIntBits(z);
            data[v * 8 + 3] = -1;
            data[v * 8 + 4] = Float.floatToRawIntBits(sprite.method_4594() + (sprite.method_4577() - sprite.method_4594()) * u);
            data[v * 8 + 5] = Float.floatToRawIntBits(sprite.method_4593() + (sprite.method_4575() - sprite.method_4593()) * w);
        }
        return new class_777(data, -1, face, sprite, true);
    }

    /** The baked model: quads by cull face, the unculled ones, the particle sprite. */
    record Model(Map<class_2350, List<class_777>> culled, List<class_777> unculled, class_1058 sprite)
            implements class_1087 {
        @Override
        public List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random) {
            return face == null ? unculled : culled.get(face);
        }

        @Override
        public class_1058 method_4711() {
            return sprite;
        }
    }
}

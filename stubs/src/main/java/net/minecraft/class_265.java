// Stand-in for Minecraft 1.21.1's VoxelShape (net.minecraft.util.shape.VoxelShape): a shape made of axis-aligned boxes.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_265 {
    private final List<class_238> boxes;

    class_265(List<class_238> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    /** isEmpty */
    public boolean method_1110() {
        return boxes.isEmpty();
    }

    /** getBoundingBoxes */
    public List<class_238> method_1090() {
        return boxes;
    }

    /** getBoundingBox: the union of all boxes; an empty shape has none. */
    public class_238 method_1107() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        class_238 out = boxes.get(0);
        for (int i = 1; i < boxes.size(); i++) out = out.method_991(boxes.get(i));
        return out;
    }

    /** getMax(axis): the largest coordinate on that axis, negative infinity when empty. */
    public double method_1105(class_2350.class_2351 axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (class_238 b : boxes) max = Math.max(max, axis.pick(b.field_1320, b.field_1325, b.field_1324));
        return max;
    }

    /** forEachBox */
    public void method_1089(class_259.class_260 consumer) {
        for (class_238 b : boxes) {
            consumer.consume(b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324);
        }
    }

    /** forEachEdge: the twelve edges of every box, each as its two end points. */
    public void method_1104(class_259.class_260 consumer) {
        for (class_238 b : boxes) {
            double x0 = b.field_1323, y0 = b.field_1322, z0 = b.field_1321;
            double x1 = b.field_1320, y1 = b.field_1325, z1 = b.field_1324;
            consumer.consume(x0, y0, z0, x1, y0, z0);
            consumer.consume(x0, y1, z0, x1, y1, z0);
            consumer.consume(x0, y0, z1, x1, y0, z1);
            consumer.consume(x0, y1, z1, x1, y1, z1);
            consumer.consume(x0, y0, z0, x0, y1, z0);
            consumer.consume(x1, y0, z0, x1, y1, z0);
            consumer.consume(x0, y0, z1, x0, y1, z1);
            consumer.consume(x1, y0, z1, x1, y1, z1);
            consumer.consume(x0, y0, z0, x0, y0, z1);
            consumer.consume(x1, y0, z0, x1, y0, z1);
            consumer.consume(x0, y1, z0, x0, y1, z1);
            consumer.consume(x1, y1, z0, x1, y1, z1);
        }
    }

    /**
     * How far {@code box} may move along {@code axis}, up to {@code maxDist}, before touching this shape
     * (only boxes overlapping it on the two other axes block it).
     */
    double calculateMaxDistance(class_2350.class_2351 axis, class_238 box, double maxDist) {
        for (class_238 s : boxes) {
            if (!overlapsOtherAxes(axis, box, s)) continue;
            double boxMin = axis.pick(box.field_1323, box.field_1322, box.field_1321);
            double boxMax = axis.pick(box.field_1320, box.field_1325, box.field_1324);
            double sMin = axis.pick(s.field_1323, s.field_1322, s.field_1321);
            double sMax = axis.pick(s.field_1320, s.field_1325, s.field_1324);
            if (maxDist > 0.0 && sMin >= boxMax - 1.0E-7) {
                maxDist = Math.min(maxDist, sMin - boxMax);
            } else if (maxDist < 0.0 && sMax <= boxMin + 1.0E-7) {
                maxDist = Math.max(maxDist, sMax - boxMin);
            }
        }
        return maxDist;
    }

    private static boolean overlapsOtherAxes(class_2350.class_2351 axis, class_238 a, class_238 b) {
        boolean x = a.field_1323 < b.field_1320 - 1.0E-7 && a.field_1320 > b.field_1323 + 1.0E-7;
        boolean y = a.field_1322 < b.field_1325 - 1.0E-7 && a.field_1325 > b.field_1322 + 1.0E-7;
        boolean z = a.field_1321 < b.field_1324 - 1.0E-7 && a.field_1324 > b.field_1321 + 1.0E-7;
        return switch (axis) {
            case field_11048 -> y && z;
            case field_11052 -> x && z;
            case field_11051 -> x && y;
        };
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}

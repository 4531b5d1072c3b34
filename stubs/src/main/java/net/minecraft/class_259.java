// Stand-in for Minecraft 1.21.1's VoxelShapes (net.minecraft.util.shape.VoxelShapes): shape factories and collision offset math.
package net.minecraft;

import java.util.List;

public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 FULL_CUBE = new class_265(List.of(new class_238(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)));

    private class_259() {
    }

    /** empty */
    public static class_265 method_1073() {
        return EMPTY;
    }

    /** fullCube: the unit block 0..1 on each axis. */
    public static class_265 method_1077() {
        return FULL_CUBE;
    }

    /** cuboid(box) */
    public static class_265 method_1078(class_238 box) {
        return method_1081(box.field_1323, box.field_1322, box.field_1321, box.field_1320, box.field_1325, box.field_1324);
    }

    /** cuboid(minX, minY, minZ, maxX, maxY, maxZ): empty when any size is (nearly) zero. */
    public static class_265 method_1081(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (maxX - minX < 1.0E-7 || maxY - minY < 1.0E-7 || maxZ - minZ < 1.0E-7) {
            return EMPTY;
        }
        return new class_265(List.of(new class_238(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /**
     * calculateMaxOffset(axis, box, shapes, maxDist): how far the box may move along the axis, at most maxDist,
     * before it touches one of the shapes.
     */
    public static double method_1085(class_2350.class_2351 axis, class_238 box, Iterable<class_265> shapes, double maxDist) {
        for (class_265 shape : shapes) {
            if (Math.abs(maxDist) < 1.0E-7) {
                return 0.0;
            }
            maxDist = shape.calculateMaxDistance(axis, box, maxDist);
        }
        return maxDist;
    }

    /** VoxelShapes.BoxConsumer: receives one box (or edge) as min and max corners. */
    @FunctionalInterface
    public interface class_260 {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}

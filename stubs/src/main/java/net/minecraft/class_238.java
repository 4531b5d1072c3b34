// Stand-in for Minecraft 1.21.1's Box (net.minecraft.util.math.Box): an immutable axis-aligned box with the real box math.
package net.minecraft;

import java.util.Optional;

public class class_238 {
    private static final double EPSILON = 1.0E-7;

    /** minX */
    public final double field_1323;
    /** minY */
    public final double field_1322;
    /** minZ */
    public final double field_1321;
    /** maxX */
    public final double field_1320;
    /** maxY */
    public final double field_1325;
    /** maxZ */
    public final double field_1324;

    /** Corners in any order; each axis is sorted into min and max. */
    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    /** Box(min corner, max corner), sorted per axis like the six-number constructor. */
    public class_238(class_243 pos1, class_243 pos2) {
        this(pos1.field_1352, pos1.field_1351, pos1.field_1350, pos2.field_1352, pos2.field_1351, pos2.field_1350);
    }

    /** of(center, dx, dy, dz): a box of those full sizes around the center. */
    public static class_238 method_30048(class_243 center, double dx, double dy, double dz) {
        return new class_238(center.field_1352 - dx / 2.0, center.field_1351 - dy / 2.0, center.field_1350 - dz / 2.0,
                center.field_1352 + dx / 2.0, center.field_1351 + dy / 2.0, center.field_1350 + dz / 2.0);
    }

    /** contains(Vec3d): min inclusive, max exclusive. */
    public boolean method_1006(class_243 pos) {
        return method_1008(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    /** contains(x, y, z): min inclusive, max exclusive. */
    public boolean method_1008(double x, double y, double z) {
        return x >= field_1323 && x < field_1320 && y >= field_1322 && y < field_1325 && z >= field_1321 && z < field_1324;
    }

    /** expand(value): grown by value on every side. */
    public class_238 method_1014(double value) {
        return new class_238(field_1323 - value, field_1322 - value, field_1321 - value,
                field_1320 + value, field_1325 + value, field_1324 + value);
    }

    /** getCenter */
    public class_243 method_1005() {
        return new class_243((field_1323 + field_1320) / 2.0, (field_1322 + field_1325) / 2.0, (field_1321 + field_1324) / 2.0);
    }

    /** intersects(Box): open overlap on all three axes. */
    public boolean method_994(class_238 b) {
        return field_1323 < b.field_1320 && field_1320 > b.field_1323
                && field_1322 < b.field_1325 && field_1325 > b.field_1322
                && field_1321 < b.field_1324 && field_1324 > b.field_1321;
    }

    /** offset(x, y, z) */
    public class_238 method_989(double x, double y, double z) {
        return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    /** offset(Vec3d) */
    public class_238 method_997(class_243 v) {
        return method_989(v.field_1352, v.field_1351, v.field_1350);
    }

    /** stretch(x, y, z): moves the min side for negative values and the max side for positive ones. */
    public class_238 method_1012(double x, double y, double z) {
        double minX = field_1323, minY = field_1322, minZ = field_1321;
        double maxX = field_1320, maxY = field_1325, maxZ = field_1324;
        if (x < 0.0) minX += x; else if (x > 0.0) maxX += x;
        if (y < 0.0) minY += y; else if (y > 0.0) maxY += y;
        if (z < 0.0) minZ += z; else if (z > 0.0) maxZ += z;
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** stretch(Vec3d) */
    public class_238 method_18804(class_243 v) {
        return method_1012(v.field_1352, v.field_1351, v.field_1350);
    }

    /** union: the smallest box holding both. */
    public class_238 method_991(class_238 b) {
        return new class_238(Math.min(field_1323, b.field_1323), Math.min(field_1322, b.field_1322), Math.min(field_1321, b.field_1321),
                Math.max(field_1320, b.field_1320), Math.max(field_1325, b.field_1325), Math.max(field_1324, b.field_1324));
    }

    /**
     * raycast(from, to): the point where the segment from {@code from} to {@code to} first enters the box
     * through one of its faces, or empty when it never does (a segment starting inside enters no face).
     */
    public Optional<class_243> method_992(class_243 from, class_243 to) {
        double dx = to.field_1352 - from.field_1352;
        double dy = to.field_1351 - from.field_1351;
        double dz = to.field_1350 - from.field_1350;
        double[] t = {1.0};
        boolean hit = false;
        if (dx > EPSILON) hit |= face(t, dx, dy, dz, field_1323, field_1322, field_1325, field_1321, field_1324, from.field_1352, from.field_1351, from.field_1350);
        else if (dx < -EPSILON) hit |= face(t, dx, dy, dz, field_1320, field_1322, field_1325, field_1321, field_1324, from.field_1352, from.field_1351, from.field_1350);
        if (dy > EPSILON) hit |= face(t, dy, dz, dx, field_1322, field_1321, field_1324, field_1323, field_1320, from.field_1351, from.field_1350, from.field_1352);
        else if (dy < -EPSILON) hit |= face(t, dy, dz, dx, field_1325, field_1321, field_1324, field_1323, field_1320, from.field_1351, from.field_1350, from.field_1352);
        if (dz > EPSILON) hit |= face(t, dz, dx, dy, field_1321, field_1323, field_1320, field_1322, field_1325, from.field_1350, from.field_1352, from.field_1351);
        else if (dz < -EPSILON) hit |= face(t, dz, dx, dy, field_1324, field_1323, field_1320, field_1322, field_1325, from.field_1350, from.field_1352, from.field_1351);
        if (!hit) return Optional.empty();
        double s = t[0];
        return Optional.of(from.method_1031(s * dx, s * dy, s * dz));
    }

    /** One face plane at {@code plane} on the main axis; a and b are the two other axes with their bounds. */
    private static boolean face(double[] t, double dMain, double dA, double dB, double plane,
                                double minA, double maxA, double minB, double maxB,
                                double startMain, double startA, double startB) {
        double s = (plane - startMain) / dMain;
        if (s <= -EPSILON || s >= t[0]) return false;
        double a = startA + s * dA;
        double b = startB + s * dB;
        if (minA - EPSILON < a && a < maxA + EPSILON && minB - EPSILON < b && b < maxB + EPSILON) {
            t[0] = s;
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof class_238 b)) return false;
        return Double.compare(b.field_1323, field_1323) == 0 && Double.compare(b.field_1322, field_1322) == 0
                && Double.compare(b.field_1321, field_1321) == 0 && Double.compare(b.field_1320, field_1320) == 0
                && Double.compare(b.field_1325, field_1325) == 0 && Double.compare(b.field_1324, field_1324) == 0;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(field_1323);
        h = 31 * h + Double.hashCode(field_1322);
        h = 31 * h + Double.hashCode(field_1321);
        h = 31 * h + Double.hashCode(field_1320);
        h = 31 * h + Double.hashCode(field_1325);
        return 31 * h + Double.hashCode(field_1324);
    }

    @Override
    public String toString() {
        return "Box[" + field_1323 + ", " + field_1322 + ", " + field_1321 + "] -> [" + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
    }
}

// Stand-in for Minecraft 1.21.1's Vec3d (net.minecraft.util.math.Vec3d): plain immutable vector math for the mod to run without the game.
package net.minecraft;

/**
 * Holds an immutable x, y, z triple of doubles, and every arithmetic method returns a new
 * instance; equality compares each component with Double.compare, so 0.0 and -0.0 count as
 * different while NaN equals NaN.
 */
public class class_243 implements class_2374 {
    /** ZERO */
    public static final class_243 field_1353 = new class_243(0.0, 0.0, 0.0);

    /** x */
    public final double field_1352;
    /** y */
    public final double field_1351;
    /** z */
    public final double field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    @Override public double method_10216() { return field_1352; }
    @Override public double method_10214() { return field_1351; }
    @Override public double method_10215() { return field_1350; }

    /** add(Vec3d) */
    public class_243 method_1019(class_243 v) {
        return method_1031(v.field_1352, v.field_1351, v.field_1350);
    }

    /** add(x, y, z) */
    public class_243 method_1031(double x, double y, double z) {
        return new class_243(this.field_1352 + x, this.field_1351 + y, this.field_1350 + z);
    }

    /** subtract(Vec3d) */
    public class_243 method_1020(class_243 v) {
        return method_1023(v.field_1352, v.field_1351, v.field_1350);
    }

    /** subtract(x, y, z) */
    public class_243 method_1023(double x, double y, double z) {
        return method_1031(-x, -y, -z);
    }

    /** multiply(scalar) */
    public class_243 method_1021(double f) {
        return new class_243(field_1352 * f, field_1351 * f, field_1350 * f);
    }

    /** crossProduct */
    public class_243 method_1036(class_243 v) {
        return new class_243(
                this.field_1351 * v.field_1350 - this.field_1350 * v.field_1351,
                this.field_1350 * v.field_1352 - this.field_1352 * v.field_1350,
                this.field_1352 * v.field_1351 - this.field_1351 * v.field_1352);
    }

    /** dotProduct */
    public double method_1026(class_243 v) {
        return field_1352 * v.field_1352 + field_1351 * v.field_1351 + field_1350 * v.field_1350;
    }

    /** distanceTo */
    public double method_1022(class_243 v) {
        return Math.sqrt(method_1025(v));
    }

    /** squaredDistanceTo(Vec3d) */
    public double method_1025(class_243 v) {
        return method_1028(v.field_1352, v.field_1351, v.field_1350);
    }

    /** squaredDistanceTo(x, y, z) */
    public double method_1028(double x, double y, double z) {
        double dx = x - field_1352, dy = y - field_1351, dz = z - field_1350;
        return dx * dx + dy * dy + dz * dz;
    }

    /** length */
    public double method_1033() {
        return Math.sqrt(method_1027());
    }

    /** lengthSquared */
    public double method_1027() {
        return field_1352 * field_1352 + field_1351 * field_1351 + field_1350 * field_1350;
    }

    /** horizontalLengthSquared: x and z only. */
    public double method_37268() {
        return field_1352 * field_1352 + field_1350 * field_1350;
    }

    /** normalize: the zero vector when the length is (nearly) zero. */
    public class_243 method_1029() {
        double len = method_1033();
        return len < 1.0E-5 ? field_1353 : new class_243(field_1352 / len, field_1351 / len, field_1350 / len);
    }

    /** lerp(to, delta): this + (to - this) * delta per component. */
    public class_243 method_35590(class_243 to, double delta) {
        return new class_243(
                class_3532.method_16436(delta, field_1352, to.field_1352),
                class_3532.method_16436(delta, field_1351, to.field_1351),
                class_3532.method_16436(delta, field_1350, to.field_1350));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof class_243 v)) return false;
        return Double.compare(v.field_1352, field_1352) == 0
                && Double.compare(v.field_1351, field_1351) == 0
                && Double.compare(v.field_1350, field_1350) == 0;
    }

    @Override
    public int hashCode() {
        long l = Double.doubleToLongBits(field_1352);
        int h = (int) (l ^ l >>> 32);
        l = Double.doubleToLongBits(field_1351);
        h = 31 * h + (int) (l ^ l >>> 32);
        l = Double.doubleToLongBits(field_1350);
        return 31 * h + (int) (l ^ l >>> 32);
    }

    @Override
    public String toString() {
        return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")";
    }
}

// Stand-in for Minecraft 1.21.1's Direction (net.minecraft.util.math.Direction): the six block faces in the real order with their offsets.
package net.minecraft;

import org.joml.Quaternionf;

public enum class_2350 {
    /** DOWN */
    field_11033(0, -1, 0),
    /** UP */
    field_11036(0, 1, 0),
    /** NORTH */
    field_11043(0, 0, -1),
    /** SOUTH */
    field_11035(0, 0, 1),
    /** WEST */
    field_11039(-1, 0, 0),
    /** EAST */
    field_11034(1, 0, 0);

    private static final class_2350[] ALL = values();

    private final int offsetX;
    private final int offsetY;
    private final int offsetZ;

    class_2350(int offsetX, int offsetY, int offsetZ) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    /** byId: the id wraps around the six directions. */
    public static class_2350 method_10143(int id) {
        return ALL[Math.abs(id % ALL.length)];
    }

    /** getId: 0..5 in the order DOWN UP NORTH SOUTH WEST EAST. */
    public int method_10146() {
        return ordinal();
    }

    /** getOffsetX */
    public int method_10148() { return offsetX; }

    /** getOffsetY */
    public int method_10164() { return offsetY; }

    /** getOffsetZ */
    public int method_10165() { return offsetZ; }

    /** getRotationQuaternion: the rotation that turns UP (0, 1, 0) onto this direction. */
    public Quaternionf method_23224() {
        float half = (float) (Math.PI / 2);
        return switch (this) {
            case field_11033 -> new Quaternionf().rotationX((float) Math.PI);
            case field_11036 -> new Quaternionf();
            case field_11043 -> new Quaternionf().rotationXYZ(half, 0.0F, (float) Math.PI);
            case field_11035 -> new Quaternionf().rotationX(half);
            case field_11039 -> new Quaternionf().rotationXYZ(half, 0.0F, half);
            case field_11034 -> new Quaternionf().rotationXYZ(half, 0.0F, -half);
        };
    }

    /** Direction.Axis, in the order X Y Z. */
    public enum class_2351 {
        /** X */
        field_11048,
        /** Y */
        field_11052,
        /** Z */
        field_11051;

        /** Picks the component of this axis (stand-in helper for the shape math). */
        double pick(double x, double y, double z) {
            return switch (this) {
                case field_11048 -> x;
                case field_11052 -> y;
                case field_11051 -> z;
            };
        }
    }
}

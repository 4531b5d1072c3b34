// Stand-in for Minecraft 1.21.1's Fluids (net.minecraft.fluid.Fluids): the fluid kinds.
package net.minecraft;

public final class class_3612 {
    private class_3612() {
    }

    /** EMPTY */
    public static final class_3611 field_15906 = new class_3611("empty");
    public static final class_3611 WATER = new class_3611("water");
    public static final class_3611 LAVA = new class_3611("lava");
}

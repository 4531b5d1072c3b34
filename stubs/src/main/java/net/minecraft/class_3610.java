// Stand-in for Minecraft 1.21.1's FluidState (net.minecraft.fluid.FluidState): a fluid kind and its level (8 = source).
package net.minecraft;

public final class class_3610 {
    private final class_3611 fluid;
    private final int level;

    class_3610(class_3611 fluid, int level) {
        this.fluid = fluid;
        this.level = level;
    }

    public class_3611 getFluid() {
        return fluid;
    }

    /** Whether this is a source (still) state. */
    public boolean isStill() {
        return level == 8 && !method_15769();
    }

    /** isEmpty */
    public boolean method_15769() {
        return fluid == class_3612.field_15906;
    }

    /** isIn: the minecraft:water and minecraft:lava fluid tags. */
    public boolean method_15767(class_6862<class_3611> tag) {
        if (tag == null || method_15769()) {
            return false;
        }
        return tag.comp_327().toString().equals("minecraft:" + fluid.getName());
    }

    /** getHeight: 1 under the same fluid, else level / 9 of a block. */
    public float method_15763(class_1922 world, class_2338 pos) {
        if (method_15769()) {
            return 0.0F;
        }
        if (world.method_8316(pos.method_10084()).fluid == fluid) {
            return 1.0F;
        }
        return level / 9.0F;
    }

    /** getBlockState: the block this fluid stands for. */
    public class_2680 method_15759() {
        if (fluid == class_3612.WATER) {
            return class_2246.field_10382.method_9564();
        }
        if (fluid == class_3612.LAVA) {
            return class_2246.field_10164.method_9564();
        }
        return class_2246.field_10124.method_9564();
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + ", level=" + level + "}";
    }
}

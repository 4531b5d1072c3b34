// Stand-in for Minecraft 1.21.1's Fluid (net.minecraft.fluid.Fluid): a fluid kind (empty, water, lava) with its source state.
package net.minecraft;

public class class_3611 {
    private final String name;
    private final class_3610 defaultState;

    class_3611(String name) {
        this.name = name;
        this.defaultState = new class_3610(this, name.equals("empty") ? 0 : 8);
    }

    /** getDefaultState: the still (source) state; the empty state for the empty fluid. */
    public class_3610 method_15785() {
        return defaultState;
    }

    /** The fluid's path in the minecraft namespace. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}

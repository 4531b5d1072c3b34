// Stand-in for Minecraft 1.21.1's Heightmap (net.minecraft.world.Heightmap): only the heightmap kinds, used by World.getTopY.
package net.minecraft;

public final class class_2902 {
    private class_2902() {
    }

    /** Heightmap.Type, in the game's order. */
    public enum class_2903 {
        WORLD_SURFACE_WG,
        WORLD_SURFACE,
        OCEAN_FLOOR_WG,
        OCEAN_FLOOR,
        /** MOTION_BLOCKING */
        field_13197,
        MOTION_BLOCKING_NO_LEAVES;

        /** Whether a block state counts as the top for this heightmap. */
        boolean blocks(class_2680 state) {
            switch (this) {
                case WORLD_SURFACE_WG:
                case WORLD_SURFACE:
                    return !state.method_26215();
                case OCEAN_FLOOR_WG:
                case OCEAN_FLOOR:
                    return state.blocksMovement();
                case MOTION_BLOCKING_NO_LEAVES:
                    return (state.blocksMovement() || !state.method_26227().method_15769())
                            && !(state.method_26204() instanceof class_2397);
                default:
                    return state.blocksMovement() || !state.method_26227().method_15769();
            }
        }
    }
}

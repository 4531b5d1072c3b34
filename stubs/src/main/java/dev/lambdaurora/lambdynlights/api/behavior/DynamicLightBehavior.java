// Stand-in for LambDynLights' DynamicLightBehavior: a custom light source answering its light level at a block position.
package dev.lambdaurora.lambdynlights.api.behavior;

import net.minecraft.class_2338;

public interface DynamicLightBehavior {
    /** Light level (0..15) this source gives the block at pos. */
    double lightAtPos(class_2338 pos, double falloffRatio);

    /** Block-space bounds of the area this source lights. */
    BoundingBox getBoundingBox();

    /** True once after each change that needs the lit area redrawn. */
    boolean hasChanged();

    default boolean isRemoved() {
        return false;
    }

    record BoundingBox(int startX, int startY, int startZ, int endX, int endY, int endZ) {
    }
}

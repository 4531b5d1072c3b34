// Stand-in for Minecraft 1.21.1's ChunkLightingView (net.minecraft.world.chunk.light.ChunkLightingView): one light channel's stored sections.
package net.minecraft;

public interface class_3562 {
    /** getLightSection: the stored array of a section, or null when none is stored. */
    class_2804 method_15544(class_4076 pos);
}

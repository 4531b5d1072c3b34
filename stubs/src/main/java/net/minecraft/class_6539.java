// Stand-in for Minecraft 1.21.1's ColorResolver (net.minecraft.world.biome.ColorResolver): a biome tint lookup; no biomes here, so it takes only the position.
package net.minecraft;

@FunctionalInterface
public interface class_6539 {
    /** Tint (0xRRGGBB) at block column x, z. */
    int getColor(double x, double z);
}

// Stand-in for Minecraft 1.21.1's LightType (net.minecraft.world.LightType): the two light channels, sky then block.
package net.minecraft;

public enum class_1944 {
    /** SKY */
    field_9284(15),
    /** BLOCK */
    field_9282(0);

    /** Level read where no light data is stored. */
    final int fallback;

    class_1944(int fallback) {
        this.fallback = fallback;
    }
}

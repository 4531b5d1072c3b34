// Stand-in for Minecraft 1.21.1's ParticlesMode (net.minecraft.client.option.ParticlesMode): the particle amount setting.
package net.minecraft;

public enum class_4066 {
    /** ALL. */
    field_18197,
    /** DECREASED. */
    field_18198,
    /** MINIMAL. */
    field_18199
}

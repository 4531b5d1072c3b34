// Stand-in for Minecraft 1.21.1's CameraSubmersionType (net.minecraft.block.enums.CameraSubmersionType): what the camera is inside of.
package net.minecraft;

public enum class_5636 {
    LAVA,
    WATER,
    POWDER_SNOW,
    /** NONE */
    field_27888
}

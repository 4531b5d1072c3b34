// Stand-in for Minecraft 1.21.1's MovementType (net.minecraft.entity.MovementType): what moves an entity; only the entity's own movement is used.
package net.minecraft;

public enum class_1313 {
    /** SELF */
    field_6308
}

// Stand-in for Minecraft 1.21.1's BlockRenderType (net.minecraft.block.BlockRenderType): how a block state is drawn.
package net.minecraft;

public enum class_2464 {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    /** MODEL */
    field_11458
}

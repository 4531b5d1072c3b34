// Stand-in for Minecraft 1.21.1's BlockEntityType (net.minecraft.block.entity.BlockEntityType): a kind of block entity with its factory and blocks, for the mod to run without the game.
package net.minecraft;

public class class_2591<T extends class_2586> {
}

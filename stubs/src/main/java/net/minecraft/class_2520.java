// Stand-in for Minecraft 1.21.1's NbtElement (net.minecraft.nbt.NbtElement): any NBT value; NbtCompound is the one the mod handles.
package net.minecraft;

public interface class_2520 {
}

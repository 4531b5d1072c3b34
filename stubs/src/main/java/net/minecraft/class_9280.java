// Stand-in for Minecraft 1.21.1's CustomModelDataComponent (net.minecraft.component.type.CustomModelDataComponent): an item's custom model number.
package net.minecraft;

public record class_9280(int comp_2382) {
}

// Stand-in for Minecraft 1.21.1's ComponentType (net.minecraft.component.ComponentType): the key of one item data component.
package net.minecraft;

public interface class_9331<T> {
}

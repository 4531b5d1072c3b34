// Stand-in for Minecraft 1.21.1's DefaultedRegistry (net.minecraft.registry.DefaultedRegistry): a registry that answers a default entry for unknown ids.
package net.minecraft;

public interface class_7922<T> extends class_2378<T> {
}

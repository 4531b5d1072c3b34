// Stand-in for Minecraft 1.21.1's RegistryWrapper (net.minecraft.registry.RegistryWrapper): a read-only view of a registry's entries.
package net.minecraft;

public interface class_7225<T> {
    /** RegistryWrapper.Impl */
    interface class_7226<T> extends class_7225<T> {
    }
}

// Stand-in for Minecraft 1.21.1's RegistryEntry (net.minecraft.registry.entry.RegistryEntry): a holder of a registered value for the mod to run without the game.
package net.minecraft;

public interface class_6880<T> {
    T comp_349();

    /** A direct entry holding {@code value}. */
    static <T> class_6880<T> method_40223(T value) {
        return () -> value;
    }
}

// Stand-in for Minecraft 1.21.1's Registry (net.minecraft.registry.Registry): id <-> entry lookup of one registry.
package net.minecraft;

public interface class_2378<T> {
    /** register(registry, id, entry): adds the entry under id and returns it. */
    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        ((class_2370<V>) registry).add(id, entry);
        return entry;
    }

    /** getId(entry): its identifier, or null when it is not registered (a defaulted registry answers its default id). */
    class_2960 method_10221(T entry);

    /** get(id): the entry, or null when absent (a defaulted registry answers its default entry). */
    T method_10223(class_2960 id);

    /** getReadOnlyWrapper: the lookup view used by argument parsers. */
    class_7225.class_7226<T> method_46771();
}

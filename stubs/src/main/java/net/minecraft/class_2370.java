// Stand-in for Minecraft 1.21.1's SimpleRegistry (net.minecraft.registry.SimpleRegistry): a map-backed registry, in insertion order.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public class class_2370<T> implements class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> idOf = new IdentityHashMap<>();
    private final Wrapper<T> wrapper = new Wrapper<>(this);
    /** Makes (and registers) an entry for an id not registered yet, or answers null; see class_7923. */
    Function<class_2960, T> missing = id -> null;

    public class_2370(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    /** Adds an entry; a second entry under the same id replaces the first. */
    synchronized void add(class_2960 id, T entry) {
        T old = byId.put(id, entry);
        if (old != null) idOf.remove(old);
        idOf.put(entry, id);
    }

    @Override
    public synchronized class_2960 method_10221(T entry) {
        return idOf.get(entry);
    }

    @Override
    public T method_10223(class_2960 id) {
        if (id == null) return null;
        T entry;
        synchronized (this) {
            entry = byId.get(id);
        }
        return entry != null ? entry : missing.apply(id);
    }

    @Override
    public class_7225.class_7226<T> method_46771() {
        return wrapper;
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }

    /** The read-only wrapper: looks entries up in its registry. */
    static final class Wrapper<T> implements class_7225.class_7226<T> {
        final class_2370<T> registry;

        Wrapper(class_2370<T> registry) {
            this.registry = registry;
        }
    }
}

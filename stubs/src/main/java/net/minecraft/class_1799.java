// Stand-in for Minecraft 1.21.1's ItemStack (net.minecraft.item.ItemStack): an item, a count and data components for the mod to run without the game.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1792) null, 0);   // EMPTY

    private final class_1792 item;
    private int count;
    private final Map<Object, Object> components = new HashMap<>();

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public boolean method_31574(class_1792 item) {
        return method_7909() == item;
    }

    /** Whether the item is in the item tag {@code tag}. */
    public boolean method_31573(class_6862<class_1792> tag) {
        return method_7909().isIn(tag);
    }

    /** The value of data component {@code type}, or null. */
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    /** set: puts the value of data component {@code type}, returning the old one. */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) {
        return (T) components.put(type, value);
    }

    /**
     * Reads a stack saved as {"id": "namespace:path", "count": n}; empty for air, a missing id or a
     * count below 1. An id not known as an item, but naming a block, reads as that block's item.
     */
    public static Optional<class_1799> method_57360(Object registries, class_2520 element) {
        if (!(element instanceof class_2487 nbt) || !nbt.method_10545("id")) return Optional.empty();
        String id = nbt.method_10558("id");
        if (id.isEmpty()) return Optional.empty();
        int count = nbt.method_10545("count") ? nbt.method_10550("count") : 1;
        if (count < 1) return Optional.empty();
        class_1792 item = class_1792.byId(id);
        if (item == null) item = blockItem(class_1792.normalize(id));
        if (item == null || item == class_1802.field_8162) return Optional.empty();
        return Optional.of(new class_1799(item, count));
    }

    private static class_1792 blockItem(String id) {
        class_2248 b = class_7923.field_41175.method_10223(class_2960.method_60654(id));
        if (b != null && !b.method_9564().method_26215()) {
            class_1792 known = class_1792.byId(id);
            return known != null ? known : new class_1747(id, b);
        }
        return null;
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}

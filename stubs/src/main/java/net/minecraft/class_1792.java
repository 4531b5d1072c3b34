// Stand-in for Minecraft 1.21.1's Item (net.minecraft.item.Item): an item kind with its registry id and item tags for the mod to run without the game.
package net.minecraft;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_1792 {
    private static final Map<String, class_1792> BY_ID = new ConcurrentHashMap<>();

    private final String id;
    private final Set<class_6862<class_1792>> tags;

    /** An item with the given id ("minecraft:" when no namespace is given) in the given item tags. */
    @SafeVarargs
    public class_1792(String id, class_6862<class_1792>... tags) {
        this.id = normalize(id);
        this.tags = Set.of(tags);
        BY_ID.putIfAbsent(this.id, this);
    }

    /** Membership in an item tag (the tag keys given at construction). */
    boolean isIn(class_6862<class_1792> tag) {
        return tags.contains(tag);
    }

    /** The item registered under {@code id}, or null. */
    static class_1792 byId(String id) {
        return BY_ID.get(normalize(id));
    }

    static String normalize(String id) {
        return id.indexOf(':') < 0 ? "minecraft:" + id : id;
    }

    @Override
    public String toString() {
        return id;
    }
}

// Stand-in for Minecraft 1.21.1's LightingProvider (net.minecraft.world.chunk.light.LightingProvider): stores sky and block light per chunk section; no propagation.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_3568 {
    private final int bottomSection;
    private final int topSection;
    private final Map<class_1944, Map<class_4076, class_2804>> stored = new EnumMap<>(class_1944.class);
    private final Map<class_1944, class_3562> views = new EnumMap<>(class_1944.class);
    /** Chunk columns enabled by setColumnEnabled, as ChunkPos longs. */
    private final Set<Long> enabledColumns = ConcurrentHashMap.newKeySet();
    /** Sections marked empty by setSectionStatus. */
    private final Set<class_4076> emptySections = ConcurrentHashMap.newKeySet();

    /** A provider for blocks from bottomY up to bottomY + height (exclusive). */
    public class_3568(int bottomY, int height) {
        this.bottomSection = bottomY >> 4;
        this.topSection = (bottomY + height + 15) >> 4;
        for (class_1944 type : class_1944.values()) {
            Map<class_4076, class_2804> sections = new ConcurrentHashMap<>();
            stored.put(type, sections);
            views.put(type, sections::get);
        }
    }

    /** enqueueSectionData: stores (or with null, drops) the light array of one section. */
    public void method_15558(class_1944 type, class_4076 pos, class_2804 nibbles) {
        Map<class_4076, class_2804> sections = stored.get(type);
        if (nibbles == null) {
            sections.remove(pos);
        } else {
            sections.put(pos, nibbles);
        }
    }

    /** get: the view of one channel. */
    public class_3562 method_15562(class_1944 type) {
        return views.get(type);
    }

    /** getBottomY: lowest light section coordinate (one below the lowest block section). */
    public int method_31929() {
        return bottomSection - 1;
    }

    /** getTopY: light section coordinate one past the highest (one above the top block section). */
    public int method_31930() {
        return topSection + 1;
    }

    /** setColumnEnabled */
    public void method_15512(class_1923 pos, boolean enabled) {
        long key = class_1923.method_8331(pos.field_9181, pos.field_9180);
        if (enabled) {
            enabledColumns.add(key);
        } else {
            enabledColumns.remove(key);
        }
    }

    /** setSectionStatus: notReady true marks the section empty. */
    public void method_15551(class_4076 pos, boolean notReady) {
        if (notReady) {
            emptySections.add(pos);
        } else {
            emptySections.remove(pos);
        }
    }

    /** doLightUpdates: stored data applies at once, so nothing is pending; returns 0. */
    public int method_15516() {
        return 0;
    }

    /** Stored level at a block, or the channel's fallback (sky 15, block 0) where no section is stored. */
    public int getLight(class_1944 type, int x, int y, int z) {
        class_2804 nibbles = stored.get(type).get(class_4076.method_18676(x >> 4, y >> 4, z >> 4));
        return nibbles == null ? type.fallback : nibbles.get(x, y, z);
    }
}

// Stand-in for Iris's WorldRenderingSettings: the block state ids of the pack in use (the pack's block.properties;
// the stand-in's packs have none, so the map is empty), null without a pack.
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.class_2680;

public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    private Object2IntMap<class_2680> blockStateIds;

    public Object2IntMap<class_2680> getBlockStateIds() {
        return blockStateIds;
    }

    /** Stand-in addition: a new pack's ids (a new map), or none. */
    public void reload(boolean pack) {
        blockStateIds = pack ? new Object2IntOpenHashMap<>() : null;
    }
}

/*
 * Presents a block-state map and a packed-light map as a read-only class_1920 view, so ship
 * contents can be queried apart from the world. Block and fluid lookups read only the states map
 * and light lookups read only the light map. Height, shading, light-provider and color queries are
 * passed to the wrapped world, with color always sampled at the fixed biomePos.
 */
package com.daldelin.airships.client.ships;

import java.util.Map;

import net.minecraft.class_1920;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_638;
import net.minecraft.class_765;

final class ShipFluidView implements class_1920 {

    /**
     * Fallback packed light built from 0 and 15 by class_765.method_23687, used for every position
     * missing from the light map or when the map is null.
     */
    private static final int DEFAULT_LIGHT = class_765.method_23687(0, 15);

    private final class_638 world;
    /**
     * May be null; then every position reads as the default state of class_2246.field_10124.
     */
    private final Map<class_2338, class_2680> states;
    /**
     * Keyed by pos.method_10063(), so entries must be stored under that same long key.
     */
    private final it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap light;
    private final class_2338 biomePos;

    ShipFluidView(class_638 world, Map<class_2338, class_2680> states,
                  it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap light, class_2338 biomePos) {
        this.world = world;
        this.states = states;
        this.light = light;
        this.biomePos = biomePos;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        // A null map and an absent key give the same result, so this never returns null.
        class_2680 s = states == null ? null : states.get(pos);
        return s != null ? s : class_2246.field_10124.method_9564();
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        // The fluid comes from the resolved state, so it follows the same fallback.
        return method_8320(pos).method_26227();
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        // No block entities are ever exposed.
        return null;
    }

    @Override
    public int method_31605() {
        return world.method_31605();
    }

    @Override
    public int method_31607() {
        return world.method_31607();
    }

    @Override
    public float method_24852(net.minecraft.class_2350 direction, boolean shaded) {
        return world.method_24852(direction, shaded);
    }

    @Override
    public net.minecraft.class_3568 method_22336() {
        return world.method_22336();
    }

    @Override
    public int method_23752(class_2338 pos, net.minecraft.class_6539 colorResolver) {
        // pos is ignored, so every block is colored as if it stood at biomePos.
        return world.method_23752(biomePos, colorResolver);
    }

    @Override
    public int method_8314(class_1944 type, class_2338 pos) {
        int packed = light == null ? DEFAULT_LIGHT
                : light.getOrDefault(pos.method_10063(), DEFAULT_LIGHT);
        // field_9284 selects the component read by method_24187, and any other type the one read
        // by method_24186, both from the same packed value.
        return type == class_1944.field_9284 ? class_765.method_24187(packed)
                                           : class_765.method_24186(packed);
    }
}

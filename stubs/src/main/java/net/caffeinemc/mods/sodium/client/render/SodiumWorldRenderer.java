// Stand-in for Sodium's SodiumWorldRenderer: the active world renderer, there once a world is joined; it records
// which chunk sections are scheduled for rebuild and re-meshes each by reading its blocks through a LevelSlice.
package net.caffeinemc.mods.sodium.client.render;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4076;
import net.minecraft.class_638;

public class SodiumWorldRenderer {
    private static SodiumWorldRenderer instance;

    private final LongOpenHashSet scheduledSections = new LongOpenHashSet();
    private class_638 level;

    /** Made with the game's world renderer; given out by {@link #instanceNullable()} from then on. */
    public SodiumWorldRenderer(class_310 client) {
        instance = this;
    }

    public static SodiumWorldRenderer instanceNullable() {
        return instance;
    }

    /** setLevel: the world joined (null on leaving); the sections scheduled for the old one are dropped. */
    public void setLevel(class_638 level) {
        this.level = level;
        this.scheduledSections.clear();
    }

    /** Schedules every section overlapping the block box (inclusive). */
    public void scheduleRebuildForBlockArea(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, boolean important) {
        for (int x = minX >> 4; x <= maxX >> 4; x++) {
            for (int y = minY >> 4; y <= maxY >> 4; y++) {
                for (int z = minZ >> 4; z <= maxZ >> 4; z++) {
                    scheduleRebuildForChunk(x, y, z, important);
                }
            }
        }
    }

    /** Schedules one section, given in section coordinates. */
    public void scheduleRebuildForChunk(int x, int y, int z, boolean important) {
        this.scheduledSections.add(class_4076.method_18685(x, y, z));
    }

    /**
     * Stand-in for the frame's terrain update (setupTerrain): each scheduled section is meshed from a LevelSlice of
     * the world, reading every block of it; nothing is drawn. Returns what each mesh held: the section, its
     * non-air blocks and, of those, the fluid ones.
     */
    public List<String> setupTerrain() {
        List<String> meshed = new ArrayList<>();
        if (level == null) return meshed;
        LevelSlice slice = new LevelSlice(level);
        for (long section : scheduledSections.toLongArray()) {
            int x0 = class_4076.method_18686(section) << 4;
            int y0 = class_4076.method_18689(section) << 4;
            int z0 = class_4076.method_18690(section) << 4;
            int blocks = 0, fluids = 0;
            for (int x = x0; x < x0 + 16; x++) {
                for (int y = y0; y < y0 + 16; y++) {
                    for (int z = z0; z < z0 + 16; z++) {
                        class_2680 state = slice.getBlockState(x, y, z);
                        if (state.method_26215()) continue;
                        blocks++;
                        if (!state.method_26227().method_15769()) fluids++;
                    }
                }
            }
            meshed.add("section [" + (x0 >> 4) + ", " + (y0 >> 4) + ", " + (z0 >> 4) + "]: " + blocks + " blocks, "
                    + fluids + " fluid");
        }
        scheduledSections.clear();
        return meshed;
    }
}

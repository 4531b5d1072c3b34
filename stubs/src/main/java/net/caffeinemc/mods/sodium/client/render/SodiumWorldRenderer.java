// Stand-in for Sodium's SodiumWorldRenderer: the active world renderer, recording which chunk sections are scheduled for rebuild.
package net.caffeinemc.mods.sodium.client.render;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

public class SodiumWorldRenderer {
    private static SodiumWorldRenderer instance;

    private final LongOpenHashSet scheduledSections = new LongOpenHashSet();

    public static SodiumWorldRenderer instanceNullable() {
        return instance;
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
        this.scheduledSections.add(((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20);
    }
}

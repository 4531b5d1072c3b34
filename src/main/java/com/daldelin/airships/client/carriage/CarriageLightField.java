package com.daldelin.airships.client.carriage;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_638;

/** Client point-light contributions applied to carriage lightmap values. */
public final class CarriageLightField {
    /**
     * The level is always 0 to 15, because put clamps it before storing.
     */
    private record Point(String owner, class_243 local, int level) {}

    private CarriageLightField() {}

    private static final Map<String, Point> points = new HashMap<>();
    private static final Point[] EMPTY = new Point[0];
    private static Point[] active = EMPTY;
    private static boolean changed;
    private static boolean enabled;
    private static ToDoubleFunction<class_2338> dynamic;

    // Owner being sampled on this thread; restored after nested samples.
    private static final ThreadLocal<String> excludedOwner = new ThreadLocal<>();

    /** Block light lost per block of distance from a point. */
    private static final double FALLOFF = 1.935483870967742;

    static void enabled(boolean value) {
        enabled = value;
    }

    static void dynamic(ToDoubleFunction<class_2338> sampler) {
        dynamic = sampler;
    }

    /** Whether the given owner is the one currently being sampled on this thread. */
    static boolean excludes(String owner) {
        return owner != null && owner.equals(excludedOwner.get());
    }

    static void put(String key, String owner, class_243 local, int level) {
        Point old = points.get(key);
        // An identical re-put returns early so changed stays false and the active snapshot is not
        // rebuilt.
        if (old != null && old.owner.equals(owner) && old.local.equals(local) && old.level == level) return;
        points.put(key, new Point(owner, local, Math.max(0, Math.min(15, level))));
        changed = true;
    }

    static void remove(String key) {
        if (points.remove(key) != null) changed = true;
    }

    static void clear() {
        points.clear();
        active = EMPTY;
        changed = false;
        enabled = false;
        beginCarrier();
    }

    /** Drops the cached world light cells. */
    public static void beginCarrier() {
        WORLD_PROBE.cells.clear();
        WORLD_PROBE.owner = null;
    }

    /** Cached world block and sky light per cell, raised by the dynamic sampler when enabled. */
    private static final class WorldProbe implements ToIntFunction<class_2338> {
        private final Long2IntOpenHashMap cells = new Long2IntOpenHashMap();
        private class_638 world;
        private String owner;

        @Override
        public int applyAsInt(class_2338 pos) {
            long key = pos.method_10063();
            // -1 marks a cell that is not cached yet. Stored values are never negative because
            // each channel is at most 15 * 16.
            int cached = cells.getOrDefault(key, -1);
            if (cached >= 0) return cached;
            // Light levels are scaled by 16 per channel, so level 15 is stored as 240.
            int block = world.method_8314(class_1944.field_9282, pos) * 16;
            int sky = world.method_8314(class_1944.field_9284, pos) * 16;
            if (enabled && dynamic != null) {
                // The dynamic value is clamped to 0 to 15 and can only raise block light, never
                // lower it.
                double lantern = Math.max(0, Math.min(15, dynamic.applyAsDouble(pos)));
                block = Math.max(block, (int)Math.round(lantern * 16d));
            }
            int packed = (sky << 16) | block;
            cells.put(key, packed);
            return packed;
        }
    }

    private static final WorldProbe WORLD_PROBE = new WorldProbe();
    private static final class_2338.class_2339 SAMPLE_POS = new class_2338.class_2339();

    /** Trilinear world light at one continuous position for the given owner. */
    public static int world(class_638 world, String owner,
        double x, double y, double z) {
        if (world == null) return 0;
        // Cells are keyed by position only, so the cache is dropped whenever the sampled owner
        // changes.
        if (!Objects.equals(owner, WORLD_PROBE.owner)) {
            WORLD_PROBE.cells.clear();
            WORLD_PROBE.owner = owner;
        }
        // The world is held only for this call and is cleared in finally.
        WORLD_PROBE.world = world;
        try { return sample(owner, x, y, z, WORLD_PROBE); }
        finally { WORLD_PROBE.world = null; }
    }

    /**
     * Blends the eight surrounding cells by trilinear weight around their centres, returning
     * packed sky (high 16 bits) and block (low 16 bits) light.
     */
    static int sample(String owner, double x, double y, double z, ToIntFunction<class_2338> probe) {
        // The half-block shift puts the cell centres on the integer grid. For x = 3.5, bx = 3 and
        // fx = 0, so only column 3 gets weight and the zero-weight neighbours are skipped.
        double gx = x - 0.5;
        double gy = y - 0.5;
        double gz = z - 0.5;
        int bx = (int)Math.floor(gx);
        int by = (int)Math.floor(gy);
        int bz = (int)Math.floor(gz);
        double fx = gx - bx;
        double fy = gy - by;
        double fz = gz - bz;
        double block = 0d;
        double sky = 0d;
        // The previous owner is saved so that a nested sample restores the outer owner instead of
        // clearing it.
        String previous = excludedOwner.get();
        excludedOwner.set(owner);
        try {
            for (int dx = 0; dx < 2; dx++) for (int dy = 0; dy < 2; dy++) for (int dz = 0; dz < 2; dz++) {
                double weight = (dx == 0 ? 1d - fx : fx) * (dy == 0 ? 1d - fy : fy) * (dz == 0 ? 1d - fz : fz);
                if (weight == 0d) continue;
                int packed = probe.applyAsInt(SAMPLE_POS.method_10103(bx + dx, by + dy, bz + dz));
                block += (packed & 0xFFFF) * weight;
                sky += ((packed >>> 16) & 0xFFFF) * weight;
            }
            // The weights sum to 1, so each rounded channel stays within 0 to 240 and block never
            // spills into the sky bits.
            return ((int)Math.round(sky) << 16) | (int)Math.round(block);
        } finally {
            if (previous == null) excludedOwner.remove();
            else excludedOwner.set(previous);
        }
    }

    /** Applies point light at a relative block position, sampled half a block above its floor. */
    public static int apply(String owner, class_2338 relative, int packed) {
        return relative == null
            ? packed
            : apply(owner, relative.method_10263(), relative.method_10264() + 0.5, relative.method_10260(), packed);
    }

    /** Raises the packed block light to the strongest same-owner point, falling off with distance. */
    public static int apply(String owner, double x, double y, double z, int packed) {
        if (!enabled || owner == null) return packed;
        // The snapshot is rebuilt lazily, only after put or remove changed the map.
        if (changed) { active = points.values().toArray(Point[]::new); changed = false; }
        double strongest = 0;
        for (Point point : active) {
            if (!point.owner.equals(owner)) continue;
            double dx = x - point.local.field_1352;
            double dy = y - point.local.field_1351;
            double dz = z - point.local.field_1350;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Level 15 at distance 2 gives 15 - 3.87 = 11.13, which becomes block 178. A point's
            // light reaches zero at about 7.75 blocks.
            strongest = Math.max(strongest, point.level - distance * FALLOFF);
        }
        int block = (int)(strongest * 16d);
        int oldBlock = packed & 0xFFFF;
        // Sky bits are kept. Block light is only raised, never lowered.
        return block > oldBlock ? (packed & 0xFFFF0000) | block : packed;
    }

}

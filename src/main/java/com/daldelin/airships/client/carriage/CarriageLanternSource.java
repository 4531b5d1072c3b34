/*
 * A single point light for the dynamic light manager. move stores an immutable snapshot with a
 * quantised position, a clamped level and a one-block bounding box. lightAtPos reads that snapshot
 * and returns a level that falls off linearly with distance. hasChanged reports each new snapshot
 * once; remove makes the light zero and marks it removed.
 */
package com.daldelin.airships.client.carriage;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;

import net.minecraft.class_2338;

/** A virtual lantern whose light falls off linearly with distance from the source. */
final class CarriageLanternSource implements DynamicLightBehavior {
    private record Point(double x, double y, double z, int luminance, BoundingBox bounds) {}

    private volatile Point point;
    private Point observed;
    private volatile boolean removed;
    private final String owner;

    CarriageLanternSource(double x, double y, double z) { this(null, x, y, z, com.daldelin.airships.client.carriage.CarriageLantern.LUMINANCE); }
    CarriageLanternSource(double x, double y, double z, int luminance) { this(null, x, y, z, luminance); }
    CarriageLanternSource(String owner, double x, double y, double z, int luminance) { this.owner = owner; move(x, y, z, luminance); }

    boolean move(double x, double y, double z) { return move(x, y, z, com.daldelin.airships.client.carriage.CarriageLantern.LUMINANCE); }
    boolean move(double x, double y, double z, int luminance) {
        // Quantise to quarter blocks so small rocking motions don't count as changes.
        x = Math.rint(x * 4.0) / 4.0; y = Math.rint(y * 4.0) / 4.0; z = Math.rint(z * 4.0) / 4.0;
        // Levels are clamped to 0..15; an unchanged snapshot is kept and false returned.
        Point old = point; luminance = Math.max(0, Math.min(15, luminance));
        if (old != null && old.x == x && old.y == y && old.z == z && old.luminance == luminance) return false;
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        point = new Point(x, y, z, luminance, new BoundingBox(bx, by, bz, bx, by, bz));
        return true;
    }

    void remove() { removed = true; }

    /**
     * Measured from the block centre: luminance 15, distance 4 and falloff ratio 1 give 11, never
     * below 0. Owners that CarriageLightField excludes give no light.
     */
    @Override public double lightAtPos(class_2338 pos, double falloffRatio) {
        if (removed || com.daldelin.airships.client.carriage.CarriageLightField.excludes(owner)) return 0.0;
        Point p = point;
        double dx = pos.method_10263() + 0.5 - p.x, dy = pos.method_10264() + 0.5 - p.y,
                dz = pos.method_10260() + 0.5 - p.z;
        return Math.max(0.0, p.luminance - Math.sqrt(dx * dx + dy * dy + dz * dz) * falloffRatio);
    }

    @Override public BoundingBox getBoundingBox() { return point.bounds; }
    /**
     * Compares snapshot identity, so each Point stored by move is reported exactly once.
     */
    @Override public boolean hasChanged() {
        Point next = point;
        if (next == observed) return false;
        observed = next;
        return true;
    }
    @Override public boolean isRemoved() { return removed; }
}

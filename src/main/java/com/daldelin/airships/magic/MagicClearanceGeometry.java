/*
 * Builds yaw-rotated box regions that reserve space around a hull at the departure and arrival
 * ends of a transit. The gates of a MagicTransitGeometry.Plan set how far each region reaches
 * along the hull's local Z axis. Each Region pairs a world origin and yaw with local bounds. It
 * can be tested against single voxels with an exact separating-axis check, or against another
 * region with a looser axis-aligned check on both worldBounds results.
 */
package com.daldelin.airships.magic;

import java.util.List;

/** Source and destination clearance regions around a transiting hull. */
public final class MagicClearanceGeometry {
    /**
     * Local bounds are in the hull's frame and reach world space by rotating about the Y axis by
     * yaw degrees and then adding origin. Because Y is never rotated, every region is an upright
     * prism.
     */
    public record Region(MagicTransitGeometry.Vec origin, double yaw, MagicTransitGeometry.Bounds local) {
        public Region {
            // Bounds validates itself, so only nulls and a non-finite yaw are rejected here.
            if (origin == null || local == null || !Double.isFinite(yaw))
                throw new IllegalArgumentException("Invalid region");
        }

        /** Axis-aligned conservative bounds of the rotated local prism. */
        public MagicTransitGeometry.Bounds worldBounds() {
            double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
            double maxX = -minX, maxY = -minX, maxZ = -minX;
            // Indices 0 to 7 select every min/max combination through Bounds.corner, so the box
            // covers all rotated corners. For example, local x 0..2 and z 0..4 at yaw 90 map to
            // world x -4..0 and z 0..2 relative to origin.
            for (int i = 0; i < 8; i++) {
                MagicTransitGeometry.Vec p = origin.add(MagicTransitGeometry.rotate(local.corner(i), yaw));
                minX = Math.min(minX, p.x()); minY = Math.min(minY, p.y()); minZ = Math.min(minZ, p.z());
                maxX = Math.max(maxX, p.x()); maxY = Math.max(maxY, p.y()); maxZ = Math.max(maxZ, p.z());
            }
            return new MagicTransitGeometry.Bounds(minX, minY, minZ, maxX, maxY, maxZ);
        }

        public boolean intersectsVoxel(int x, int y, int z) {
            return intersectsBox(x, y, z, x + 1, y + 1, z + 1);
        }

        /** Separating-axis intersection for a world-aligned collision voxel and this rotated local prism. */
        public boolean intersectsBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            // Rotation leaves Y unchanged, so the vertical overlap is a plain interval test, and
            // faces that only touch count as separate.
            if (maxY <= origin.y() + local.minY() || minY >= origin.y() + local.maxY()) return false;

            double cx = (local.minX() + local.maxX()) * 0.5;
            double cz = (local.minZ() + local.maxZ()) * 0.5;
            double hx = (local.maxX() - local.minX()) * 0.5;
            double hz = (local.maxZ() - local.minZ()) * 0.5;
            double bx = (maxX - minX) * 0.5;
            double bz = (maxZ - minZ) * 0.5;
            // Only the footprint centre is rotated; the half extents hx and hz stay in the local
            // frame and are combined with the cosine and sine below.
            MagicTransitGeometry.Vec centre =
                origin.add(MagicTransitGeometry.rotate(new MagicTransitGeometry.Vec(cx, 0.0, cz), yaw));
            double dx = (minX + maxX) * 0.5 - centre.x();
            double dz = (minZ + maxZ) * 0.5 - centre.z();

            double r = Math.toRadians(yaw);
            double c = Math.cos(r), s = Math.sin(r);
            double ac = Math.abs(c), as = Math.abs(s);

            // Four separating axes are tried: world X, world Z, then the prism's local X and Z
            // axes, onto which the offset projects as dx*c + dz*s and -dx*s + dz*c. With yaw 0,
            // local x -1..1 and a voxel spanning x 1..2, dx is 1.5 against 1 + 0.5, so the
            // touching voxel is rejected.
            if (Math.abs(dx) >= hx * ac + hz * as + bx) return false;
            if (Math.abs(dz) >= hx * as + hz * ac + bz) return false;
            return Math.abs(dx * c + dz * s) < hx + bx * ac + bz * as
                && Math.abs(-dx * s + dz * c) < hz + bx * as + bz * ac;
        }

        public boolean overlaps(Region other) {
            MagicTransitGeometry.Bounds a = worldBounds(), b = other.worldBounds();
            // Compares the axis-aligned world boxes, so rotated regions whose corners sweep past
            // each other can report an overlap while the prisms themselves are apart.
            return a.minX() < b.maxX() && a.maxX() > b.minX() && a.minY() < b.maxY() && a.maxY() > b.minY()
                && a.minZ() < b.maxZ() && a.maxZ() > b.minZ();
        }
    }

    private MagicClearanceGeometry() {}

    /** Reserve from the current hull to the entry gate depth. */
    public static List<Region> departure(MagicTransitGeometry.Bounds hull, MagicTransitGeometry.Vec origin, double yaw,
                                         MagicTransitGeometry.Plan plan, double margin) {
        checkMargin(margin);
        // Rotating by -yaw undoes the hull's yaw, giving the entry gate's depth in hull-local Z.
        // For a plan built from the same hull, origin and yaw, this depth is hull.maxZ plus the
        // approach gap, so the region runs from the stern past the bow up to the gate.
        double gateZ = MagicTransitGeometry.rotate(plan.entry().center().subtract(origin), -yaw).z();
        // If gateZ + margin does not exceed hull.minZ - margin, the Bounds constructor throws for
        // an empty box.
        return List.of(new Region(origin, yaw, new MagicTransitGeometry.Bounds(
            hull.minX() - margin, hull.minY() - margin, hull.minZ() - margin,
            hull.maxX() + margin, hull.maxY() + margin, gateZ + margin)));
    }

    /** Reserve from the exit gate depth to the front of the hull. */
    public static List<Region> arrival(MagicTransitGeometry.Bounds hull, MagicTransitGeometry.Vec destination, double yaw,
                                       MagicTransitGeometry.Plan plan, double margin) {
        checkMargin(margin);
        // Same local-depth step at the destination. For a matching plan the exit gate sits at
        // hull.minZ minus clearance, so the region spans from just behind the gate to the bow plus
        // margin.
        double gateZ = MagicTransitGeometry.rotate(plan.exit().center().subtract(destination), -yaw).z();
        return List.of(new Region(destination, yaw, new MagicTransitGeometry.Bounds(
            hull.minX() - margin, hull.minY() - margin, gateZ - margin,
            hull.maxX() + margin, hull.maxY() + margin, hull.maxZ() + margin)));
    }

    private static void checkMargin(double m) {
        // NaN, infinities, zero and negative margins are all refused, so every region is strictly
        // padded.
        if (!Double.isFinite(m) || m <= 0.0) throw new IllegalArgumentException("Invalid margin");
    }
}

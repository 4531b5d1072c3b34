/*
 * Collects the constants and pure functions behind a phantom transition. These cover phase and
 * message identifiers, the tick length of each phase, and density curves that map phase progress
 * to how dissolved the phantom looks. They also include point and box helpers for placing a
 * yaw-rotated hull in the world, plus checks for view-distance chunk windows and map coordinates.
 * Every method is static or belongs to an immutable record and keeps no state between calls.
 */
package com.daldelin.airships.phantom;

/** Pure terrain-phantom schedule, geometry and navigation predicates. */
public final class PhantomRules {
    public static final int VERSION = 5, PACKET = 90;
    public static final int IDLE = 0, TRANSFORM = 1, GATHER = 2, COVERED = 3, ARRIVED = 4, REVEAL = 5;
    public static final int TRANSFORM_TICKS = 140, GATHER_TICKS = 100, REVEAL_TICKS = 200;
    public static final int WAKE_TICKS = 360;
    public static final int ARRIVAL_TIMEOUT_TICKS = 600; // 30 s

    public static final int HELLO = 0, NAVIGATE = 1, COVER_ACK = 2, ARRIVAL_ACK = 3, FORM_READY = 4;

    private PhantomRules() {}

    /** Reveals after at least 20 ticks once everything is ready, or at the timeout. */
    public static boolean revealArrival(int age, boolean allReady) {
        // The 20-tick floor applies even when everything is ready; if readiness never arrives, age
        // 600 forces the reveal.
        return age >= 20 && (allReady || age >= ARRIVAL_TIMEOUT_TICKS);
    }

    public record Point(double x, double y, double z) {
        public Point rotate(double degrees) {
            double a = Math.toRadians(degrees), c = Math.cos(a), s = Math.sin(a);
            // Uses the same yaw convention as rotate in MagicTransitGeometry: degrees about Y,
            // with y left unchanged.
            return new Point(x * c - z * s, y, x * s + z * c);
        }

        public Point add(Point p) { return new Point(x + p.x, y + p.y, z + p.z); }
        public Point subtract(Point p) { return new Point(x - p.x, y - p.y, z - p.z); }
    }

    /** Box bounds with containment and yaw-rotated placement helpers. */
    public record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public boolean contains(Point p, double sides, double above) {
            // The sides value pads X and Z and above pads only the top, while the bottom always
            // allows a fixed one-block margin.
            return p.x >= minX - sides && p.x <= maxX + sides
                && p.z >= minZ - sides && p.z <= maxZ + sides
                && p.y >= minY - 1.0 && p.y <= maxY + above;
        }

        public Bounds expand(double n) {
            return new Bounds(minX - n, minY - n, minZ - n, maxX + n, maxY + n, maxZ + n);
        }

        public Point center() {
            return new Point((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
        }

        public double radius() {
            // Gives the distance in the XZ plane from the local origin to the farthest corner,
            // ignoring Y. For example, x -3..2 and z -1..4 give sqrt(9 + 16) = 5.
            return Math.sqrt(Math.max(minX * minX, maxX * maxX) + Math.max(minZ * minZ, maxZ * maxZ));
        }

        /** Conservative axis-aligned world bounds for this local prism at the current pose. */
        public Bounds at(Point origin, double yaw) {
            double minPx = Double.POSITIVE_INFINITY, minPz = minPx, maxPx = -minPx, maxPz = -minPx;
            // Only the four XZ corners are rotated, since yaw leaves heights unchanged; Y is
            // simply offset by origin.y.
            for (double a : new double[] { minX, maxX }) for (double b : new double[] { minZ, maxZ }) {
                Point p = new Point(a, 0.0, b).rotate(yaw).add(origin);
                minPx = Math.min(minPx, p.x); maxPx = Math.max(maxPx, p.x);
                minPz = Math.min(minPz, p.z); maxPz = Math.max(maxPz, p.z);
            }
            return new Bounds(minPx, minY + origin.y, minPz, maxPx, maxY + origin.y, maxPz);
        }

        public boolean overlaps(Bounds b) {
            // Strict comparisons mean boxes sharing only a face do not overlap.
            return minX < b.maxX && maxX > b.minX && minY < b.maxY && maxY > b.minY && minZ < b.maxZ && maxZ > b.minZ;
        }
    }

    /** Chunk range of the hull, clamped to the viewer's view distance. */
    public record ChunkWindow(int minX, int maxX, int minZ, int maxZ) {}

    public static ChunkWindow visibleChunks(Bounds aroundHull, Point viewer, int viewDistance) {
        // Shifting the floored block coordinate right by 4 yields the chunk index, flooring for
        // negatives too, so x = -1 lands in chunk -1. If the hull lies outside the radius, a min
        // can exceed its max, which describes an empty window.
        int radius = Math.max(1, viewDistance - 1);
        int x = (int)Math.floor(viewer.x) >> 4, z = (int)Math.floor(viewer.z) >> 4;
        return new ChunkWindow(
            Math.max((int)Math.floor(aroundHull.minX) >> 4, x - radius),
            Math.min((int)Math.floor(aroundHull.maxX) >> 4, x + radius),
            Math.max((int)Math.floor(aroundHull.minZ) >> 4, z - radius),
            Math.min((int)Math.floor(aroundHull.maxZ) >> 4, z + radius));
    }

    public static double smooth(double t) {
        // Clamping t to 0..1 before the cubic 3t² - 2t³ keeps the result in 0..1; for example, 0.5
        // maps to 0.5.
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /** 1 means irregular dissolve; 0 means complete recognizable form. */
    public static double density(int phase, double ticks) {
        return switch (phase) {
            case TRANSFORM -> 0.0;
            // GATHER rises from 0 to 1 over GATHER_TICKS and REVEAL falls from 1 to 0 over
            // REVEAL_TICKS; IDLE and unknown phases fall to 0.
            case GATHER -> smooth(ticks / GATHER_TICKS);
            case COVERED, ARRIVED -> 1.0;
            case REVEAL -> dissolve(ticks / REVEAL_TICKS);
            default -> 0.0;
        };
    }

    /**
     * Progress 0 gives 1, and progress 1 or more gives 0. At progress 0.5, smooth gives 0.5 and
     * 0.5^2.2 ≈ 0.218.
     */
    public static double dissolve(double progress) {
        // Early phantom pixels vanish quickly; the final gaps survive long enough to read.
        return Math.pow(1.0 - smooth(progress), 2.2);
    }

    /** Keeps points 1000 blocks inside the ±30M world border. */
    public static boolean validMapPoint(double x, double z) {
        // Both bounds are strict, so ±29,999,000 itself is rejected, and NaN or infinity fails the
        // finiteness test first.
        return Double.isFinite(x) && Double.isFinite(z)
            && Math.abs(x) < 29_999_000.0 && Math.abs(z) < 29_999_000.0;
    }
}

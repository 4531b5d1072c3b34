/*
 * Describes a transit as two elliptical gates: an entry ahead of the hull at its source pose and
 * an exit behind where the hull will stand at the destination pose. plan sizes both apertures from
 * the hull's cross-section and places them with rotate. The resulting Plan maps points and
 * directions between the ends by taking them relative to one gate centre, turning them by the yaw
 * difference and re-anchoring them at the other. Vec, Bounds and Gate reject non-finite values
 * when constructed.
 */
package com.daldelin.airships.magic;

/** Gate geometry mapping a hull between two yaw-rotated ends. */
public final class MagicTransitGeometry {
    public record Vec(double x, double y, double z) {
        public Vec {
            finite(x); finite(y); finite(z);
        }

        public Vec add(Vec b) { return new Vec(x + b.x, y + b.y, z + b.z); }
        public Vec subtract(Vec b) { return new Vec(x - b.x, y - b.y, z - b.z); }
        public Vec scale(double t) { return new Vec(x * t, y * t, z * t); }
        public double dot(Vec b) { return x * b.x + y * b.y + z * b.z; }
    }

    /** Non-empty box bounds. */
    public record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public Bounds {
            finite(minX); finite(minY); finite(minZ); finite(maxX); finite(maxY); finite(maxZ);
            if (minX >= maxX || minY >= maxY || minZ >= maxZ) throw new IllegalArgumentException("Empty hull");
        }

        /**
         * Bits 0, 1 and 2 of i choose max over min for x, y and z. For example, i = 5 (binary 101)
         * gives (maxX, minY, maxZ), and 0 to 7 cover all eight corners.
         */
        public Vec corner(int i) {
            return new Vec((i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ);
        }
    }

    /** Elliptical gate aperture facing along its rotated +Z normal. */
    public record Gate(Vec center, double yaw, double width, double height) {
        public Gate {
            if (center == null) throw new IllegalArgumentException("Missing gate centre");
            finite(yaw); finite(width); finite(height);
            if (width <= 0.0 || height <= 0.0) throw new IllegalArgumentException("Invalid aperture");
        }

        /**
         * Rotation preserves length, so normal is a unit vector, and distance returns the signed
         * depth of p along it, positive on the side the gate faces.
         */
        public Vec normal() { return rotate(new Vec(0, 0, 1), yaw); }
        public double distance(Vec p) { return p.subtract(center).dot(normal()); }

        public boolean contains(Vec point) {
            // Rotating by -yaw moves the point into the gate's own frame. Only x and y are tested,
            // so depth along the normal does not affect containment, and the small slack above 1
            // admits points that land on the rim after rounding.
            Vec p = rotate(point.subtract(center), -yaw);
            double x = p.x / (width * 0.5), y = p.y / (height * 0.5);
            return x * x + y * y <= 1.0000000001;
        }
    }

    /** A source/destination pair with coordinate-preserving translation and yaw alignment. */
    public record Plan(Gate entry, Gate exit, double distance, double sourceYaw, double destinationYaw) {
        public Vec transform(Vec source) {
            // The offset from the entry centre is turned by the yaw difference and added to the
            // exit centre, so the entry centre maps onto the exit centre; inverse applies the
            // opposite turn about the swapped centres.
            return exit.center.add(rotate(source.subtract(entry.center), destinationYaw - sourceYaw));
        }

        public Vec inverse(Vec destination) {
            return entry.center.add(rotate(destination.subtract(exit.center), sourceYaw - destinationYaw));
        }

        /**
         * Directions have no anchor point, so only the yaw difference is applied.
         */
        public Vec transformDirection(Vec direction) { return rotate(direction, destinationYaw - sourceYaw); }
    }

    private MagicTransitGeometry() {}

    public static Plan plan(Bounds hull, Vec origin, double sourceYaw, Vec destination, double destinationYaw,
                            double approachGap, double clearance) {
        finite(approachGap); finite(clearance);
        if (approachGap <= 0.0 || clearance <= 0.0) throw new IllegalArgumentException("No clearance");
        // cx and cy centre both apertures on the hull's cross-section in local coordinates.
        double cx = (hull.minX + hull.maxX) * 0.5, cy = (hull.minY + hull.maxY) * 0.5;
        // Scaling the padded width and height by √2 gives an ellipse whose boundary passes through
        // the corners of the padded rectangle, since (1/√2)² + (1/√2)² = 1. For a hull 4 wide and
        // 2 tall with clearance 1, w ≈ 8.49 and h ≈ 5.66, which is then raised to 0.72·w ≈ 6.11.
        double w = Math.sqrt(2.0) * (hull.maxX - hull.minX + 2.0 * clearance);
        double h = Math.sqrt(2.0) * (hull.maxY - hull.minY + 2.0 * clearance);
        // Keep a minimum height-to-width ratio for the aperture.
        h = Math.max(h, w * 0.72);

        // opening in front of the bow, destination port out behind the stern
        Gate entry = new Gate(origin.add(rotate(new Vec(cx, cy, hull.maxZ + approachGap), sourceYaw)), sourceYaw + 180.0, w, h);
        // The exit sits one clearance behind the hull's minZ at the destination and faces
        // destinationYaw. The entry is turned 180 degrees, so its normal points back along the
        // hull.
        Gate exit = new Gate(destination.add(rotate(new Vec(cx, cy, hull.minZ - clearance), destinationYaw)), destinationYaw, w, h);
        // The plan's distance is the hull length plus the approach gap and the clearance.
        return new Plan(entry, exit, (hull.maxZ - hull.minZ) + approachGap + clearance, sourceYaw, destinationYaw);
    }

    public static Vec rotate(Vec p, double yaw) {
        finite(yaw);
        // Yaw is in degrees and turns about the Y axis. For yaw 90, (1, 0, 0) becomes
        // approximately (0, 0, 1), with rounding leaving a tiny nonzero x.
        double r = Math.toRadians(yaw), c = Math.cos(r), s = Math.sin(r);
        return new Vec(p.x * c - p.z * s, p.y, p.x * s + p.z * c);
    }

    private static void finite(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite geometry");
    }
}

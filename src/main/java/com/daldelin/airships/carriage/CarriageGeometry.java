/*
 * Supplies carriage-space math: immutable vectors, axis-aligned boxes with overlap, containment
 * and segment-entry tests, and a rigid Pose that turns a point by roll, pitch and yaw and then
 * adds its origin. Pose computes its sines and cosines once, and local undoes world. enclosing
 * passes the eight corners from Box.corners through world. Pose.overlaps instead runs a
 * separating-axis test, so it rejects boxes that only the enclosing box would touch.
 */
package com.daldelin.airships.carriage;

import java.util.ArrayList;
import java.util.List;

/** Carriage-space vectors, boxes and rigid poses shared by the carriage rules and the client. */
public final class CarriageGeometry {
    private CarriageGeometry() {
    }

    public record Vec(double x, double y, double z) {
        public Vec add(Vec o) { return new Vec(x + o.x, y + o.y, z + o.z); }

        public Vec subtract(Vec o) { return new Vec(x - o.x, y - o.y, z - o.z); }

        public Vec multiply(double s) { return new Vec(x * s, y * s, z * s); }

        public double lengthSquared() { return x * x + y * y + z * z; }
    }

    /** Axis-aligned box, in the order of the JSON six-number arrays. */
    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public Vec center() { return new Vec((minX + maxX) * 0.5, (minY + maxY) * 0.5, (minZ + maxZ) * 0.5); }

        /** Boxes that only touch on a face do not overlap. */
        public boolean overlaps(Box o) {
            return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
        }

        public boolean contains(double x, double y, double z, double eps) {
            // Closed bounds widened by eps: with eps 0 a point exactly on maxX still counts,
            // unlike the strict overlap test above.
            return x >= minX - eps && x <= maxX + eps && y >= minY - eps && y <= maxY + eps
                && z >= minZ - eps && z <= maxZ + eps;
        }

        /** Bit 0 picks maxX, bit 1 maxY and bit 2 maxZ, so corners i and i|bit share an edge. */
        public List<Vec> corners() {
            var out = new ArrayList<Vec>(8);
            for (int i = 0; i < 8; i++) {
                // Example: i = 5 (binary 101) gives (maxX, minY, maxZ).
                out.add(new Vec((i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ));
            }
            return out;
        }

        /** Fraction in [0, 1] along from..to where the segment enters the box; NaN for a miss. */
        public double ray(Vec from, Vec to) {
            // Slab method: each axis clips the parameter range [enter, exit], where 0 is from and
            // 1 is to, so a hit beyond either end of the segment is a miss.
            double[] f = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
            double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
            double enter = 0, exit = 1;
            for (int a = 0; a < 3; a++) {
                // A zero component runs parallel to this slab. It misses if it starts outside;
                // otherwise this axis adds no limit, and the division by zero is skipped.
                if (d[a] == 0) {
                    if (f[a] < lo[a] || f[a] > hi[a]) return Double.NaN;
                    continue;
                }
                // For a negative direction t1 exceeds t2, so min and max put the pair in order
                // before clipping.
                double t1 = (lo[a] - f[a]) / d[a], t2 = (hi[a] - f[a]) / d[a];
                enter = Math.max(enter, Math.min(t1, t2));
                exit = Math.min(exit, Math.max(t1, t2));
                // Example: box 0..1 on every axis, from (-1, 0.5, 0.5) to (3, 0.5, 0.5). Along x,
                // t is 0.25 and 0.5. Along y and z the segment is parallel and inside, so the
                // result is 0.25.
                if (enter > exit) return Double.NaN;
            }
            // A segment that starts inside the box returns 0. One that only grazes a face, with
            // enter equal to exit, still counts as a hit.
            return enter;
        }

        public Box expand(double by) {
            return new Box(minX - by, minY - by, minZ - by, maxX + by, maxY + by, maxZ + by);
        }
    }

    /**
     * A rigid placement: roll (about z) is applied first, then pitch (about x), then yaw (about y).
     * Yaw 0 faces +z and yaw 90 faces -x; a positive pitch tips the nose down.
     */
    public static final class Pose {
        public final Vec origin;
        public final double yaw;
        public final double pitch;
        public final double roll;
        /**
         * The degree fields are converted and cached once here, so rotate and local need no
         * trigonometry.
         */
        private final double cy, sy, cp, sp, cr, sr;

        public Pose(Vec origin, double yaw, double pitch, double roll) {
            this.origin = origin;
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
            cy = Math.cos(Math.toRadians(yaw)); sy = Math.sin(Math.toRadians(yaw));
            cp = Math.cos(Math.toRadians(pitch)); sp = Math.sin(Math.toRadians(pitch));
            cr = Math.cos(Math.toRadians(roll)); sr = Math.sin(Math.toRadians(roll));
        }

        public Vec rotate(Vec v) {
            // Roll first mixes x and y, pitch then mixes y and z, and yaw finally mixes x and z.
            // For yaw 90, (0, 0, 1) becomes (-1, 0, 0). A positive pitch sends (0, 0, 1) to a
            // negative y.
            double x1 = v.x * cr - v.y * sr, y1 = v.x * sr + v.y * cr;
            double y2 = y1 * cp - v.z * sp, z2 = y1 * sp + v.z * cp;
            return new Vec(x1 * cy - z2 * sy, y2, x1 * sy + z2 * cy);
        }

        public Vec world(Vec local) { return origin.add(rotate(local)); }

        public Vec local(Vec world) {
            var v = world.subtract(origin);
            // Inverse of rotate: undo yaw, then pitch, then roll, each with the transposed matrix,
            // so local(world(p)) returns p up to rounding.
            double x1 = v.x * cy + v.z * sy, z2 = -v.x * sy + v.z * cy;
            double y1 = v.y * cp + z2 * sp, z1 = -v.y * sp + z2 * cp;
            return new Vec(x1 * cr + y1 * sr, -x1 * sr + y1 * cr, z1);
        }

        /** World axis-aligned box around the eight placed corners of a local box. */
        public Box enclosing(Box local) {
            double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
            double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
            // Example: yaw 45 on a box of half width 0.5 gives a footprint reaching sqrt(0.5),
            // about 0.707, from the origin along x and z.
            for (var c : local.corners()) {
                var w = world(c);
                double[] p = {w.x, w.y, w.z};
                for (int a = 0; a < 3; a++) { lo[a] = Math.min(lo[a], p[a]); hi[a] = Math.max(hi[a], p[a]); }
            }
            return new Box(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
        }

        /** Exact test of the placed local box against a world axis-aligned box (separating axes). */
        public boolean overlaps(Box local, Box worldAabb) {
            var c = world(local.center()).subtract(worldAabb.center());
            double[] t = {c.x, c.y, c.z};
            double[] e = {(local.maxX - local.minX) * 0.5, (local.maxY - local.minY) * 0.5, (local.maxZ - local.minZ) * 0.5};
            double[] h = {(worldAabb.maxX - worldAabb.minX) * 0.5, (worldAabb.maxY - worldAabb.minY) * 0.5,
                (worldAabb.maxZ - worldAabb.minZ) * 0.5};
            Vec[] u = {rotate(new Vec(1, 0, 0)), rotate(new Vec(0, 1, 0)), rotate(new Vec(0, 0, 1))};
            var axes = new ArrayList<double[]>(15);
            // Fifteen candidate axes: the three world axes, the three turned axes, and the nine
            // cross products of one axis from each set.
            for (int a = 0; a < 3; a++) axes.add(unit(a));
            for (var v : u) axes.add(new double[] {v.x, v.y, v.z});
            for (int a = 0; a < 3; a++) {
                for (var v : u) {
                    double[] w = unit(a), k = {w[1] * v.z - w[2] * v.y, w[2] * v.x - w[0] * v.z, w[0] * v.y - w[1] * v.x};
                    // Parallel edges give a zero cross product. On such an axis the distance and
                    // both radii are 0, and 0 >= 0 would report a false separation, so that axis
                    // is dropped.
                    if (k[0] * k[0] + k[1] * k[1] + k[2] * k[2] > 1e-12) axes.add(k);
                }
            }
            // The axes are not normalized. Distance and both radii scale by the same length, so
            // the comparison holds without it.
            for (double[] axis : axes) {
                double dist = Math.abs(t[0] * axis[0] + t[1] * axis[1] + t[2] * axis[2]);
                double ra = h[0] * Math.abs(axis[0]) + h[1] * Math.abs(axis[1]) + h[2] * Math.abs(axis[2]);
                double rb = 0;
                for (int i = 0; i < 3; i++) rb += e[i] * Math.abs(u[i].x * axis[0] + u[i].y * axis[1] + u[i].z * axis[2]);
                // Greater-or-equal makes touching faces count as separated, matching Box.overlaps.
                // One separating axis is enough to return false.
                if (dist >= ra + rb) return false;
            }
            return true;
        }

        private static double[] unit(int axis) {
            double[] out = new double[3];
            out[axis] = 1;
            return out;
        }
    }
}

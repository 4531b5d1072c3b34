// Stand-in for Minecraft 1.21.1's RaycastContext (net.minecraft.world.RaycastContext): a ray segment with which shapes and fluids stop it; does the voxel walk for BlockView.raycast.
package net.minecraft;

public class class_3959 {
    private final class_243 start;
    private final class_243 end;
    private final class_3960 shapeType;
    private final class_242 fluidHandling;

    /**
     * The entity argument is ignored, so every shape query uses the entity-less context, unlike
     * the game, which builds the shape context from the given entity.
     */
    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.shapeType = shapeType;
        this.fluidHandling = fluidHandling;
    }

    /** RaycastContext.ShapeType: which block shape stops the ray. */
    public enum class_3960 {
        /** COLLIDER */
        field_17558,
        /** OUTLINE */
        field_17559,
        VISUAL,
        FALLDAMAGE_RESETTING;

        /**
         * VISUAL takes the outline shape here and FALLDAMAGE_RESETTING the collision shape of
         * every block, unlike the game, where VISUAL uses the camera collision shape and
         * FALLDAMAGE_RESETTING stops only at blocks in its fall-damage-resetting tag.
         */
        class_265 get(class_2680 state, class_1922 world, class_2338 pos) {
            return this == field_17558 || this == FALLDAMAGE_RESETTING
                    ? state.method_26220(world, pos)
                    : state.method_26172(world, pos, class_3726.method_16194());
        }
    }

    /** RaycastContext.FluidHandling: which fluids stop the ray. */
    public enum class_242 {
        /** NONE */
        field_1348,
        /** SOURCE_ONLY */
        field_1345,
        /** ANY */
        field_1347,
        WATER;

        public boolean handled(class_3610 fluid) {
            switch (this) {
                case field_1345:
                    return fluid.isStill();
                case field_1347:
                    return !fluid.method_15769();
                case WATER:
                    // Only the WATER fluid itself matches in this stub, unlike the game, which
                    // tests the water fluid tag and so also stops at flowing water.
                    return fluid.getFluid() == class_3612.WATER;
                default:
                    return false;
            }
        }
    }

    // ---- the walk ----

    private static final double EPS = 1.0E-7;

    /** Hit found in one block: distance along the segment (0..1), face, and whether the start was inside. */
    private record Hit(double t, class_2350 side, boolean inside) {
    }

    static class_3965 raycast(class_1922 world, class_3959 ctx) {
        double sx = ctx.start.field_1352, sy = ctx.start.field_1351, sz = ctx.start.field_1350;
        double ex = ctx.end.field_1352, ey = ctx.end.field_1351, ez = ctx.end.field_1350;
        double dx = ex - sx, dy = ey - sy, dz = ez - sz;
        if (dx == 0 && dy == 0 && dz == 0 || !Double.isFinite(sx + sy + sz + dx + dy + dz)) {
            return missed(ctx, dx, dy, dz);
        }
        int x = floor(sx), y = floor(sy), z = floor(sz);
        int stepX = Double.compare(dx, 0), stepY = Double.compare(dy, 0), stepZ = Double.compare(dz, 0);
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double tMaxX = stepX > 0 ? (x + 1 - sx) * tDeltaX : stepX < 0 ? (sx - x) * tDeltaX : Double.POSITIVE_INFINITY;
        double tMaxY = stepY > 0 ? (y + 1 - sy) * tDeltaY : stepY < 0 ? (sy - y) * tDeltaY : Double.POSITIVE_INFINITY;
        double tMaxZ = stepZ > 0 ? (z + 1 - sz) * tDeltaZ : stepZ < 0 ? (sz - z) * tDeltaZ : Double.POSITIVE_INFINITY;
        int bottom = world.method_31607();
        int top = bottom + world.method_31605();
        // After a million block steps the walk gives up and returns a miss, unlike the game, which
        // keeps walking until it passes the segment's end.
        for (int steps = 0; steps < 1_000_000; steps++) {
            if (y >= bottom && y < top || world.method_31605() == 0) {
                class_2338 pos = new class_2338(x, y, z);
                Hit hit = testBlock(world, ctx, pos, x, y, z, sx, sy, sz, dx, dy, dz);
                if (hit != null) {
                    class_243 at = new class_243(sx + dx * hit.t, sy + dy * hit.t, sz + dz * hit.t);
                    return new class_3965(at, hit.side, pos, hit.inside);
                }
            }
            if (tMaxX > 1 && tMaxY > 1 && tMaxZ > 1) {
                break;
            }
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return missed(ctx, dx, dy, dz);
    }

    private static Hit testBlock(class_1922 world, class_3959 ctx, class_2338 pos, int x, int y, int z,
                                 double sx, double sy, double sz, double dx, double dy, double dz) {
        Hit best = null;
        class_2680 state = world.method_8320(pos);
        if (state != null && !state.method_26215()) {
            class_265 shape = ctx.shapeType.get(state, world, pos);
            if (shape != null && !shape.method_1110()) {
                for (class_238 b : shape.method_1090()) {
                    Hit h = slab(b.field_1323 + x, b.field_1322 + y, b.field_1321 + z,
                            b.field_1320 + x, b.field_1325 + y, b.field_1324 + z, sx, sy, sz, dx, dy, dz);
                    if (h != null && (best == null || h.t < best.t)) {
                        best = h;
                    }
                }
            }
        }
        class_3610 fluid = world.method_8316(pos);
        if (fluid != null && ctx.fluidHandling.handled(fluid)) {
            double height = fluid.method_15763(world, pos);
            Hit h = slab(x, y, z, x + 1, y + height, z + 1, sx, sy, sz, dx, dy, dz);
            if (h != null && (best == null || h.t < best.t)) {
                best = h;
            }
        }
        return best;
    }

    /** Segment-box intersection by slabs; the face is the one crossed last on entry. */
    private static Hit slab(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                            double sx, double sy, double sz, double dx, double dy, double dz) {
        if (sx > minX - EPS && sx < maxX + EPS && sy > minY - EPS && sy < maxY + EPS
                && sz > minZ - EPS && sz < maxZ + EPS) {
            return new Hit(0.0, facing(-dx, -dy, -dz), true);
        }
        double tEnter = Double.NEGATIVE_INFINITY, tExit = Double.POSITIVE_INFINITY;
        class_2350 side = null;
        double[][] axes = {{sx, dx, minX, maxX}, {sy, dy, minY, maxY}, {sz, dz, minZ, maxZ}};
        for (int a = 0; a < 3; a++) {
            double s = axes[a][0], d = axes[a][1], lo = axes[a][2], hi = axes[a][3];
            if (d == 0) {
                if (s < lo || s > hi) {
                    return null;
                }
                continue;
            }
            double t1 = (lo - s) / d, t2 = (hi - s) / d;
            boolean fromLow = t1 < t2;
            double near = Math.min(t1, t2), far = Math.max(t1, t2);
            if (near > tEnter) {
                tEnter = near;
                side = face(a, fromLow);
            }
            tExit = Math.min(tExit, far);
        }
        if (side == null || tEnter > tExit || tEnter < 0 || tEnter > 1) {
            return null;
        }
        return new Hit(tEnter, side, false);
    }

    /** The face on the low (or high) side of axis a: 0 x, 1 y, 2 z. */
    private static class_2350 face(int a, boolean low) {
        switch (a) {
            case 0:
                return low ? class_2350.field_11039 : class_2350.field_11034;
            case 1:
                return low ? class_2350.field_11033 : class_2350.field_11036;
            default:
                return low ? class_2350.field_11043 : class_2350.field_11035;
        }
    }

    /** The direction nearest to a vector. */
    private static class_2350 facing(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) {
            return x >= 0 ? class_2350.field_11034 : class_2350.field_11039;
        }
        if (ay >= az) {
            return y >= 0 ? class_2350.field_11036 : class_2350.field_11033;
        }
        return z >= 0 ? class_2350.field_11035 : class_2350.field_11043;
    }

    private static class_3965 missed(class_3959 ctx, double dx, double dy, double dz) {
        class_243 end = ctx.end;
        return class_3965.method_17778(end, facing(-dx, -dy, -dz),
                class_2338.method_49637(end.field_1352, end.field_1351, end.field_1350));
    }

    private static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }
}

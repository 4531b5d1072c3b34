/*
 * Client-side lookup of the highest ship deck surface under a world X/Z point. tick() rebuilds a
 * per-ship Pose snapshot from every visible ship with blocks, reusing a cached column-height grid
 * until the ship's layoutRevision changes. deckTopY() reads only those snapshots, so its answers
 * reflect the last tick. tick() also increments an epoch counter when a ship first appears, leaves
 * the registry, moves more than one block, turns more than 5 degrees or changes layout, and
 * clear() drops all state and increments it too; callers can compare epoch() values to tell when
 * cached answers may be stale.
 */
package com.daldelin.airships.client.api;

import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.client.ships.ShipUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3726;

public final class ShipDeckHeightApi {

    /**
     * Sentinel for "no deck here"; being Integer.MIN_VALUE, any real deck Y compares greater than
     * it.
     */
    public static final int NO_DECK = Integer.MIN_VALUE;

    private ShipDeckHeightApi() {}

    /**
     * Dense grid over the ship's X/Z footprint in control-point-relative block coordinates, stored
     * row by row with X varying fastest; each entry is the highest standing surface relative to
     * the control point, or NaN where the column has no solid block.
     */
    private record Columns(int revision, int minX, int minZ, int width, int depth, float[] tops) {
        float get(int localX, int localZ) {
            int ix = localX - minX;
            int iz = localZ - minZ;
            // A point outside the footprint returns NaN, the same as an empty column, so callers
            // treat both as a miss.
            if (ix < 0 || iz < 0 || ix >= width || iz >= depth) return Float.NaN;
            return tops[ix + iz * width];
        }
    }

    /**
     * Ships farther than 192 blocks horizontally from the query are skipped; the squared form
     * avoids a square root per ship.
     */
    private static final double MAX_QUERY_DISTANCE = 192.0;
    private static final double MAX_QUERY_DISTANCE_SQ = MAX_QUERY_DISTANCE * MAX_QUERY_DISTANCE;

    /**
     * Trigonometry is computed once per tick here so that each deckTopY call only multiplies;
     * rocking values are sampled at partial tick 0.
     */
    private record Pose(ShipPacketHandler.ActiveShipClient ship, double cos, double sin,
                        double sinRoll, double sinPitch, double bobY, Columns columns) {
    }

    private static final Map<String, Columns> COLUMNS = new ConcurrentHashMap<>();
    private static volatile int epoch = 0;
    /**
     * Holds {x, y, z, yaw, layoutRevision} as of the last epoch bump, not the last tick, so slow
     * drift accumulates until it crosses a threshold.
     */
    private static final Map<String, double[]> LAST_POSE = new ConcurrentHashMap<>();
    private static final Map<String, Pose> POSES = new ConcurrentHashMap<>();

    public static int epoch() { return epoch; }

    public static void tick() {
        boolean bumped = false;
        Map<String, ShipPacketHandler.ActiveShipClient> ships = ShipRegistry.getShips();
        // Rebuilt from scratch each tick, so a ship that is hidden or has no blocks stops
        // answering deck queries at once.
        POSES.clear();
        for (ShipPacketHandler.ActiveShipClient ship : ships.values()) {
            // Skipped ships never reach the LAST_POSE check below, so they cannot bump the epoch
            // while skipped.
            if (!ship.visible || ship.controlPoint == null || ship.blocks == null || ship.blocks.isEmpty()) continue;
            if (ship.blocks != null && !ship.blocks.isEmpty()) {
                Columns columns = columnsFor(ship);
                if (columns != null) {
                    // An interpolated yaw of exactly 0.0 is treated as unset and falls back to
                    // ship.yaw.
                    double yawRad = Math.toRadians(ship.lastInterpolatedYaw != 0.0 ? ship.lastInterpolatedYaw : ship.yaw);
                    POSES.put(ship.shipId, new Pose(ship, Math.cos(yawRad), Math.sin(yawRad),
                            Math.sin(Math.toRadians(ship.getRockingRoll(0f))),
                            Math.sin(Math.toRadians(ship.getRockingPitch(0f))),
                            ship.getRockingY(0f), columns));
                }
            }

            // Bump the epoch when a ship moved, turned or changed its layout noticeably
            double[] last = LAST_POSE.get(ship.shipId);
            double x = ship.controlPoint.field_1352, y = ship.controlPoint.field_1351, z = ship.controlPoint.field_1350;
            double yaw = ship.yaw;
            double layout = ship.layoutRevision;
            // The first sighting of a ship records a baseline and always bumps the epoch.
            if (last == null) {
                LAST_POSE.put(ship.shipId, new double[]{x, y, z, yaw, layout});
                bumped = true;
                continue;
            }
            // Squared distance against 1.0 means a move of more than one block; moving 0.8 in X
            // and 0.8 in Z gives 1.28 and bumps.
            double dist = (x - last[0]) * (x - last[0]) + (y - last[1]) * (y - last[1]) + (z - last[2]) * (z - last[2]);
            double dYaw = Math.abs(class_3532.method_15338(yaw - last[3]));
            if (dist > 1.0 || dYaw > 5.0 || layout != last[4]) {
                // The baseline moves only on a bump, so the thresholds are measured from the last
                // bump.
                last[0] = x; last[1] = y; last[2] = z; last[3] = yaw; last[4] = layout;
                bumped = true;
            }
        }
        // containsAll is a cheap check first; retainAll returns true only if an entry was removed,
        // and only then are cached grids for departed ships pruned.
        if (!ships.keySet().containsAll(LAST_POSE.keySet())) {
            if (LAST_POSE.keySet().retainAll(ships.keySet())) {
                COLUMNS.keySet().retainAll(ships.keySet());
                bumped = true;
            }
        }
        if (bumped) epoch++;
    }

    public static void clear() {
        COLUMNS.clear();
        LAST_POSE.clear();
        POSES.clear();
        epoch++;
    }

    /**
     * Returns the highest deck Y among all posed ships whose grid covers the point, or NO_DECK.
     */
    public static int deckTopY(double worldX, double worldZ) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return NO_DECK;
        int best = NO_DECK;
        for (Pose pose : POSES.values()) {
            // The interpolated position is preferred so results follow the rendered ship;
            // controlPoint is the fallback.
            class_243 pos = pose.ship.lastInterpolatedPosition != null ? pose.ship.lastInterpolatedPosition : pose.ship.controlPoint;
            if (pos == null) continue;
            double dx = worldX - pos.field_1352;
            double dz = worldZ - pos.field_1350;
            if (dx * dx + dz * dz > MAX_QUERY_DISTANCE_SQ) continue;
            // Rotate the query point into the ship's local frame
            double localX = dx * pose.cos + dz * pose.sin;
            double localZ = -dx * pose.sin + dz * pose.cos;
            // Rounds to the nearest column: localX 2.5 selects column 3, while -2.5 selects -2.
            float top = pose.columns.get(Math.round((float) localX), Math.round((float) localZ));
            if (Float.isNaN(top)) continue;
            // Approximates rocking as a plane: at localX 4 with a 10 degree roll (sin about 0.174)
            // the deck sits about 0.69 higher.
            double tilt = localX * pose.sinRoll - localZ * pose.sinPitch + pose.bobY;
            int worldY = class_3532.method_15357(pos.field_1351 + top + tilt);
            // Where ships overlap, the highest deck wins.
            if (best == NO_DECK || worldY > best) best = worldY;
        }
        return best;
    }

    /**
     * A null build result is not cached, so the build is retried on the next tick.
     */
    private static Columns columnsFor(ShipPacketHandler.ActiveShipClient ship) {
        Columns cached = COLUMNS.get(ship.shipId);
        if (cached != null && cached.revision == ship.layoutRevision) return cached;
        Columns built = build(ship);
        if (built != null) COLUMNS.put(ship.shipId, built);
        return built;
    }

    private static Columns build(ShipPacketHandler.ActiveShipClient ship) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return null;
        // The (int) cast truncates toward zero, so an offset of -0.5 becomes 0.
        int offX = (int) ship.controlOffset.field_1352;
        int offY = (int) ship.controlOffset.field_1351;
        int offZ = (int) ship.controlOffset.field_1350;

        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (ShipPacketHandler.ShipBlock block : ship.blocks) {
            int ax = block.relativeX - offX;
            int az = block.relativeZ - offZ;
            if (ax < minX) minX = ax;
            if (ax > maxX) maxX = ax;
            if (az < minZ) minZ = az;
            if (az > maxZ) maxZ = az;
        }
        // Only true when the block list is empty, since no bounds were set.
        if (minX > maxX) return null;

        int width = maxX - minX + 1;
        int depth = maxZ - minZ + 1;
        // Blocks spanning X -2..3 and Z 0..4 give a 6 by 5 grid of 30 entries.
        float[] tops = new float[width * depth];
        Arrays.fill(tops, Float.NaN);

        // Shape lookups are cached per block state for this build only.
        Map<class_2680, Float> shapeCache = new HashMap<>();
        for (ShipPacketHandler.ShipBlock block : ship.blocks) {
            class_2680 state;
            try {
                state = ShipUtils.getBlockStateFromData(block.material, block.blockData);
            } catch (Exception e) {
                // Blocks whose data fails to decode are skipped, leaving their columns NaN unless
                // another block fills them.
                continue;
            }
            if (state == null || state.method_26215()) continue;
            Float height = shapeCache.get(state);
            if (height == null) {
                height = topOf(state, client);
                shapeCache.put(state, height);
            }
            // A block with no standing height adds no surface to its column.
            if (height <= 0f) continue;

            int ax = block.relativeX - offX;
            int ay = block.relativeY - offY;
            int az = block.relativeZ - offZ;
            int idx = (ax - minX) + (az - minZ) * width;
            float top = ay + height;
            // Keeps the highest surface per column: a full block at ay 0 (top 1.0) and a
            // half-height block at ay 3 give 3.5.
            if (Float.isNaN(tops[idx]) || top > tops[idx]) tops[idx] = top;
        }

        return new Columns(ship.layoutRevision, minX, minZ, width, depth, tops);
    }

    /**
     * Returns the block's top height capped at 1.0; a null shape, a shape for which method_1110
     * reports true, or any exception counts as a full block (1f).
     */
    private static float topOf(class_2680 state, class_310 client) {
        try {
            class_265 shape = state.method_26172(client.field_1687, class_2338.field_10980, class_3726.method_16194());
            if (shape == null || shape.method_1110()) return 1f;
            return (float) Math.min(1.0, shape.method_1105(class_2350.class_2351.field_11052));
        } catch (Exception e) {
            return 1f;
        }
    }
}

package com.daldelin.airships.client.ships;

import com.daldelin.airships.carriage.CarriageGeometry;
import com.daldelin.airships.carriage.CarriageState;
import com.daldelin.airships.client.carriage.CarriageClient;
import com.daldelin.airships.client.compat.FurnitureCompat;
import com.daldelin.airships.client.magic.MagicVoyageClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_638;

/**
 * Per-ship collision cache in ship-local space, rebuilt at most once per client tick. Only ships
 * whose block or furniture revision changed are rebuilt; the rest reuse their entry.
 */
public class ShipCollisionManager {

    // -1 forces a rebuild on the next query
    private static long lastCacheTick = -1;
    private static final List<CachedShip> cachedShips = new ArrayList<>();
    // Ship id -> CachedShip so only a stale ship is rebuilt instead of
    // dropping the whole cache.
    private static final Map<String, CachedShip> cachedByShip = new HashMap<>();

    // Spatial hash cell size in ship-local blocks. Larger = fewer
    // cells/entries (less memory, faster build) but a bigger in-cell scan.
    private static final int GRID_CELL = 4;
    // Ships at or below this many boxes skip the grid and linear-scan.
    private static final int GRID_MIN_BLOCKS = 512;

    private static class_310 client;

    // Upper bound on the number of furniture boxes read per ship.
    private static final int MAX_FURNITURE_BOXES = 8192;

    /** A cached ship: its local solid AABBs plus a spatial hash over them. */
    public static class CachedShip {
        public final ShipPacketHandler.ActiveShipClient ship;
        public final List<class_238> localBlocks;
        public final List<class_238> localClimbable;
        public final class_238 localBounds;            // ship-local, padded
        public final int builtForRevision;         // blocks-set version this used
        public final int builtForFurnitureRevision;
        // Spatial hash: packed ship-local cell key -> AABBs. Null when the
        // ship is small enough to linear-scan.
        final HashMap<Long, List<class_238>> grid;
        // Squared max distance (ship-local) from the control point. A box
        // entirely outside this sphere can't touch the ship, so the whole
        // ship is skipped with one distance test.
        final double reachSq;

        CachedShip(ShipPacketHandler.ActiveShipClient ship, List<class_238> localBlocks,
                   List<class_238> localClimbable, class_238 localBounds,
                   int builtForRevision, int builtForFurnitureRevision,
                   HashMap<Long, List<class_238>> grid) {
            this.ship = ship;
            this.localBlocks = localBlocks;
            this.localClimbable = localClimbable;
            this.localBounds = localBounds;
            this.builtForRevision = builtForRevision;
            this.builtForFurnitureRevision = builtForFurnitureRevision;
            this.grid = grid;
            // Radius = farthest corner of the padded bounds from the
            // control point, plus a 3-block margin.
            double rx = Math.max(Math.abs(localBounds.field_1323), Math.abs(localBounds.field_1320));
            double ry = Math.max(Math.abs(localBounds.field_1322), Math.abs(localBounds.field_1325));
            double rz = Math.max(Math.abs(localBounds.field_1321), Math.abs(localBounds.field_1324));
            double reach = Math.sqrt(rx * rx + ry * ry + rz * rz) + 3.0;
            this.reachSq = reach * reach;
        }

        /** Could a world-space box at this ship's CURRENT position possibly touch
         *  its blocks? The pad values extend the box in their direction so a
         *  moving query is conservative. */
        public boolean reachable(class_238 worldBox, double padX, double padY, double padZ) {
            class_243 c = ship.controlPoint;
            if (c == null) return false;
            // A pad grows the box only on the side of its sign. padY = -2 lowers the bottom by 2
            // and leaves the top.
            double minX = worldBox.field_1323 + Math.min(padX, 0);
            double maxX = worldBox.field_1320 + Math.max(padX, 0);
            double minY = worldBox.field_1322 + Math.min(padY, 0);
            double maxY = worldBox.field_1325 + Math.max(padY, 0);
            double minZ = worldBox.field_1321 + Math.min(padZ, 0);
            double maxZ = worldBox.field_1324 + Math.max(padZ, 0);
            // Squared distance from the control point to the nearest point
            // of the box.
            double px = Math.max(minX, Math.min(c.field_1352, maxX)) - c.field_1352;
            double py = Math.max(minY, Math.min(c.field_1351, maxY)) - c.field_1351;
            double pz = Math.max(minZ, Math.min(c.field_1350, maxZ)) - c.field_1350;
            return px * px + py * py + pz * pz <= reachSq;
        }
    }

    // Collect the ship's local boxes touching searchBox (ship-local), clipped
    // by MagicVoyageClient, into `out` (cleared first). With a grid only the
    // touched cells are scanned; a small ship is scanned whole.
    public static void collectNearby(CachedShip cached, class_238 searchBox, List<class_238> out) {
        // `out` is reused by callers, so it is always emptied, even when nothing matches.
        out.clear();
        if (cached.grid == null) {
            for (class_238 block : cached.localBlocks)
                if (block.method_994(searchBox)) {
                    class_238 clipped = MagicVoyageClient.clipCollision(cached.ship.shipId, block);
                    // clipCollision may return null, which drops that box from the result.
                    if (clipped != null) out.add(clipped);
                }
            return;
        }
        // Cell range of searchBox. Every cell it touches is scanned, so a box registered in any of
        // them is found.
        int x0 = cellOf(searchBox.field_1323), x1 = cellOf(searchBox.field_1320);
        int y0 = cellOf(searchBox.field_1322), y1 = cellOf(searchBox.field_1325);
        int z0 = cellOf(searchBox.field_1321), z1 = cellOf(searchBox.field_1324);
        for (int cx = x0; cx <= x1; cx++)
            for (int cy = y0; cy <= y1; cy++)
                for (int cz = z0; cz <= z1; cz++) {
                    List<class_238> cell = cached.grid.get(cellKey(cx, cy, cz));
                    if (cell == null) continue;
                    for (int i = 0, n = cell.size(); i < n; i++) {
                        class_238 block = cell.get(i);
                        if (block.method_994(searchBox)) {
                            class_238 clipped = MagicVoyageClient.clipCollision(cached.ship.shipId, block);
                            if (clipped != null) out.add(clipped);
                        }
                    }
                }
    }

    private static int cellOf(double coord) {
        // Flooring before floorDiv sends negative coordinates to the lower cell. -0.5 gives -1,
        // 3.9 gives 0 and 4.0 gives 1. Plain division would put -1 in cell 0.
        return Math.floorDiv((int) Math.floor(coord), GRID_CELL);
    }

    // Pack three int cell coords into one long key (21/20/21 bits).
    private static long cellKey(int cx, int cy, int cz) {
        // Masking keeps the low bits of each coordinate in two's complement, so cx = -1 packs as
        // 0x1FFFFF. Coordinates beyond about ±2^20 cells share keys. That only adds candidates,
        // and those are still intersection-tested.
        return (((long) cx & 0x1F_FFFFL) << 42) | (((long) cy & 0xF_FFFFL) << 21)
                | ((long) cz & 0x1F_FFFFL);
    }

    /** The per-ship collision cache, rebuilt at most once per tick. */
    public static List<CachedShip> getCachedShips() {
        rebuildCacheIfNeeded();
        return cachedShips;
    }

    public static boolean intersectsCarriage(class_238 worldBox) {
        CarriageGeometry.Box query = new CarriageGeometry.Box(worldBox.field_1323, worldBox.field_1322, worldBox.field_1321,
                worldBox.field_1320, worldBox.field_1325, worldBox.field_1324);
        for (CachedShip cached : getCachedShips()) {
            ShipPacketHandler.ActiveShipClient ship = cached.ship;
            // reachable() returns false when controlPoint is null. This check must stay ahead of
            // the use of p below.
            if (ship.carriage == null || !cached.reachable(worldBox, 0, 0, 0)) continue;
            class_243 p = ship.controlPoint;
            CarriageState state = ship.carriage.state;
            CarriageGeometry.Pose pose = new CarriageGeometry.Pose(
                    new CarriageGeometry.Vec(p.field_1352, p.field_1351, p.field_1350), ship.yaw, state.roadPitch, state.roadRoll);
            // Coarse test of the whole padded ship before the per-box tests.
            if (!pose.enclosing(new CarriageGeometry.Box(cached.localBounds.field_1323, cached.localBounds.field_1322,
                    cached.localBounds.field_1321, cached.localBounds.field_1320, cached.localBounds.field_1325, cached.localBounds.field_1324))
                    .overlaps(query)) continue;
            for (class_238 b : cached.localBlocks) {
                if (pose.overlaps(new CarriageGeometry.Box(b.field_1323, b.field_1322, b.field_1321,
                        b.field_1320, b.field_1325, b.field_1324), query)) return true;
            }
        }
        return false;
    }

    // Whether any carriage ship's local boxes overlap worldBox at its current
    // physics pose.
    public static boolean blocksCarriagePose(class_238 worldBox) {
        for (CachedShip cached : getCachedShips()) {
            // Only carriage ships are tested, and only at the pose from
            // ShipRockingPose.physicsPose.
            if (cached.ship.carriage == null || cached.ship.controlPoint == null) continue;
            if (!cached.reachable(worldBox, 0, 0, 0)) continue;
            if (blocksCarriagePose(cached, worldBox)) return true;
        }
        return false;
    }

    static boolean blocksCarriagePose(CachedShip cached, class_238 worldBox) {
        class_238 local = localEntityBox(cached.ship, ShipRockingPose.physicsPose(cached.ship), worldBox);
        // The padded ship bounds reject most queries before the per-box loop.
        if (!local.method_994(cached.localBounds)) return false;
        for (class_238 part : cached.localBlocks)
            if (local.method_994(part)) return true;
        return false;
    }

    /** A world entity box in ship-local coordinates. For a carriage the box is
     *  placed by its feet and kept upright; otherwise by its centre. */
    public static class_238 localEntityBox(ShipPacketHandler.ActiveShipClient ship,
                                     ShipRockingPose.Pose pose, class_238 worldBox) {
        // Only the feet point is transformed. Width, depth and height stay those of the world box,
        // so the local box stays axis-aligned and upright on a pitched or rolled carriage.
        if (ship.carriage == null) return localEntityBox(pose, worldBox);
        class_243 feet = pose.toLocal((worldBox.field_1323 + worldBox.field_1320) * 0.5, worldBox.field_1322,
                                  (worldBox.field_1321 + worldBox.field_1324) * 0.5);
        double x = (worldBox.field_1320 - worldBox.field_1323) * 0.5;
        double z = (worldBox.field_1324 - worldBox.field_1321) * 0.5;
        return new class_238(feet.field_1352 - x, feet.field_1351, feet.field_1350 - z,
                       feet.field_1352 + x, feet.field_1351 + (worldBox.field_1325 - worldBox.field_1322),
                       feet.field_1350 + z);
    }

    public static class_238 localEntityBox(ShipRockingPose.Pose pose, class_238 worldBox) {
        // Only the centre is transformed and the half-extents are kept. The result is axis-aligned
        // in ship space, whatever the ship's rotation.
        class_243 centre = pose.toLocal(worldBox.method_1005());
        double x = (worldBox.field_1320 - worldBox.field_1323) * 0.5;
        double y = (worldBox.field_1325 - worldBox.field_1322) * 0.5;
        double z = (worldBox.field_1324 - worldBox.field_1321) * 0.5;
        return new class_238(centre.field_1352 - x, centre.field_1351 - y, centre.field_1350 - z,
                centre.field_1352 + x, centre.field_1351 + y, centre.field_1350 + z);
    }

    /**
     * Checks if a box (in world space) is inside any ship's climbable block.
     */
    public static boolean isInClimbableShipBlock(class_238 entityBox) {
        rebuildCacheIfNeeded();

        for (CachedShip cached : cachedShips) {
            // Ships with no climbable blocks or no control point are skipped without computing a
            // pose.
            if (cached.localClimbable.isEmpty() || cached.ship.controlPoint == null) continue;

            ShipRockingPose.Pose pose = ShipRockingPose.physicsPose(cached.ship);

            // Box dimensions (width x height x depth)
            double halfW = (entityBox.field_1320 - entityBox.field_1323) * 0.5;
            double halfH = (entityBox.field_1325 - entityBox.field_1322) * 0.5;
            double halfD = (entityBox.field_1324 - entityBox.field_1321) * 0.5;
            class_243 local = pose.toLocal(
                (entityBox.field_1323 + entityBox.field_1320) * 0.5,
                (entityBox.field_1322 + entityBox.field_1325) * 0.5,
                (entityBox.field_1321 + entityBox.field_1324) * 0.5);
            class_238 localEntity = new class_238(
                    local.field_1352 - halfW, local.field_1351 - halfH, local.field_1350 - halfD,
                    local.field_1352 + halfW, local.field_1351 + halfH, local.field_1350 + halfD);

            for (class_238 climbable : cached.localClimbable) {
                if (localEntity.method_994(climbable)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static List<class_238> getCollisionAABBs() {
        rebuildCacheIfNeeded();

        List<class_238> result = new ArrayList<>();

        for (CachedShip cached : cachedShips) {
            class_243 shipPos = cached.ship.controlPoint;
            if (shipPos == null) continue;

            // Only yaw is applied. Y extents are copied unchanged, so pitch and roll are not
            // reflected in these boxes.
            double yawRad = Math.toRadians(cached.ship.yaw);
            double cosYaw = Math.cos(yawRad);
            double sinYaw = Math.sin(yawRad);

            for (class_238 local : cached.localBlocks) {
                result.add(localBoxToWorld(local, shipPos.field_1352, shipPos.field_1351, shipPos.field_1350, cosYaw, sinYaw));
            }
        }
        return result;
    }

    public static void invalidateCache() {
        // Together with the cleared maps, this makes the next query rebuild every ship.
        lastCacheTick = -1;
        cachedShips.clear();
        cachedByShip.clear();
    }

    private static void rebuildCacheIfNeeded() {
        client = class_310.method_1551();
        class_638 world = client.field_1687;
        // With no world loaded the cache is left as it is.
        if (world == null) {
            return;
        }

        long currentTick = world.method_8510();
        if (currentTick == lastCacheTick) return;
        // The tick is recorded before building, so the rest runs at most once per tick even if it
        // throws.
        lastCacheTick = currentTick;

        Map<String, ShipPacketHandler.ActiveShipClient> liveShips = ShipPacketHandler.getShips();
        // Drop cache entries for ships that no longer exist.
        cachedByShip.keySet().retainAll(liveShips.keySet());

        for (Map.Entry<String, ShipPacketHandler.ActiveShipClient> e : liveShips.entrySet()) {
            String shipId = e.getKey();
            ShipPacketHandler.ActiveShipClient ship = e.getValue();
            // A carriage ship is cached even with no blocks. A ship without a control point is
            // dropped until it has one.
            if ((ship.carriage == null && (ship.blocks == null || ship.blocks.isEmpty()))
                    || ship.controlPoint == null) {
                cachedByShip.remove(shipId);
                continue;
            }
            int furnitureRevision = FurnitureCompat.revision(shipId);
            CachedShip existing = cachedByShip.get(shipId);
            // Rebuild only the ships whose block or furniture revision
            // changed.
            if (existing != null && existing.builtForRevision == ship.blocksRevision
                    && existing.builtForFurnitureRevision == furnitureRevision) continue;
            CachedShip rebuilt = buildCacheForShip(ship, furnitureRevision);
            // A build with no boxes at all returns null and drops the ship's entry from the map.
            if (rebuilt != null) cachedByShip.put(shipId, rebuilt);
            else cachedByShip.remove(shipId);
        }
        // Rebuild the getter's view.
        cachedShips.clear();
        // List order follows the map and is not stable between rebuilds.
        cachedShips.addAll(cachedByShip.values());
    }

    private static CachedShip buildCacheForShip(ShipPacketHandler.ActiveShipClient ship, int furnitureRevision) {
        List<class_238> localBlocks = new ArrayList<>(ship.blocks == null ? 0 : ship.blocks.size());
        List<class_238> localClimbable = new ArrayList<>(8);
        if (ship.blocks != null) for (ShipPacketHandler.ShipBlock block : ship.blocks) {
            // The try around each block means one unreadable block is skipped and the rest are
            // still built.
            try {
                class_2680 state =
                    ShipUtils.getBlockStateFromData(block.material, block.blockData);

                // Shift by controlOffset so localBlocks are relative to the
                // control point.
                double adjX = block.relativeX - ship.controlOffset.field_1352;
                double adjY = block.relativeY - ship.controlOffset.field_1351;
                double adjZ = block.relativeZ - ship.controlOffset.field_1350;

                // Climbable blocks get a full-block box.
                if (state.method_26164(class_3481.field_22414)) {
                    localClimbable.add(new class_238(adjX - 0.5, adjY, adjZ - 0.5, adjX + 0.5, adjY + 1, adjZ + 0.5));
                }

                // Use client collision shape
                class_265 localShape;
                // If the first shape query throws, the second is tried. If both throw, the block
                // adds no boxes.
                try {
                    localShape = state.method_26220(client.field_1687, class_2338.field_10980);
                } catch (Exception ignore) {
                    try {
                        localShape = state.method_26218(client.field_1687, class_2338.field_10980);
                    } catch (Exception ignore2) {
                        continue;
                    }
                }

                if (localShape == null || localShape.method_1110()) continue;

                // Shape coordinates run from 0 to 1 inside the block. Shifting x and z by -0.5
                // centres the block on its position, while y starts at the block's bottom.
                // Example: adjX 3 turns a full cube into x 2.5 to 3.5.
                final double fX = adjX, fY = adjY, fZ = adjZ;
                localShape.method_1089((minX, minY, minZ, maxX, maxY, maxZ) -> {
                    localBlocks.add(new class_238(
                            fX - 0.5 + minX, fY + minY, fZ - 0.5 + minZ,
                            fX - 0.5 + maxX, fY + maxY, fZ - 0.5 + maxZ));
                });
            } catch (Exception e) { }
        }

        // Carriage and furniture boxes, already ship-local.
        if (ship.carriage != null) localBlocks.addAll(CarriageClient.boxes(ship));
        appendFurnitureBoxes(ship, localBlocks);

        if (localBlocks.isEmpty()) return null;

        double bMinX = Double.MAX_VALUE, bMinY = Double.MAX_VALUE, bMinZ = Double.MAX_VALUE;
        double bMaxX = -Double.MAX_VALUE, bMaxY = -Double.MAX_VALUE, bMaxZ = -Double.MAX_VALUE;
        for (class_238 b : localBlocks) {
            if (b.field_1323 < bMinX) bMinX = b.field_1323;
            if (b.field_1322 < bMinY) bMinY = b.field_1322;
            if (b.field_1321 < bMinZ) bMinZ = b.field_1321;
            if (b.field_1320 > bMaxX) bMaxX = b.field_1320;
            if (b.field_1325 > bMaxY) bMaxY = b.field_1325;
            if (b.field_1324 > bMaxZ) bMaxZ = b.field_1324;
        }
        // Padded 1 block on each side and 2.5 above the top, so boxes just outside or on top of
        // the ship still pass the bounds checks.
        class_238 localBounds = new class_238(bMinX - 1, bMinY - 1, bMinZ - 1, bMaxX + 1, bMaxY + 2.5, bMaxZ + 1);

        // Large ships get a spatial hash so collectNearby scans only the
        // touched cells.
        HashMap<Long, List<class_238>> grid = null;
        // Each box is registered in every cell it spans. A box ending exactly on a cell edge, such
        // as max 4.0, is also put in the next cell.
        if (localBlocks.size() > GRID_MIN_BLOCKS) {
            grid = new HashMap<>();
            for (class_238 block : localBlocks) {
                int x0 = cellOf(block.field_1323), x1 = cellOf(block.field_1320);
                int y0 = cellOf(block.field_1322), y1 = cellOf(block.field_1325);
                int z0 = cellOf(block.field_1321), z1 = cellOf(block.field_1324);
                for (int cx = x0; cx <= x1; cx++)
                    for (int cy = y0; cy <= y1; cy++)
                        for (int cz = z0; cz <= z1; cz++)
                            grid.computeIfAbsent(cellKey(cx, cy, cz),
                                    k -> new ArrayList<>(8)).add(block);
            }
        }
        return new CachedShip(ship, localBlocks, localClimbable, localBounds, ship.blocksRevision, furnitureRevision, grid);
    }

    // ── Furniture blocks ──────────────────────────────────────────────────────
    // Furniture pieces on a ship are appended as collision boxes to the ship's
    // local block set, so every collision pass using that set sees them too.

    private static double[] furnitureBoxBuffer = new double[3072];

    /** Append the ship's furniture collision boxes to {@code localBlocks}
     *  (ship-local = carrier-local minus controlOffset), scanning just the
     *  ship's own extent. */
    private static void appendFurnitureBoxes(ShipPacketHandler.ActiveShipClient ship,
                                             List<class_238> localBlocks) {
        String shipId = ship.shipId;
        if (shipId == null || ship.controlOffset == null) return;
        if (!FurnitureCompat.available()) return;
        int pieces = FurnitureCompat.pieceCount(shipId);
        if (pieces <= 0) return;

        // Scan extent: the block bounds, or on a carriage its profile bounds
        // padded by 32 blocks.
        int minRelX = Integer.MAX_VALUE, minRelY = Integer.MAX_VALUE, minRelZ = Integer.MAX_VALUE;
        int maxRelX = Integer.MIN_VALUE, maxRelY = Integer.MIN_VALUE, maxRelZ = Integer.MIN_VALUE;
        if (ship.blocks != null) for (ShipPacketHandler.ShipBlock b : ship.blocks) {
            if (b.relativeX < minRelX) minRelX = b.relativeX;
            if (b.relativeX > maxRelX) maxRelX = b.relativeX;
            if (b.relativeY < minRelY) minRelY = b.relativeY;
            if (b.relativeY > maxRelY) maxRelY = b.relativeY;
            if (b.relativeZ < minRelZ) minRelZ = b.relativeZ;
            if (b.relativeZ > maxRelZ) maxRelZ = b.relativeZ;
        }
        // On a carriage, the profile bounds padded by 32 replace the block extent.
        if (ship.carriage != null) {
            CarriageGeometry.Box b = ship.carriage.profile().layout.bounds;
            minRelX = (int) Math.floor(b.minX()) - 32; minRelY = (int) Math.floor(b.minY()) - 32;
            minRelZ = (int) Math.floor(b.minZ()) - 32;
            maxRelX = (int) Math.ceil(b.maxX()) + 32;  maxRelY = (int) Math.ceil(b.maxY()) + 32;
            maxRelZ = (int) Math.ceil(b.maxZ()) + 32;
        }
        // Only a non-carriage ship with no blocks reaches this.
        if (minRelX == Integer.MAX_VALUE) return; // empty ship

        // Size the buffer from the piece count, then grow it (up to
        // MAX_FURNITURE_BOXES) while a read fills it completely.
        int wanted = Math.min(Math.max(pieces * 3, 64), MAX_FURNITURE_BOXES);
        if (furnitureBoxBuffer.length < wanted * 6) furnitureBoxBuffer = new double[wanted * 6];
        double[] out;
        int count;
        while (true) {
            out = furnitureBoxBuffer;
            try {
                // The scan range is padded 2 below and 3 above the extent.
                count = FurnitureCompat.collectBoxes(shipId,
                        minRelX - 2, minRelY - 2, minRelZ - 2,
                        maxRelX + 3, maxRelY + 3, maxRelZ + 3, out);
            } catch (Exception e) {
                return; // swallow — never take the collision pass down with it
            }
            int capacity = out.length / 6;
            // A full buffer may mean boxes were cut off, so capacity is doubled and the read
            // repeated. Growth stops at MAX_FURNITURE_BOXES.
            if (count < capacity || capacity >= MAX_FURNITURE_BOXES) break;
            furnitureBoxBuffer = new double[Math.min(capacity * 2, MAX_FURNITURE_BOXES) * 6];
        }
        if (count <= 0) return;
        // Never read past the buffer, even if a larger count is reported.
        int usable = Math.min(count, out.length / 6);

        // Carrier-local -> ship-local.
        double coX = ship.controlOffset.field_1352, coY = ship.controlOffset.field_1351, coZ = ship.controlOffset.field_1350;
        for (int i = 0; i < usable; i++) {
            int o = i * 6;
            localBlocks.add(new class_238(
                    out[o]     - coX - 0.5, out[o + 1] - coY, out[o + 2] - coZ - 0.5,
                    out[o + 3] - coX - 0.5, out[o + 4] - coY, out[o + 5] - coZ - 0.5));
        }
    }

    // Rotate a ship-local box by yaw and translate it; returns the world AABB
    // enclosing the four rotated corners.
    private static class_238 localBoxToWorld(class_238 local, double px, double py, double pz,
                                       double cosYaw, double sinYaw) {
        double x1 = local.field_1323 * cosYaw - local.field_1321 * sinYaw;
        double z1 = local.field_1323 * sinYaw + local.field_1321 * cosYaw;
        double x2 = local.field_1320 * cosYaw - local.field_1321 * sinYaw;
        double z2 = local.field_1320 * sinYaw + local.field_1321 * cosYaw;
        double x3 = local.field_1323 * cosYaw - local.field_1324 * sinYaw;
        double z3 = local.field_1323 * sinYaw + local.field_1324 * cosYaw;
        double x4 = local.field_1320 * cosYaw - local.field_1324 * sinYaw;
        double z4 = local.field_1320 * sinYaw + local.field_1324 * cosYaw;

        return new class_238(
            px + Math.min(Math.min(x1, x2), Math.min(x3, x4)),
            py + local.field_1322,
            pz + Math.min(Math.min(z1, z2), Math.min(z3, z4)),
            px + Math.max(Math.max(x1, x2), Math.max(x3, x4)),
            py + local.field_1325,
            pz + Math.max(Math.max(z1, z2), Math.max(z3, z4))
        );
    }
}

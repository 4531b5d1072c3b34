package com.daldelin.airships.client.ships;

import com.daldelin.airships.carriage.CarriageGeometry;
import com.daldelin.airships.carriage.CarriageLayout;
import com.daldelin.airships.client.carriage.CarriageClient;
import com.daldelin.airships.client.carriage.CarriageVisual;
import com.daldelin.airships.client.compat.FurnitureCompat;
import com.daldelin.airships.client.magic.MagicVoyageClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3726;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Raycasting utility for detecting ship blocks at crosshair.
 * Isolated from entity rendering logic for maintainability.
 *
 * <p>The last scan is cached per world tick, and per-ship spatial indexes limit the
 * precise per-block tests to the blocks along the ray.
 */
public class ShipBlockRaycast {

    private static final double MAX_DISTANCE = 5.0;
    /**
     * This is 7.5 * 7.5 = 56.25, compared against squared distances.
     */
    private static final double HELM_GATE_SQ = 56.25;

    /**
     * Scratch matrices for the per-frame raycast transform chain (allocation-free;
     * the ship→world path is translate(pos + bob) → ry(-yaw) → rx(pitch) → rz(roll)).
     */
    private static final Matrix4f SCRATCH_SHIP2WORLD = new Matrix4f();
    /**
     * These are shared static scratch objects, so raycasts must not run concurrently.
     */
    private static final Matrix4f SCRATCH_WORLD2SHIP = new Matrix4f();
    private static final Vector3f SCRATCH_VEC_A = new Vector3f();
    private static final Vector3f SCRATCH_VEC_B = new Vector3f();

    /** Last raycast result, reused while the world time is unchanged. */
    private static Result cachedResult = null;
    private static long cachedFrame = -1;
    private static boolean cacheValid = false;

    // Cached block categories for O(1) lookup
    private static final Set<String> CONTAINERS = Set.of(
        "CHEST", "TRAPPED_CHEST", "BARREL", "SHULKER_BOX",
        "WHITE_SHULKER_BOX", "ORANGE_SHULKER_BOX", "MAGENTA_SHULKER_BOX", "LIGHT_BLUE_SHULKER_BOX",
        "YELLOW_SHULKER_BOX", "LIME_SHULKER_BOX", "PINK_SHULKER_BOX", "GRAY_SHULKER_BOX",
        "LIGHT_GRAY_SHULKER_BOX", "CYAN_SHULKER_BOX", "PURPLE_SHULKER_BOX", "BLUE_SHULKER_BOX",
        "BROWN_SHULKER_BOX", "GREEN_SHULKER_BOX", "RED_SHULKER_BOX", "BLACK_SHULKER_BOX",
        "FURNACE", "BLAST_FURNACE", "SMOKER", "HOPPER", "DISPENSER", "DROPPER", "BREWING_STAND"
    );

    private static final Set<String> INTERACTABLE = Set.of(
        "OAK_DOOR", "SPRUCE_DOOR", "BIRCH_DOOR", "JUNGLE_DOOR", "ACACIA_DOOR", "DARK_OAK_DOOR",
        "MANGROVE_DOOR", "CRIMSON_DOOR", "WARPED_DOOR", "IRON_DOOR",
        "OAK_TRAPDOOR", "SPRUCE_TRAPDOOR", "BIRCH_TRAPDOOR", "JUNGLE_TRAPDOOR",
        "ACACIA_TRAPDOOR", "DARK_OAK_TRAPDOOR", "MANGROVE_TRAPDOOR",
        "CRIMSON_TRAPDOOR", "WARPED_TRAPDOOR", "IRON_TRAPDOOR",
        "OAK_FENCE_GATE", "SPRUCE_FENCE_GATE", "BIRCH_FENCE_GATE", "JUNGLE_FENCE_GATE",
        "ACACIA_FENCE_GATE", "DARK_OAK_FENCE_GATE", "MANGROVE_FENCE_GATE",
        "CRIMSON_FENCE_GATE", "WARPED_FENCE_GATE"
    );

    /**
     * Result of a raycast - contains ship block info or helm hotspot
     */
    public static class Result {
        public final String shipId;
        public final ShipPacketHandler.ActiveShipClient ship;
        public final ShipPacketHandler.ShipBlock block;
        public final class_243 hitPosition;
        public final class_243 blockWorldPos;
        public final boolean isControlPoint;
        /** Client-parsed block state of the hit block, null for other targets. */
        public final class_2680 blockState;

        /**
         * Hit point in ship-relative coordinates and the face the ray entered through.
         */
        public final class_243 hitRelative;
        public final class_2350 hitFace;
        public final long furniturePos;
        public final int furnitureSubKey;
        /** Carriage part hit by the ship raycast, null for all other targets. */
        public CarriageLayout.Part carriagePart;

        Result(String shipId, ShipPacketHandler.ActiveShipClient ship, ShipPacketHandler.ShipBlock block,
               class_243 hitPosition, class_243 blockWorldPos, boolean isControlPoint,
               class_2680 blockState) {
            this(shipId, ship, block, hitPosition, blockWorldPos, isControlPoint, blockState,
                null, null, Long.MIN_VALUE, 0);
        }

        Result(String shipId, ShipPacketHandler.ActiveShipClient ship, ShipPacketHandler.ShipBlock block,
               class_243 hitPosition, class_243 blockWorldPos, boolean isControlPoint,
               class_2680 blockState,
               class_243 hitRelative, class_2350 hitFace, long furniturePos, int furnitureSubKey) {
            this.shipId = shipId;
            this.ship = ship;
            this.block = block;
            this.hitPosition = hitPosition;
            this.blockWorldPos = blockWorldPos;
            this.isControlPoint = isControlPoint;
            this.blockState = blockState;
            this.hitRelative = hitRelative;
            this.hitFace = hitFace;
            this.furniturePos = furniturePos;
            this.furnitureSubKey = furnitureSubKey;
        }

        /**
         * Check if this result is a container (chest, barrel, shulker, etc.)
         */
        public boolean isContainer() {
            if (block == null) {
                return false;
            }

            return CONTAINERS.contains(block.material);
        }

        /**
         * Check if this result is an interactable block (doors, trapdoors, fence gates)
         */
        public boolean isInteractable() {
            if (block == null) {
                return false;
            }
            return INTERACTABLE.contains(block.material);
        }

        /**
         * Whether this result hit a placed-furniture piece rather than a block or the helm.
         */
        public boolean isFurniture() {
            // Long.MIN_VALUE marks a result with no furniture piece; both constructors default to
            // it.
            return furniturePos != Long.MIN_VALUE;
        }

        /**
         * Whether this result hit a furniture piece that the compat layer reports as a container.
         */
        public boolean isFurnitureContainer() {
            return isFurniture()
                && FurnitureCompat.isContainer(shipId, furniturePos, furnitureSubKey);
        }
    }

    /**
     * Perform raycast to detect ship blocks or helm at crosshair.
     * @param client Minecraft client
     * @param tickDelta Partial tick for interpolation
     * @return Raycast result, or null if nothing hit
     */
    public static Result raycast(class_310 client, float tickDelta) {
        // The cache key is the world time, or 0 with no world. Every frame within one tick reuses
        // the first result even though tickDelta has moved on; raycastFresh bypasses this.
        long frame = client.field_1687 != null ? client.field_1687.method_8510() : 0;
        if (frame == cachedFrame && cacheValid) {
            return cachedResult;
        }
        cachedResult = raycastInternal(client, tickDelta);
        cachedFrame = frame;
        cacheValid = true;
        return cachedResult;
    }

    /**
     * Discards the cached result and raycasts again from the current pose.
     */
    public static Result raycastFresh(class_310 client, float tickDelta) {
        invalidateResult();
        return raycast(client, tickDelta);
    }

    /**
     * Discards the cached scan result so the next query re-raycasts from the
     * current camera pose.
     */
    public static void invalidateResult() {
        // Unlike invalidateCache, this keeps the spatial indexes and the stale result object, and
        // only forces a rescan.
        cachedFrame = -1;
        cacheValid = false;
    }

    /**
     * Coarse test whether the ship-local ray segment comes near the carriage bounds.
     */
    private static boolean carriageReachable(
        CarriageLayout model, class_243 eyeLocal, class_243 endLocal
    ) {
        CarriageGeometry.Box b = model.bounds;
        // A 3-block pad on every side of the carriage bounds; the segment's extent is compared per
        // axis.
        double pad = 3.0; // reach plus generous orientation slack
        return Math.max(eyeLocal.field_1352, endLocal.field_1352) >= b.minX() - pad
            && Math.min(eyeLocal.field_1352, endLocal.field_1352) <= b.maxX() + pad
            && Math.max(eyeLocal.field_1351, endLocal.field_1351) >= b.minY() - pad
            && Math.min(eyeLocal.field_1351, endLocal.field_1351) <= b.maxY() + pad
            && Math.max(eyeLocal.field_1350, endLocal.field_1350) >= b.minZ() - pad
            && Math.min(eyeLocal.field_1350, endLocal.field_1350) <= b.maxZ() + pad;
    }

    /** Drops cached answers and per-ship spatial indexes. */
    public static void invalidateCache() {
        cachedFrame = -1;
        cachedResult = null;
        cacheValid = false;
        INDEXES.clear();
    }

    private static Result raycastInternal(class_310 client, float tickDelta) {
        // A null result here is cached for the rest of the tick like any other.
        if (client.field_1724 == null) return null;

        class_243 eyePos = client.field_1724.method_5836(tickDelta);
        class_243 lookVec = client.field_1724.method_5828(tickDelta);

        // A passenger's eye follows the ship-carried position rather than the vanilla camera.
        {
            ShipPositionPipeline.PositionResult passengerVisual = ShipPositionPipeline.getPlayerWorldPosition(
                client.field_1724.method_5667(), tickDelta, /*crosshair*/ true);
            // The captain keeps the vanilla eye position. Other passengers get the ship-carried
            // position plus their eye height.
            if (passengerVisual != null && !passengerVisual.cache.isCaptain) {
                float eyeH = client.field_1724.method_5751();
                eyePos = passengerVisual.worldPos.method_1031(0, eyeH, 0);
            }
        }

        class_243 rayEnd = eyePos.method_1019(lookVec.method_1021(MAX_DISTANCE));

        // Track closest hit across all ships (squared distances)
        Result closestHit = null;
        double closestDist = Double.MAX_VALUE;

        Map<String, ShipPacketHandler.ActiveShipClient> ships = ShipPacketHandler.getShips();
        sweepIndexes(ships);
        for (Map.Entry<String, ShipPacketHandler.ActiveShipClient> entry : ships.entrySet()) {
            String shipId = entry.getKey();
            ShipPacketHandler.ActiveShipClient ship = entry.getValue();

            // Ships without a control point or block list are skipped entirely, including carriage
            // and furniture tests.
            if (ship.controlPoint == null || ship.blocks == null) continue;

            // Interpolated pose of this ship
            class_243 shipPos = ship.getInterpolatedPosition(tickDelta);
            double shipYaw = ship.getInterpolatedYaw(tickDelta);
            float yBob = ship.getRockingY(tickDelta);
            float rockPitch = ship.getRockingPitch(tickDelta);
            float rockRoll = ship.getRockingRoll(tickDelta);

            // Reused scratch matrices, with zero per-ship allocation.
            Matrix4f ship2world = SCRATCH_SHIP2WORLD
                .translation((float) shipPos.field_1352, (float) (shipPos.field_1351 + yBob), (float) shipPos.field_1350)
                .rotateY((float) Math.toRadians(-shipYaw))
                .rotateX((float) Math.toRadians(rockPitch))
                .rotateZ((float) Math.toRadians(rockRoll));
            // This inverts into the second scratch matrix, so ship2world stays usable for mapping
            // hits back to world space.
            Matrix4f world2ship = SCRATCH_WORLD2SHIP.set(ship2world).invert();

            // Transform eye and look direction to ship-local coordinates
            SCRATCH_VEC_A.set((float) eyePos.field_1352, (float) eyePos.field_1351, (float) eyePos.field_1350);
            world2ship.transformPosition(SCRATCH_VEC_A);
            SCRATCH_VEC_B.set((float) rayEnd.field_1352, (float) rayEnd.field_1351, (float) rayEnd.field_1350);
            world2ship.transformPosition(SCRATCH_VEC_B);
            class_243 eyeLocal = new class_243(SCRATCH_VEC_A.x, SCRATCH_VEC_A.y, SCRATCH_VEC_A.z);
            class_243 endLocal = new class_243(SCRATCH_VEC_B.x, SCRATCH_VEC_B.y, SCRATCH_VEC_B.z);
            class_243 rayLocal = endLocal.method_1020(eyeLocal);

            // Control offset for translating relative coords to block-local (truncated
            // int, matching computeShipLocalBounds).
            int coX = (int) ship.controlOffset.field_1352;
            int coY = (int) ship.controlOffset.field_1351;
            int coZ = (int) ship.controlOffset.field_1350;

            // Helm hotspot: only on ships without a carriage, and only when the eye is
            // within 7.5 blocks of the ship position.
            if (ship.carriage == null && ship.controlOffset != null
                    && eyePos.method_1025(shipPos) <= HELM_GATE_SQ) {
                Result helmHit = raycastHelm(shipId, ship, eyeLocal, endLocal, ship2world, eyePos);
                if (helmHit != null) {
                    double dist = eyePos.method_1025(helmHit.hitPosition);
                    if (dist < closestDist) {
                        closestDist = dist;
                        closestHit = helmHit;
                    }
                }
            }

            if (ship.carriage != null
                    && carriageReachable(ship.carriage.profile().layout, eyeLocal, endLocal)) {
                CarriageLayout model = ship.carriage.profile().layout;
                CarriageVisual visual = ship.carriage;
                CarriageLayout.Hit mh = model.ray(CarriageClient.vec(eyeLocal), CarriageClient.vec(endLocal), visual.renderedLeft, visual.renderedRight);
                if (mh != null) {
                    class_243 local = CarriageClient.vec(mh.point());
                    class_243 world = ShipRockingPose.renderPose(ship, tickDelta).toWorld(local);
                    double dist = world.method_1025(eyePos);
                    if (dist < closestDist) {
                        // Carriage face codes 1–5 map to fixed directions. Code 0 and any other
                        // value fall back to the default direction.
                        class_2350 face = switch (mh.face()) {
                            case 1 -> class_2350.field_11033;
                            case 2 -> class_2350.field_11043;
                            case 3 -> class_2350.field_11035;
                            case 4 -> class_2350.field_11039;
                            case 5 -> class_2350.field_11034;
                            default -> class_2350.field_11036;
                        };
                        closestHit = new Result(shipId, ship, null, world, world, false, null,
                            local.method_1031(0.5, 0, 0.5), face, Long.MIN_VALUE, 0);
                        // carriagePart is non-final and is set after construction, only for
                        // carriage hits.
                        closestHit.carriagePart = mh.part();
                        closestDist = dist;
                    }
                }
            }

            // Cull the whole ship with its local bounds first; a ray that misses them
            // skips this ship's blocks and furniture. Otherwise only the blocks the
            // spatial index collects along the ray are tested (all blocks without one).
            class_238 shipLocalBounds;
            BlockIndex index = indexFor(shipId, ship, coX, coY, coZ);
            // An index is null only when the block list is empty (null lists were skipped above).
            // computeShipLocalBounds then returns null too, so no cull happens. Only index bounds
            // include the furniture margin.
            shipLocalBounds = index != null ? index.bounds
                : computeShipLocalBounds(ship.blocks, coX, coY, coZ);
            // The eye-inside test keeps a player standing within the ship's bounds from being
            // culled.
            if (shipLocalBounds != null && !shipLocalBounds.method_1006(eyeLocal)
                    && shipLocalBounds.method_992(eyeLocal, endLocal).isEmpty()) {
                continue;
            }
            List<ShipPacketHandler.ShipBlock> candidates = null;
            if (index != null && ensureCells(index, ship, coX, coY, coZ)) {
                candidates = collectRayCandidates(index, eyeLocal, endLocal);
            }
            if (candidates == null) candidates = ship.blocks;
            for (int i = 0; i < candidates.size(); i++) {
                ShipPacketHandler.ShipBlock block = candidates.get(i);

                // Skip control point block itself
                if (block.relativeX == coX &&
                    block.relativeY == coY &&
                    block.relativeZ == coZ) {
                    continue;
                }

                // Ship-relative coords to block-local
                double lx = block.relativeX - ship.controlOffset.field_1352;
                double ly = block.relativeY - ship.controlOffset.field_1351;
                double lz = block.relativeZ - ship.controlOffset.field_1350;

                // Per-block shape clipping: the ray against each box of the block's real
                // shape, keeping the nearest entry point and the face it entered through.
                class_2680 bs = ShipUtils.getBlockStateFromData(block.material, block.blockData);
                if (bs == null) continue;
                class_265 shape;
                try {
                    shape = bs.method_26172(
                        client.field_1687, class_2338.field_10980,
                        class_3726.method_16194());
                } catch (Exception e) {
                    // A state whose shape can't be computed on this client is skipped
                    // instead of breaking the whole raycast.
                    shape = null;
                }
                Optional<class_243> hitLocal = Optional.empty();
                class_2350 hitFace = null;
                // A block with an empty or uncomputable shape is never targetable.
                if (shape != null && !shape.method_1110()) {
                    // Clip every box of the shape and keep the nearest enter point.
                    class_243[] best = new class_243[1];
                    class_2350[] bestFace = new class_2350[1];
                    double[] bestDistSq = {Double.MAX_VALUE};
                    final double finalLx = lx, finalLy = ly, finalLz = lz;
                    class_243 eye = eyeLocal, end = endLocal, dir = rayLocal;
                    shape.method_1089((minX, minY, minZ, maxX, maxY, maxZ) -> {
                        // Shape coordinates run 0..1. They are placed with x/z centred on the
                        // block and y starting at its base. A full cube at block-local (2, 0, 0)
                        // spans x 1.5..2.5, y 0..1, z -0.5..0.5.
                        class_238 bb =
                            new class_238(
                                finalLx - 0.5 + minX, finalLy + minY, finalLz - 0.5 + minZ,
                                finalLx - 0.5 + maxX, finalLy + maxY, finalLz - 0.5 + maxZ);
                        // A box the clip returns null for is ignored, so that part of the block is
                        // not targetable.
                        bb = MagicVoyageClient.clipCollision(shipId, bb);
                        if (bb == null) {
                            return;
                        }
                        Optional<class_243> h = bb.method_992(eye, end);
                        if (h.isPresent()) {
                            // Comparing ship-local squared distances is valid because the
                            // transform preserves distances.
                            double d = eye.method_1025(h.get());
                            if (d < bestDistSq[0]) {
                                bestDistSq[0] = d;
                                best[0] = h.get();
                                bestFace[0] = enterFace(bb, h.get(), dir);
                            }
                        }
                    });
                    if (best[0] != null) {
                        hitLocal = Optional.of(best[0]);
                        hitFace = bestFace[0];
                    }
                }
                if (!hitLocal.isEmpty()) {
                    class_243 hl = hitLocal.get();
                    // Ship-local → world
                    SCRATCH_VEC_A.set((float) hl.field_1352, (float) hl.field_1351, (float) hl.field_1350);
                    ship2world.transformPosition(SCRATCH_VEC_A);
                    class_243 hitWorld = new class_243(SCRATCH_VEC_A.x, SCRATCH_VEC_A.y, SCRATCH_VEC_A.z);
                    double dist = eyePos.method_1025(hitWorld);
                    if (dist < closestDist) {
                        closestDist = dist;
                        // The world block position is computed only for a new closest hit.
                        class_243 blockWorldPos = ShipPlayerController.calculateBlockWorldPos(block, ship, shipPos, shipYaw);
                        closestHit = new Result(shipId, ship, block, hitWorld, blockWorldPos, false, bs,
                            toRelative(hl, ship), hitFace, Long.MIN_VALUE, 0);
                    }
                }
            }

            // Furniture pieces are not part of the synced ship blocks, so they are
            // raycast separately; raycastFurniture returns null when the compat layer
            // is unavailable.
            Result furnitureHit = raycastFurniture(shipId, ship, eyeLocal, rayLocal, ship2world);
            if (furnitureHit != null) {
                double dist = eyePos.method_1025(furnitureHit.hitPosition);
                if (dist < closestDist) {
                    closestDist = dist;
                    closestHit = furnitureHit;
                }
            }

        }

        // A nearer vanilla target or world furniture wins over the ship hit.
        if (closestHit != null) {
            // A vanilla target that is nearer by more than 1.0e-4 (squared distance) hides the
            // ship hit. The bias makes exact ties go to the ship. A miss-type vanilla result never
            // wins.
            if (client.field_1765 != null
                && client.field_1765.method_17783() != class_239.class_240.field_1333
                && eyePos.method_1025(client.field_1765.method_17784()) + 1.0e-4 < closestDist) {
                return null;
            }
            // The same rule applies to world furniture outside ships, using the same
            // squared-distance bias.
            if (FurnitureCompat.worldTargetDistanceSquared(
                eyePos.field_1352, eyePos.field_1351, eyePos.field_1350
            ) + 1.0e-4 < closestDist) {
                return null;
            }
        }
        return closestHit;
    }

    /** Reused across ships/frames to avoid allocating an out-array per query. */
    private static final double[] SCRATCH_FURNITURE_HIT = new double[6];

    /** Cell-count ceiling for one ship's DDA grid (64³ cells) — beyond it the
     *  per-block path serves that ship. */
    private static final int MAX_INDEX_CELLS = 262144;
    /** Evict a ship's index once unused for this long. */
    private static final long INDEX_TTL_MS = 30_000L;
    private static final long INDEX_SWEEP_INTERVAL_MS = 10_000L;
    /** Step cap for the DDA traversal. */
    private static final int MAX_DDA_STEPS = 96;

    /**
     * Raycasts the ship's furniture pieces through the compat layer. The ray is passed in
     * ship-relative coordinates; the hit is converted back to ship-local and then world
     * space for the distance test against blocks.
     */
    private static Result raycastFurniture(
            String shipId,
            ShipPacketHandler.ActiveShipClient ship,
            class_243 eyeLocal,
            class_243 rayLocal,
            Matrix4f ship2world) {
        if (!FurnitureCompat.available() || !FurnitureCompat.hasPieces(shipId)) return null;

        double len = rayLocal.method_1033();
        // The negated test also rejects NaN lengths.
        if (!(len > 1e-6)) return null;

        // Ship-local → ship-relative offset
        double coX = ship.controlOffset.field_1352;
        double coY = ship.controlOffset.field_1351;
        double coZ = ship.controlOffset.field_1350;

        final double[] out = SCRATCH_FURNITURE_HIT;
        // The eye is moved into ship-relative space (control offset plus 0.5 on x/z). The
        // direction is normalised, and the segment length bounds the search.
        long pos = FurnitureCompat.rayHit(shipId,
            eyeLocal.field_1352 + coX + 0.5, eyeLocal.field_1351 + coY, eyeLocal.field_1350 + coZ + 0.5,
            rayLocal.field_1352 / len, rayLocal.field_1351 / len, rayLocal.field_1350 / len, len, out);
        // Long.MIN_VALUE is the miss sentinel, the same value Result uses for a non-furniture hit.
        if (pos == Long.MIN_VALUE) return null;

        class_243 hitRel = new class_243(out[1], out[2], out[3]);
        // A furniture piece at a point that isn't visible must not be targetable either.
        if (!MagicVoyageClient.visiblePoint(shipId,
            new class_243(hitRel.field_1352 - coX - 0.5, hitRel.field_1351 - coY, hitRel.field_1350 - coZ - 0.5))) {
            return null;
        }
        SCRATCH_VEC_A.set(
            (float) (hitRel.field_1352 - coX - 0.5), (float) (hitRel.field_1351 - coY), (float) (hitRel.field_1350 - coZ - 0.5));
        ship2world.transformPosition(SCRATCH_VEC_A);
        class_243 hitWorld = new class_243(SCRATCH_VEC_A.x, SCRATCH_VEC_A.y, SCRATCH_VEC_A.z);

        int subKey = (int) out[4];
        int faceOrdinal = (int) out[5];
        // An ordinal outside 0..5 yields a null face rather than an exception.
        class_2350 face = (faceOrdinal >= 0 && faceOrdinal < 6)
            ? class_2350.method_10143(faceOrdinal) : null;
        return new Result(shipId, ship, null, hitWorld, hitWorld, false, null,
            hitRel, face, pos, subKey);
    }

    /**
     * This is the inverse of the block-local shift. Local (0.2, 1.0, -0.5) with control offset (3,
     * 0, 2) gives (3.7, 1.0, 2.0).
     */
    private static class_243 toRelative(class_243 shipLocal, ShipPacketHandler.ActiveShipClient ship) {
        return new class_243(
            shipLocal.field_1352 + ship.controlOffset.field_1352 + 0.5,
            shipLocal.field_1351 + ship.controlOffset.field_1351,
            shipLocal.field_1350 + ship.controlOffset.field_1350 + 0.5);
    }

    /**
     * Face through which the ray enters {@code bb} at {@code hit}: of the planes the
     * direction moves into, the one nearest the hit point.
     */
    private static class_2350 enterFace(class_238 bb, class_243 hit, class_243 dir) {
        // Only planes the direction moves into are considered. The strict < lets an earlier axis
        // keep a tie (x over y over z), and a zero direction returns the default face.
        double best = Double.MAX_VALUE;
        class_2350 face = class_2350.field_11036;
        if (dir.field_1352 > 0) {
            double d = Math.abs(hit.field_1352 - bb.field_1323);
            if (d < best) { best = d; face = class_2350.field_11039; }
        } else if (dir.field_1352 < 0) {
            double d = Math.abs(hit.field_1352 - bb.field_1320);
            if (d < best) { best = d; face = class_2350.field_11034; }
        }
        if (dir.field_1351 > 0) {
            double d = Math.abs(hit.field_1351 - bb.field_1322);
            if (d < best) { best = d; face = class_2350.field_11033; }
        } else if (dir.field_1351 < 0) {
            double d = Math.abs(hit.field_1351 - bb.field_1325);
            if (d < best) { best = d; face = class_2350.field_11036; }
        }
        if (dir.field_1350 > 0) {
            double d = Math.abs(hit.field_1350 - bb.field_1321);
            if (d < best) { best = d; face = class_2350.field_11043; }
        } else if (dir.field_1350 < 0) {
            double d = Math.abs(hit.field_1350 - bb.field_1324);
            if (d < best) { best = d; face = class_2350.field_11035; }
        }
        return face;
    }

    // ---- spatial index: Amanatides–Woo DDA over a per-ship block grid ------------

    /** Per-ship spatial index: a flat 3-D grid over the ship's local block span, each
     *  cell holding its block (or null). Rebuilt per layout revision. */
    private static final class BlockIndex {
        final int revision;
        /** Identity token: a replaced block list invalidates a reused revision. */
        final List<ShipPacketHandler.ShipBlock> blocksRef;
        /** Grid origin in ship-local integer block coordinates. */
        final int minX;
        final int minY;
        final int minZ;
        final int sizeX;
        final int sizeY;
        final int sizeZ;
        /** Ship-local bounds of the blocks. */
        final class_238 blockBounds;
        /** Bounds used to cull the ship — blockBounds, expanded when furniture is present
         *  (lazily refreshed). */
        class_238 bounds;
        /** Furniture revision folded into {@link #bounds} (detects changes). */
        int furnitureRevision;
        /** Flat cell grid — indexed via {@link #get}. */
        ShipPacketHandler.ShipBlock[] cells;
        /** True when the grid is too large to allocate — the per-block path serves the
         *  ship instead. */
        boolean cellsUnavailable;
        long lastUsedMs;

        BlockIndex(int revision, List<ShipPacketHandler.ShipBlock> blocksRef, int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ, class_238 blockBounds) {
            this.revision = revision;
            this.blocksRef = blocksRef;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.blockBounds = blockBounds;
        }

        /** The block at the given ship-local block coordinates, or null. */
        ShipPacketHandler.ShipBlock get(int x, int y, int z) {
            int ix = x - minX;
            int iy = y - minY;
            int iz = z - minZ;
            // Lookups outside the grid return null, so neighbour probes at the grid edge and DDA
            // steps outside the ship add nothing.
            if (ix < 0 || iy < 0 || iz < 0 || ix >= sizeX || iy >= sizeY || iz >= sizeZ) {
                return null;
            }
            // The layout is x-major, then y, then z. With sizeY = 4 and sizeZ = 3, cell (1, 2, 0)
            // is at (1*4 + 2)*3 + 0 = 18.
            return cells[((ix * sizeY) + iy) * sizeZ + iz];
        }
    }

    private static final HashMap<String, BlockIndex> INDEXES = new HashMap<>();
    private static long lastIndexSweepMs = 0;

    /** shipId → block index, rebuilt when the ship's layout revision or block list changes. */
    private static BlockIndex indexFor(String shipId, ShipPacketHandler.ActiveShipClient ship, int coX, int coY, int coZ) {
        BlockIndex cached = INDEXES.get(shipId);
        // The revision alone is not enough. A different block-list instance under the same
        // revision forces a rebuild.
        if (cached != null && cached.revision == ship.layoutRevision && cached.blocksRef == ship.blocks) {
            cached.lastUsedMs = System.currentTimeMillis();
            refreshBounds(shipId, cached);
            return cached;
        }

        List<ShipPacketHandler.ShipBlock> blocks = ship.blocks;
        // An empty or missing block list drops any stale index for the ship.
        if (blocks == null || blocks.isEmpty()) {
            INDEXES.remove(shipId);
            return null;
        }

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        for (int i = 0; i < blocks.size(); i++) {
            ShipPacketHandler.ShipBlock b = blocks.get(i);
            int lx = b.relativeX - coX;
            int ly = b.relativeY - coY;
            int lz = b.relativeZ - coZ;
            if (lx < minX) minX = lx;
            if (ly < minY) minY = ly;
            if (lz < minZ) minZ = lz;
            if (lx > maxX) maxX = lx;
            if (ly > maxY) maxY = ly;
            if (lz > maxZ) maxZ = lz;
        }

        // Block-derived bounds; refreshBounds expands them when furniture is present.
        class_238 bounds = new class_238(minX - 0.5, minY, minZ - 0.5, maxX + 0.5, maxY + 1.0, maxZ + 0.5);

        // The long arithmetic keeps a span near the int range from overflowing before the ceiling
        // check.
        long sizeX = (long) maxX - minX + 1;
        long sizeY = (long) maxY - minY + 1;
        long sizeZ = (long) maxZ - minZ + 1;
        BlockIndex built = new BlockIndex(ship.layoutRevision, blocks, minX, minY, minZ, (int) sizeX, (int) sizeY, (int) sizeZ, bounds);
        long cells = sizeX * sizeY * sizeZ;
        // Each axis is also capped on its own so the long product stays in range: three sizes of
        // at most 262144 multiply to at most 2^54. The cells < 0 test is a last guard, and any
        // over-size grid falls back to testing every block.
        built.cellsUnavailable = sizeX > MAX_INDEX_CELLS || sizeY > MAX_INDEX_CELLS || sizeZ > MAX_INDEX_CELLS
            || cells > MAX_INDEX_CELLS || cells < 0;
        built.lastUsedMs = System.currentTimeMillis();
        refreshBounds(shipId, built);
        INDEXES.put(shipId, built);
        return built;
    }

    /**
     * Recomputes the culling bounds when the ship's furniture revision changes: expanded by
     * {@link #FURNITURE_BOUNDS_MARGIN} when the ship has furniture pieces, otherwise the
     * plain block bounds.
     */
    private static void refreshBounds(String shipId, BlockIndex index) {
        // The revision is 0 when compat is unavailable. A null bounds forces the first computation
        // even when the revision matches the initial 0.
        int rev = FurnitureCompat.available() ? FurnitureCompat.revision(shipId) : 0;
        if (index.bounds != null && rev == index.furnitureRevision) return;
        index.furnitureRevision = rev;
        boolean hasFurniture = FurnitureCompat.available() && FurnitureCompat.hasPieces(shipId);
        index.bounds = hasFurniture ? index.blockBounds.method_1014(FURNITURE_BOUNDS_MARGIN)
            : index.blockBounds;
    }

    /** Margin added around the block bounds when the ship has furniture. */
    private static final double FURNITURE_BOUNDS_MARGIN = 2.0;

    /** Allocate (once) the flat cell grid from the ship's block list. False when the grid
     *  exceeds the allocation ceiling or there are no blocks. */
    private static boolean ensureCells(BlockIndex index, ShipPacketHandler.ActiveShipClient ship, int coX, int coY, int coZ) {
        // The grid is allocated lazily on first use and then kept until the index is rebuilt.
        if (index.cells != null) return true;
        if (index.cellsUnavailable) return false;
        List<ShipPacketHandler.ShipBlock> blocks = ship.blocks;
        if (blocks == null || blocks.isEmpty()) return false;

        // This cannot overflow, because cellsUnavailable already guarantees at most
        // MAX_INDEX_CELLS cells.
        ShipPacketHandler.ShipBlock[] cells = new ShipPacketHandler.ShipBlock[index.sizeX * index.sizeY * index.sizeZ];
        for (int i = 0; i < blocks.size(); i++) {
            ShipPacketHandler.ShipBlock b = blocks.get(i);
            int ix = (b.relativeX - coX) - index.minX;
            int iy = (b.relativeY - coY) - index.minY;
            int iz = (b.relativeZ - coZ) - index.minZ;
            // Blocks outside the recorded span are dropped rather than written out of range.
            if (ix >= 0 && iy >= 0 && iz >= 0 && ix < index.sizeX && iy < index.sizeY && iz < index.sizeZ) {
                // If two blocks share a position, the later one in the list takes the cell.
                cells[((ix * index.sizeY) + iy) * index.sizeZ + iz] = b;
            }
        }
        index.cells = cells;
        return true;
    }

    /** Amanatides–Woo DDA over the flat cell grid; returns the distinct blocks in the
     *  cells the ray passes through plus their +X, +Y, +Z and -Y neighbours, in ray
     *  order, or null (per-block fallback) when there is no grid or the ray isn't finite.
     *  The returned list is a shared scratch list. */
    private static List<ShipPacketHandler.ShipBlock> collectRayCandidates(BlockIndex index, class_243 eyeLocal, class_243 endLocal) {
        if (index.cells == null) {
            return null;
        }

        // Shift ray-local coords so block cells start at integer boundaries
        double ux = eyeLocal.field_1352 + 0.5;
        double uy = eyeLocal.field_1351;
        double uz = eyeLocal.field_1350 + 0.5;
        double dx = endLocal.field_1352 - eyeLocal.field_1352;
        double dy = endLocal.field_1351 - eyeLocal.field_1351;
        double dz = endLocal.field_1350 - eyeLocal.field_1350;
        if (!Double.isFinite(ux) || !Double.isFinite(uy) || !Double.isFinite(uz)
            || !Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) {
            return null;
        }

        // This list is overwritten on every call. The caller's loop over one ship's candidates
        // must finish before the next ship calls this again.
        ArrayList<ShipPacketHandler.ShipBlock> out = SCRATCH_CANDIDATES;
        out.clear();

        double lengthSq = (dx * dx) + (dy * dy) + (dz * dz);
        // A zero-length ray returns an empty list, not null, so the caller tests no blocks instead
        // of falling back to the whole ship.
        if (lengthSq < 1.0e-12) {
            // Degenerate ray: no candidates.
            return out;
        }

        int cx = class_3532.method_15357(ux);
        int cy = class_3532.method_15357(uy);
        int cz = class_3532.method_15357(uz);

        int stepX = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
        int stepY = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
        int stepZ = dz > 0 ? 1 : (dz < 0 ? -1 : 0);

        // t runs from 0 (eye) to 1 (ray end)
        double tMaxX = stepX == 0 ? Double.POSITIVE_INFINITY : (((stepX > 0 ? cx + 1 : cx) - ux) / dx);
        double tMaxY = stepY == 0 ? Double.POSITIVE_INFINITY : (((stepY > 0 ? cy + 1 : cy) - uy) / dy);
        double tMaxZ = stepZ == 0 ? Double.POSITIVE_INFINITY : (((stepZ > 0 ? cz + 1 : cz) - uz) / dz);
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);

        // The ship→world transform only rotates and translates, so the local ray is still about
        // MAX_DISTANCE long. That is roughly 18 cells at most, well under the step cap.
        for (int step = 0; step < MAX_DDA_STEPS; step++) {
            // The current cell plus neighbours whose shapes may reach into it
            addCandidate(out, index.get(cx, cy, cz));
            addCandidate(out, index.get(cx + 1, cy, cz));
            addCandidate(out, index.get(cx, cy + 1, cz));
            addCandidate(out, index.get(cx, cy, cz + 1));
            addCandidate(out, index.get(cx, cy - 1, cz));

            // Step across the nearest boundary; stop once it lies past the ray's end.
            final double nextT = tMaxX < tMaxY ? (tMaxX < tMaxZ ? tMaxX : tMaxZ)
                : (tMaxY < tMaxZ ? tMaxY : tMaxZ);
            if (nextT > 1.0) {
                return out;
            }

            // Ties go to the Y/Z branch, and only one axis steps per iteration, so a ray through
            // an edge or corner visits the cells one at a time.
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) { tMaxX += tDeltaX; cx += stepX; } else { tMaxZ += tDeltaZ; cz += stepZ; }
            } else {
                if (tMaxY < tMaxZ) { tMaxY += tDeltaY; cy += stepY; } else { tMaxZ += tDeltaZ; cz += stepZ; }
            }
        }

        return out;
    }

    /** Reused across raycasts to avoid re-allocating the candidate list per query. */
    private static final ArrayList<ShipPacketHandler.ShipBlock> SCRATCH_CANDIDATES = new ArrayList<>(32);

    private static void addCandidate(ArrayList<ShipPacketHandler.ShipBlock> out, ShipPacketHandler.ShipBlock block) {
        if (block == null) {
            return;
        }

        // The identity check scans linearly, which is fine for the short candidate lists a 5-block
        // ray produces.
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i) == block) {
                return; // Already collected
            }
        }

        out.add(block);
    }

    /** Drop indexes for ships that despawned or have been idle past the TTL. */
    private static void sweepIndexes(Map<String, ShipPacketHandler.ActiveShipClient> ships) {
        if (INDEXES.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        // The sweep runs at most every 10 s, so an idle index can live up to 30 + 10 = 40 s.
        if (now - lastIndexSweepMs < INDEX_SWEEP_INTERVAL_MS) {
            return;
        }
        lastIndexSweepMs = now;

        // Indexes of ships no longer present are dropped at the sweep regardless of TTL.
        INDEXES.keySet().retainAll(ships.keySet());
        INDEXES.values().removeIf(idx -> now - idx.lastUsedMs > INDEX_TTL_MS);
    }

    /** Ship-local bounds of every block, or null when there are none. */
    private static class_238 computeShipLocalBounds(List<ShipPacketHandler.ShipBlock> blocks, int coX, int coY, int coZ) {
        if (blocks.isEmpty()) {
            return null;
        }

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        for (ShipPacketHandler.ShipBlock b : blocks) {
            int lx = b.relativeX - coX;
            int ly = b.relativeY - coY;
            int lz = b.relativeZ - coZ;
            if (lx < minX) minX = lx;
            if (ly < minY) minY = ly;
            if (lz < minZ) minZ = lz;
            if (lx > maxX) maxX = lx;
            if (ly > maxY) maxY = ly;
            if (lz > maxZ) maxZ = lz;
        }

        return new class_238(minX - 0.5, minY, minZ - 0.5, maxX + 0.5, maxY + 1.0, maxZ + 0.5);
    }

    /**
     * Raycast against the helm hotspot box only.
     */
    private static Result raycastHelm(
        String shipId,
        ShipPacketHandler.ActiveShipClient ship,
        class_243 eyeLocal,
        class_243 endLocal,
        Matrix4f ship2world,
        class_243 eyePos
    ) {
        class_238 helmBoxLocal = new class_238(-0.74, -0.02, -0.26, 0.66, 1.88, 0.44);

        Optional<class_243> hitLocal = helmBoxLocal.method_992(eyeLocal, endLocal);
        if (hitLocal.isEmpty()) return null;

        class_243 hl = hitLocal.get();
        SCRATCH_VEC_A.set((float) hl.field_1352, (float) hl.field_1351, (float) hl.field_1350);
        ship2world.transformPosition(SCRATCH_VEC_A);
        class_243 hitWorld = new class_243(SCRATCH_VEC_A.x, SCRATCH_VEC_A.y, SCRATCH_VEC_A.z);

        // Calculate helm world position (block-local: -0.04, 0.93, 0.09).
        SCRATCH_VEC_B.set(-0.04f, 0.93f, 0.09f);
        ship2world.transformPosition(SCRATCH_VEC_B);
        class_243 centerWorld = new class_243(SCRATCH_VEC_B.x, SCRATCH_VEC_B.y, SCRATCH_VEC_B.z);

        // For the helm, block is null and blockWorldPos carries the helm centre rather than a
        // block position.
        return new Result(shipId, ship, null, hitWorld, centerWorld, true, null);
    }
}

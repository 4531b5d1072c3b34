package com.daldelin.airships.client.ships;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_243;

/**
 * Client-side facade for ship payloads. Owns the thin data records and query helpers.
 * Packet routing lives in {@link ShipPacketDispatcher}, shared state in {@link ShipRegistry},
 * and passenger movement in {@link ShipPassengerManager}.
 */
public class ShipPacketHandler {

    /**
     * Registers all ship payload receivers by delegating to the dispatcher.
     */
    public static void register() {
        ShipPacketDispatcher.register();
    }

    /**
     * Returns all active ships by their ship ID.
     */
    public static Map<String, ActiveShipClient> getShips() {
        return ShipRegistry.getShips();
    }

    /**
     * Returns the controlled ship ID.
     */
    public static String getControlledShipId() {
        return ShipRegistry.getControlledShipId();
    }

    /**
     * Returns all other players' positions on ships.
     */
    public static Map<UUID, PassengerPosCache> getOtherPlayersPositions() {
        return ShipRegistry.getOtherPlayersPositions();
    }

    /**
     * Checks if a player is currently on a moving ship.
     *
     * @param playerUUID the UUID of the player
     * @return true if the player is on a moving ship
     */
    public static boolean isPlayerOnMovingShip(UUID playerUUID) {
        return ShipPassengerManager.isPlayerOnMovingShip(playerUUID);
    }

    /**
     * Returns true if the player's head rotation is locked.
     */
    public static boolean isHeadRotationLocked(UUID playerUUID) {
        return ShipRegistry.isHeadRotationLocked(playerUUID);
    }

    /**
     * Updates passenger positions at tick rate.
     */
    public static void updatePassengerPositionsTick() {
        ShipPassengerManager.updatePassengerPositionsTick();
    }

    /**
     * Transforms a world position to ship-relative coordinates (public method).
     * Delegates to ShipPassengerManager's implementation.
     */
    public static class_243 worldToRelativePositionPublic(class_243 worldPos, class_243 shipPos, double shipYaw) {
        return ShipPassengerManager.worldToRelativePositionPublic(worldPos, shipPos, shipYaw);
    }

    /**
     * Removes stale cached passenger positions.
     */
    public static void cleanupOldPositions() {
        ShipRegistry.cleanupOldPositions();
    }

    /**
     * Removes stale in-progress transfers.
     */
    public static void cleanupOldTransfers() {
        ShipPacketDispatcher.cleanupOldTransfers();
    }

    /**
     * Clears all client ship state, pending transfers and the server rocking flag.
     */
    public static void clearAllData() {
        // serverSendsRocking is static and outlives ship data, so it must be cleared here too.
        // Otherwise a later session starts on the server path.
        ShipRegistry.clearAllData();
        ShipPacketDispatcher.clearAllTransfers();
        ActiveShipClient.forgetServerRockingSupport();
    }

    // ==================== Data Classes ====================

    /**
     * A single block within a ship's layout, stored in ship-local coordinates.
     */
    public static class ShipBlock {
        public int relativeX;
        public int relativeY;
        public int relativeZ;
        public String material;
        public String blockData;
    }

    /**
     * Cached passenger position data for smooth third-person rendering.
     */
    public static class PassengerPosCache {
        public net.minecraft.class_243 targetRelativePosition = null;
        public net.minecraft.class_243 prevTargetRelativePosition = null;
        public net.minecraft.class_243 displayRelativePosition = null;
        public net.minecraft.class_243 prevDisplayRelativePosition = null;
        public net.minecraft.class_243 lastSeenTarget = null;
        public int relPosLerpSteps = 0;
        public float targetYaw = 0;
        public float targetPitch = 0;
        public float displayYaw = 0;
        public float prevDisplayYaw = 0;
        public float displayPitch = 0;
        public float prevDisplayPitch = 0;
        public String shipId = null;
        public boolean isCaptain = false;

        public boolean isMoving = false;
        public long lastUpdateTime = System.currentTimeMillis();
        public int offBlockTicks = 0;
    }

    /**
     * Main client-side ship representation.
     * Holds state, block layout, rendering cache, and interpolation buffers.
     */
    public static class ActiveShipClient {

        public String shipId;
        public net.minecraft.class_243 controlPoint;
        public net.minecraft.class_243 previousControlPoint;
        public double yaw;
        public double previousYaw;
        public String orientation = "EAST";
        public List<ShipBlock> blocks;
        public boolean visible = true;

        public boolean isAirship = false;

        public boolean isMagicShip = false;

        public boolean magicProjection = false;
        public net.minecraft.class_243 controlOffset = net.minecraft.class_243.field_1353;

        public List<com.daldelin.airships.client.ships.siege.SiegeWeaponClient> siegeWeapons = new java.util.ArrayList<>();

        public boolean chestsLocked = true;
        public boolean playerHasAccess = false;

        public int steeringWheelRotation = 0;

        public float steeringAngle = 0f;
        public float prevSteeringAngle = 0f;

        public float armAngle = 0f;
        public float prevArmAngle = 0f;

        public long lastUpdateTime = System.currentTimeMillis();

        public double serverSpeed = 0;
        public double serverAngularVelocity = 0;

        public double tickYaw = Double.NaN;

        public transient Map<net.minecraft.class_2338, ShipBlock> blockMapCache = null;
        public transient boolean needsBlockMapRebuild = true;
        public transient int blocksRevision = 0;

        public transient net.minecraft.class_291 solidVbo = null;
        public transient net.minecraft.class_291 cutoutVbo = null;

        public transient boolean meshDirty = true;

        public transient java.util.List<net.minecraft.class_2338> pendingRemoved = null;

        public transient int vertexFormatSignature = -1;
        public transient int irisIdsSignature = 0;

        public transient int resourceEpoch = 0;

        public transient int meshVertexSignature = -2;

        public transient net.minecraft.class_291 translucentVbo = null;

        public transient boolean translucentDirty = true;
        public transient org.joml.Vector3f translucentSortCam = null;
        public transient java.util.List<ShipMeshBuilder.CachedFace> translucentFaces = null;

        public transient List<ShipMeshBuilder.CachedFluid> fluids = null;
        public transient java.util.Map<net.minecraft.class_2338, net.minecraft.class_2680> fluidStates = null;
        public transient it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap fluidLight = null;
        public transient net.minecraft.class_2338 fluidBiomePos = null;

        public transient long lastLightRebuildNs = 0L;
        public transient int lastSampledLight = -1;
        public transient ShipLightSamples worldLightSamples;
        public transient List<ShipMeshBuilder.CachedFace> geometryCache = null;
        public transient List<ShipMeshBuilder.CachedBE> specialRenderBlocks = null;
        public transient it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<Object> blockEntityCache = null;

        public double boundingRadiusForRebuild() {
            // Horizontal radius uses the farthest |x| and |z| together, as a box corner. The
            // larger of that and |y| is returned. Example: x in [-3, 5], z in [-2, 4], y in [-1,
            // 6] gives √41 ≈ 6.40. Until the aabb fields are filled they are zero and this returns
            // 0.
            double mx = Math.max(Math.abs(aabbMinX), Math.abs(aabbMaxX));
            double my = Math.max(Math.abs(aabbMinY), Math.abs(aabbMaxY));
            double mz = Math.max(Math.abs(aabbMinZ), Math.abs(aabbMaxZ));
            double h = Math.sqrt(mx * mx + mz * mz);
            return Math.max(h, my);
        }

        public transient int layoutRevision = 0;
        public transient int shadeSignature = 0;

        public transient long lastFailedRebuildNs = 0L;
        public transient int rebuildFailCount = 0;

        public transient int aabbRevision = -1;
        public transient double aabbMinX, aabbMaxX, aabbMinY, aabbMaxY, aabbMinZ, aabbMaxZ;

        public transient int waveCacheRevision = -1;
        public transient double waveBowDist = 3.0;
        public transient double waveBeamHalf = 2.0;
        public transient int waveMinRelY = 0;

        public transient it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap shipLightMap = null;

        public transient Object lightBoundsMapRef = null;
        public transient int lightBoundsMapSize = -1;
        public transient int lightMinX, lightMinY, lightMinZ, lightMaxX, lightMaxY, lightMaxZ;
        public transient double lightRadiusSq = 0.0;

        // ---------- Server-broadcast rocking ----------
        /**
         * True once this ship has received rocking values from the server
         * ({@link #acceptServerRocking}); the render path then uses them instead of the
         * client-side spring.
         */
        public boolean serverRockingAvailable = false;

        /**
         * Shared by all ships and only cleared by forgetServerRockingSupport, which clearAllData
         * calls. The per-ship serverRockingAvailable flag is never reset in this class.
         */
        private static volatile boolean serverSendsRocking = false;

        // Target rocking values from the most recent server packet.
        private float serverRockPitch = 0f;
        private float serverRockRoll  = 0f;
        private float serverRockY     = 0f;
        // Per-render-tick rocking values, filled by updateRenderTick from two buffer
        // samples. Cur = sample at the render time; prev = sample one tick earlier.
        private float renderCurRockPitch = 0f, renderCurRockRoll = 0f, renderCurRockY = 0f;
        private float renderPrevRockPitch = 0f, renderPrevRockRoll = 0f, renderPrevRockY = 0f;
        // Scratch buffer for sampleBufferRock(time, out) — zero allocation in the render path.
        private final float[] rockScratch = new float[3];
        private double smoothedSpeedPitch = 0;
        private double smoothedTurnRoll = 0;
        private double prevSmoothedSpeedPitch = 0;
        private double prevSmoothedTurnRoll = 0;

        private static final double SPRING_K_PITCH_ROLL = 0.20;
        private static final double SPRING_DAMPING_PITCH_ROLL = 0.55;
        private static final double SPRING_K_Y = 0.15;
        private static final double SPRING_DAMPING_Y = 0.50;
        // Spring state.
        private double springPitch = 0;
        private double springRoll = 0;
        private double springY = 0;
        private double springPitchVel = 0;
        private double springRollVel = 0;
        private double springYVel = 0;
        private double prevSpringPitch = 0;
        private double prevSpringRoll = 0;
        private double prevSpringY = 0;
        private double airshipTiltPitch = 0;
        private double prevAirshipTiltPitch = 0;
        private double airshipTiltRoll = 0;
        private double prevAirshipTiltRoll = 0;
        private double airshipLastTickY = Double.NaN;

        private static final double AIRSHIP_TILT_PITCH_FACTOR = 90.0;
        private static final double AIRSHIP_TILT_ROLL_FACTOR  = 7.0;
        private static final double AIRSHIP_TILT_MAX_PITCH    = 22.0;
        private static final double AIRSHIP_TILT_MAX_ROLL     = 18.0;
        private static final double AIRSHIP_TILT_BLEND        = 0.12;

        private long idleSwayTick = 0;

        // Position interpolation.
        private final ArrayDeque<PositionSnapshot> positionBuffer = new ArrayDeque<>();
        private static final int MAX_BUFFER_SIZE = 10;

        /** How far behind "now" the renderer samples, to leave room for jitter. */
        private static final long INTERPOLATION_DELAY_NS = 100_000_000L;

        /** Nominal gap between server ship-state ticks (one MC tick at 20/s). */
        private static final long TICK_INTERVAL_NS = 50_000_000L;

        /** Initial estimate of the gap between packets. */
        private static final long EXPECTED_PACKET_INTERVAL_NS = TICK_INTERVAL_NS;

        // Render-flow snapshots: current, previous, and yaw companions.
        private net.minecraft.class_243 renderPrev = null;
        private net.minecraft.class_243 renderCurrent = null;
        private double renderPrevYaw = 0.0;
        private double renderCurrentYaw = 0.0;

        public net.minecraft.class_243 lastInterpolatedPosition = null;
        public double lastInterpolatedYaw = 0.0;

        private long jitterFilterLastTime = 0;
        private long jitterFilterLastArrival = 0;
        private long expectedPacketIntervalNs = EXPECTED_PACKET_INTERVAL_NS;
        private static final long MIN_EXPECTED_INTERVAL_NS = 40_000_000L;
        private static final long MAX_EXPECTED_INTERVAL_NS = 300_000_000L;

        /**
         * Minimum packet silence before the buffer path starts dead-reckoning. Not used
         * while a carriage drives the ship.
         */
        private static final long EXTRAPOLATION_START_NS = 150_000_000L;

        /**
         * 2 s is 40 ticks, the longest dead-reckoning horizon.
         */
        private static final long MAX_EXTRAPOLATION_NS = 2_000_000_000L;

        /**
         * Counts render ticks, which is the number of updateRenderTick calls.
         */
        private static final int EXTRAPOLATION_RECOVERY_TICKS = 10;

        private boolean extrapolating = false;
        private net.minecraft.class_243 extrapolationErrorPos = net.minecraft.class_243.field_1353;
        private double extrapolationErrorYaw = 0.0;
        private int extrapolationRecoveryLeft = 0;

        private static class PositionSnapshot {
            final net.minecraft.class_243 position;
            final double yaw;
            // The server's rocking at this snapshot, buffered so rocking is interpolated
            // on the same timeline as position and yaw.
            final float rockPitch, rockRoll, rockY;
            final long timestamp;

            PositionSnapshot(net.minecraft.class_243 position, double yaw,
                             float rockPitch, float rockRoll, float rockY,
                             long timestamp) {
                this.position = position;
                this.yaw = yaw;
                this.rockPitch = rockPitch;
                this.rockRoll = rockRoll;
                this.rockY = rockY;
                this.timestamp = timestamp;
            }
        }

        /**
         * Buffers the latest server rocking with this pose, so set the rocking first when both
         * arrive together.
         */
        public void addPositionToBuffer(net.minecraft.class_243 position, double yaw, long clientNow) {
            addPositionToBuffer(
                    position,
                    yaw,
                    serverRockPitch,
                    serverRockRoll,
                    serverRockY,
                    clientNow);
        }

        public void addPositionToBuffer(net.minecraft.class_243 position, double yaw,
                                        float rockPitch, float rockRoll, float rockY,
                                        long clientNow) {
            // With a carriage, the interval estimate starts at 100 ms instead of 50 ms. This
            // happens only when the filtered timeline is empty: on the first packet, or after a
            // snap.
            if (carriage != null && jitterFilterLastTime == 0) {
                expectedPacketIntervalNs = 100_000_000L;
            }

            if (!positionBuffer.isEmpty()) {
                PositionSnapshot last = positionBuffer.getLast();
                double posDist = position.method_1025(last.position);
                double yawDiff = Math.abs(yaw - last.yaw);
                // Folds the raw difference onto the shorter arc. Example: 359° and 1° differ by
                // 358°, which becomes 2°.
                if (yawDiff > 180) yawDiff = 360 - yawDiff;
                boolean rockSame =
                        Math.abs(rockPitch - last.rockPitch) < 0.01f
                     && Math.abs(rockRoll - last.rockRoll) < 0.01f
                     && Math.abs(rockY - last.rockY) < 0.001f;
                // With a carriage, only an exact repeat counts as stationary. Without one, small
                // moves under these thresholds are treated as no motion and are not buffered.
                if (posDist < (carriage != null ? 1e-10 : 0.01)
                        && yawDiff < (carriage != null ? 1e-6 : 0.5)
                        && rockSame) {
                    // Appending a copy with the new time keeps a recorded pose at every timestamp
                    // the carriage saw. A repeat with no newer time only refreshes the arrival
                    // time.
                    if (carriage != null) {
                        // Ship at rest: append a copy of the last pose at the new time so the
                        // carriage keeps sampling a recorded pose.
                        if (clientNow > last.timestamp) {
                            positionBuffer.addLast(new PositionSnapshot(last.position, last.yaw,
                                    last.rockPitch, last.rockRoll, last.rockY, clientNow));
                            while (positionBuffer.size() > MAX_BUFFER_SIZE) positionBuffer.removeFirst();
                            jitterFilterLastTime = clientNow;
                            carriage.recordPose(clientNow);
                        }
                        // A repeat at the same timestamp is dropped; only the arrival time is stamped.
                    } else {
                        // Position-only path: pin a stationary ship to its final pose.
                        positionBuffer.removeLast();
                        positionBuffer.addLast(new PositionSnapshot(last.position, last.yaw,
                                last.rockPitch, last.rockRoll, last.rockY, clientNow));
                        jitterFilterLastTime = clientNow;
                    }
                    // Every repeat, including the dropped same-timestamp one, refreshes the
                    // arrival time. This keeps shouldExtrapolate from firing while identical
                    // packets keep arriving. Repeats do not feed the interval estimate.
                    jitterFilterLastArrival = clientNow;
                    return;
                }
            }

            // Estimates the real packet rate as an 80/20 moving average. Gaps outside 40–300 ms
            // are ignored as outliers. Example: expected 50 ms, actual 100 ms gives 60 ms.
            if (jitterFilterLastArrival != 0) {
                long actual = clientNow - jitterFilterLastArrival;
                if (actual >= MIN_EXPECTED_INTERVAL_NS && actual <= MAX_EXPECTED_INTERVAL_NS) {
                    long blended = (long) (expectedPacketIntervalNs * 0.8 + actual * 0.2);
                    expectedPacketIntervalNs = Math.max(MIN_EXPECTED_INTERVAL_NS,
                            Math.min(MAX_EXPECTED_INTERVAL_NS, blended));
                }
            }

            // The silence that restarts the timeline is at least 500 ms, or three expected
            // intervals if that is longer. Example: expected 200 ms gives 600 ms.
            long resetGapNs = Math.max(500_000_000L, expectedPacketIntervalNs * 3L);
            long reconstructedTime;
            // On the first packet, or after a silence longer than resetGapNs, the timeline
            // restarts at the arrival time. Otherwise the packet is placed one expected interval
            // after the previous reconstructed time, and only 10% of its drift is applied.
            // Example: last 1000 ms, interval 50 ms, arrival 1070 ms gives expected 1050 ms, drift
            // 20 ms, stamp 1052 ms.
            if (jitterFilterLastTime == 0 || clientNow - jitterFilterLastArrival > resetGapNs) {
                reconstructedTime = clientNow;
            } else {
                long expected = jitterFilterLastTime + expectedPacketIntervalNs;
                long drift = clientNow - expected;
                reconstructedTime = expected + (long) (drift * 0.1);
            }
            // lastTime holds the filtered timeline and lastArrival the raw clock. The drift above
            // is measured against the first, and the reset gap and extrapolation trigger against
            // the second.
            jitterFilterLastTime = reconstructedTime;
            jitterFilterLastArrival = clientNow;

            positionBuffer.addLast(new PositionSnapshot(
                    position, yaw, rockPitch, rockRoll, rockY, reconstructedTime));

            // The carriage is given the same filtered timestamp as the buffered snapshot, so both
            // share one timeline.
            if (carriage != null) {
                carriage.recordPose(reconstructedTime);
            }

            // Ten snapshots at 50 ms cover about 500 ms, which is well past the 150 ms look-back
            // used by updateRenderTick.
            while (positionBuffer.size() > MAX_BUFFER_SIZE) {
                positionBuffer.removeFirst();
            }
        }

        /**
         * Hard-snaps the ship to {@code position} on the magic-ship path. Resets prev == current
         * so the renderer shows the new pose directly without an intermediate frame at the old position.
         */
        public void snapMagicPosition(net.minecraft.class_243 position, double heading) {
            positionBuffer.clear();
            jitterFilterLastArrival = 0L;
            jitterFilterLastTime = 0L;
            extrapolating = false;
            extrapolationRecoveryLeft = 0;
            extrapolationErrorPos = net.minecraft.class_243.field_1353;
            extrapolationErrorYaw = 0.0;
            // Overwrite lastInterpolated* directly so callers inside the same render frame see the new pose immediately.
            lastInterpolatedPosition = position;
            renderCurrent  = position;
            renderPrev     = position;
            previousControlPoint = position;
            controlPoint   = position;
            lastInterpolatedYaw  = heading;
            renderCurrentYaw = heading;
            renderPrevYaw    = heading;
            previousYaw      = heading;
            yaw              = heading;
            // Reset rocking to level.
            serverRockPitch = 0f;
            serverRockRoll = 0f;
            serverRockY = 0f;

            // jitterFilterLastTime was just zeroed, so this first snapshot is stamped with the raw
            // nanoTime rather than a jitter-filtered time.
            addPositionToBuffer(position, heading, System.nanoTime());
        }

        /**
         * Per-render-tick update that sets {@code renderCurrent/renderPrev} (position +
         * yaw) and {@code renderCurRock*}/{@code renderPrevRock*} (pitch/roll/Y).
         */
        public void updateRenderTick() {
            long now = System.nanoTime();

            // The current sample is taken 100 ms in the past and the previous one a nominal tick
            // before that. getInterpolated* then lerps across one tick of buffered motion.
            long currentTime = now - INTERPOLATION_DELAY_NS;
            long prevTime    = currentTime - TICK_INTERVAL_NS;

            // Hand the render time to the carriage.
            if (carriage != null) {
                // Set before the extrapolation check, so the carriage gets the render time on
                // every tick.
                carriage.renderTime = currentTime;
            }

            // While dead-reckoning, rocking is frozen at the last snapshot's values, with prev
            // equal to current, so it shows no motion.
            if (shouldExtrapolate(now)) {
                PositionSnapshot last = positionBuffer.getLast();
                renderCurrent    = extrapolatePosition(last, currentTime);
                renderCurrentYaw = extrapolateYaw(last, currentTime);
                renderPrev       = extrapolatePosition(last, prevTime);
                renderPrevYaw    = extrapolateYaw(last, prevTime);
                renderCurRockPitch = renderPrevRockPitch = last.rockPitch;
                renderCurRockRoll = renderPrevRockRoll = last.rockRoll;
                renderCurRockY = renderPrevRockY = last.rockY;
                extrapolating = true;
                return;
            }

            // rockScratch is overwritten by the second call, so the current values must be copied
            // out first.
            sampleBufferRock(currentTime, rockScratch);
            renderCurRockPitch = rockScratch[0];
            renderCurRockRoll  = rockScratch[1];
            renderCurRockY     = rockScratch[2];
            sampleBufferRock(prevTime, rockScratch);
            renderPrevRockPitch = rockScratch[0];
            renderPrevRockRoll  = rockScratch[1];
            renderPrevRockY     = rockScratch[2];

            net.minecraft.class_243 sampledCurrent = sampleBufferPosition(currentTime);
            net.minecraft.class_243 sampledPrev    = sampleBufferPosition(prevTime);
            double sampledCurrentYaw = sampleBufferYaw(currentTime);
            double sampledPrevYaw    = sampleBufferYaw(prevTime);

            // On the first sampled tick after dead-reckoning, the offset between the extrapolated
            // and sampled pose is captured. It is then added back and faded out instead of
            // jumping.
            if (extrapolating) {
                extrapolating = false;
                if (renderCurrent == null || sampledCurrent == null) {
                    extrapolationErrorPos = net.minecraft.class_243.field_1353;
                    extrapolationErrorYaw = 0.0;
                    extrapolationRecoveryLeft = 0;
                } else {
                    // Keep the gap between the extrapolated and the sampled pose and blend it
                    // out over EXTRAPOLATION_RECOVERY_TICKS render ticks to avoid a visible jump.
                    extrapolationErrorPos = renderCurrent.method_1020(sampledCurrent);
                    extrapolationErrorYaw = wrapDegrees(renderCurrentYaw - sampledCurrentYaw);
                    extrapolationRecoveryLeft = EXTRAPOLATION_RECOVERY_TICKS;
                }
            }

            double errorFactor = 0.0;
            // The counter is decremented before use, so the applied share of the error runs 0.9,
            // 0.8, … 0.0 over ten ticks. The full error is never shown.
            if (extrapolationRecoveryLeft > 0) {
                extrapolationRecoveryLeft--;
                errorFactor = (double) extrapolationRecoveryLeft / (double) EXTRAPOLATION_RECOVERY_TICKS;
            }

            // With an empty buffer the sample is null, and the previous render pose is kept.
            if (sampledCurrent != null) {
                renderCurrent = errorFactor > 0.0
                        ? sampledCurrent.method_1019(extrapolationErrorPos.method_1021(errorFactor))
                        : sampledCurrent;
                renderCurrentYaw = normalizeYaw(sampledCurrentYaw + extrapolationErrorYaw * errorFactor);
            }
            if (sampledPrev != null) {
                renderPrev = errorFactor > 0.0
                        ? sampledPrev.method_1019(extrapolationErrorPos.method_1021(errorFactor))
                        : sampledPrev;
                renderPrevYaw = normalizeYaw(sampledPrevYaw + extrapolationErrorYaw * errorFactor);
            }
        }

        /**
         * True when no packet has arrived for longer than about two expected packet
         * intervals while the ship is still moving, so the last snapshot is dead-reckoned.
         */
        private boolean shouldExtrapolate(long now) {
            // A carriage handles its own dead-reckoning.
            if (carriage != null) return false;
            if (positionBuffer.isEmpty() || jitterFilterLastArrival == 0L) return false;
            // Extrapolation starts after max(150 ms, 2 × interval + 50 ms) of silence. Example: 50
            // ms gives 150 ms, and 100 ms gives 250 ms.
            long triggerNs = Math.max(EXTRAPOLATION_START_NS, expectedPacketIntervalNs * 2L + 50_000_000L);
            if (now - jitterFilterLastArrival <= triggerNs) return false;
            // A stopped ship is left at its last pose instead of being extrapolated.
            return Math.abs(serverSpeed) > 0.01 || Math.abs(serverAngularVelocity) > 0.01;
        }

        private double extrapolationTicks(PositionSnapshot last, long time) {
            // Capped at 2 s, which is 40 ticks. A time at or before the snapshot yields zero,
            // which means no movement.
            long dtNs = Math.min(time - last.timestamp, MAX_EXTRAPOLATION_NS);
            if (dtNs <= 0L) return 0.0;
            return dtNs / (double) TICK_INTERVAL_NS;
        }

        private net.minecraft.class_243 extrapolatePosition(PositionSnapshot last, long time) {
            double ticks = extrapolationTicks(last, time);
            if (ticks <= 0.0) return last.position;

            // Moves along the heading at the midpoint of the turn. Example: 2°/tick over 10 ticks
            // gives a travel heading of +10°, while extrapolateYaw advances 20°.
            double heading = last.yaw + serverAngularVelocity * ticks * 0.5;
            double distance = serverSpeed * ticks;
            double rad = Math.toRadians(heading);
            // serverSpeed is taken per tick. Yaw 0 moves toward +Z and yaw 90 toward −X. Y is
            // held.
            return new net.minecraft.class_243(
                    last.position.field_1352 - Math.sin(rad) * distance,
                    last.position.field_1351,
                    last.position.field_1350 + Math.cos(rad) * distance);
        }

        private double extrapolateYaw(PositionSnapshot last, long time) {
            double ticks = extrapolationTicks(last, time);
            return normalizeYaw(last.yaw + serverAngularVelocity * ticks);
        }

        private static double wrapDegrees(double degrees) {
            // Java % keeps the dividend's sign, so both ends are folded into [-180, 180). Example:
            // 190 becomes -170, and -190 becomes 170.
            double wrapped = degrees % 360.0;
            if (wrapped >= 180.0) wrapped -= 360.0;
            if (wrapped < -180.0) wrapped += 360.0;
            return wrapped;
        }

        private static double normalizeYaw(double degrees) {
            // Result is in [0, 360). Example: -30 becomes 330.
            double normalized = degrees % 360.0;
            if (normalized < 0.0) normalized += 360.0;
            return normalized;
        }

        /**
         * Linearly interpolates position between bracketing packet snapshots
         * around {@code time}. Two-pointer scan over the buffer to find the
         * surrounding pair; returns the latest snapshot when {@code time}
         * is past the tail.
         */
        private net.minecraft.class_243 sampleBufferPosition(long time) {
            // With a carriage, a time earlier than the oldest snapshot clamps to that snapshot.
            if (carriage != null
                    && !positionBuffer.isEmpty()
                    && time <= positionBuffer.getFirst().timestamp) {
                return positionBuffer.getFirst().position;
            }
            Iterator<PositionSnapshot> it = positionBuffer.iterator();
            if (!it.hasNext()) return null;
            PositionSnapshot s1 = it.next();
            while (it.hasNext()) {
                PositionSnapshot s2 = it.next();
                if (s1.timestamp <= time && s2.timestamp >= time) {
                    // Clamped to [0, 1], so a bracket never overshoots either snapshot.
                    double t = Math.max(0.0, Math.min(1.0,
                            (double) (time - s1.timestamp) / (s2.timestamp - s1.timestamp)));
                    return new net.minecraft.class_243(
                            s1.position.field_1352 + (s2.position.field_1352 - s1.position.field_1352) * t,
                            s1.position.field_1351 + (s2.position.field_1351 - s1.position.field_1351) * t,
                            s1.position.field_1350 + (s2.position.field_1350 - s1.position.field_1350) * t);
                }
                s1 = s2;
            }
            // Past the newest snapshot the tail pose is held. Only updateRenderTick extrapolates.
            return positionBuffer.getLast().position;
        }

        /**
         * Same two-bracket interpolation as the position/yaw variants, applied to
         * the buffered rocking values. Writes {@code out[0..2]} = pitch, roll, Y.
         */
        private void sampleBufferRock(long time, float[] out) {
            if (carriage != null
                    && !positionBuffer.isEmpty()
                    && time <= positionBuffer.getFirst().timestamp) {
                PositionSnapshot first = positionBuffer.getFirst();
                out[0] = first.rockPitch;
                out[1] = first.rockRoll;
                out[2] = first.rockY;
                return;
            }
            Iterator<PositionSnapshot> it = positionBuffer.iterator();
            // With an empty buffer, the latest server triple is used directly.
            if (!it.hasNext()) {
                out[0] = serverRockPitch;
                out[1] = serverRockRoll;
                out[2] = serverRockY;
                return;
            }
            PositionSnapshot s1 = it.next();
            while (it.hasNext()) {
                PositionSnapshot s2 = it.next();
                if (s1.timestamp <= time && s2.timestamp >= time) {
                    float t = (float) Math.max(0.0, Math.min(1.0,
                            (double) (time - s1.timestamp) / (s2.timestamp - s1.timestamp)));
                    out[0] = s1.rockPitch + (s2.rockPitch - s1.rockPitch) * t;
                    out[1] = s1.rockRoll + (s2.rockRoll - s1.rockRoll) * t;
                    out[2] = s1.rockY + (s2.rockY - s1.rockY) * t;
                    return;
                }
                s1 = s2;
            }
            PositionSnapshot last = positionBuffer.getLast();
            out[0] = last.rockPitch;
            out[1] = last.rockRoll;
            out[2] = last.rockY;
        }

        /** Interpolates yaw between bracketing packet snapshots around {@code time}. */
        private double sampleBufferYaw(long time) {
            if (carriage != null
                    && !positionBuffer.isEmpty()
                    && time <= positionBuffer.getFirst().timestamp) {
                return positionBuffer.getFirst().yaw;
            }
            Iterator<PositionSnapshot> it = positionBuffer.iterator();
            // With an empty buffer, this falls back to the yaw field.
            if (!it.hasNext()) return this.yaw;
            PositionSnapshot s1 = it.next();
            while (it.hasNext()) {
                PositionSnapshot s2 = it.next();
                if (s1.timestamp <= time && s2.timestamp >= time) {
                    double t = Math.max(0.0, Math.min(1.0,
                            (double) (time - s1.timestamp) / (s2.timestamp - s1.timestamp)));
                    return lerpAngle(s1.yaw, s2.yaw, t);
                }
                s1 = s2;
            }
            return positionBuffer.getLast().yaw;
        }

        /** Render-time accessor; lerps between {@code renderPrev} and {@code renderCurrent}. */
        public net.minecraft.class_243 getInterpolatedPosition(float tickDelta) {
            if (renderCurrent == null) {
                return controlPoint != null ? controlPoint : net.minecraft.class_243.field_1353;
            }
            if (renderPrev == null) {
                return renderCurrent;
            }
            net.minecraft.class_243 result = new net.minecraft.class_243(
                    renderPrev.field_1352 + (renderCurrent.field_1352 - renderPrev.field_1352) * tickDelta,
                    renderPrev.field_1351 + (renderCurrent.field_1351 - renderPrev.field_1351) * tickDelta,
                    renderPrev.field_1350 + (renderCurrent.field_1350 - renderPrev.field_1350) * tickDelta);
            // Side effect: stores the result for callers that read lastInterpolatedPosition later
            // in the frame.
            lastInterpolatedPosition = result;
            return result;
        }

        /** Render-time yaw accessor; shortest-arc lerp between {@code renderPrev} and {@code renderCurrent}. */
        public double getInterpolatedYaw(float tickDelta) {
            double result = lerpAngle(renderPrevYaw, renderCurrentYaw, tickDelta);
            lastInterpolatedYaw = result;
            return result;
        }

        /**
         * Returns the current render-tick position, the same value
         * {@link #getInterpolatedPosition} returns at {@code tickDelta = 1.0}.
         */
        public net.minecraft.class_243 getRenderPosition() {
            if (renderCurrent != null) return renderCurrent;
            return controlPoint != null ? controlPoint : net.minecraft.class_243.field_1353;
        }

        /** Yaw companion to {@link #getRenderPosition}. */
        public double getRenderYaw() {
            if (renderCurrent != null) return renderCurrentYaw;
            return yaw;
        }

        /**
         * Same as {@link #getRenderPosition} but one MC tick behind.
         */
        public net.minecraft.class_243 getRenderPrevPosition() {
            // Falls back to current, then controlPoint, then field_1353, so it never returns null.
            if (renderPrev != null) return renderPrev;
            if (renderCurrent != null) return renderCurrent;
            return controlPoint != null ? controlPoint : net.minecraft.class_243.field_1353;
        }

        /** Companion rotation accessor — returns {@code renderPrevYaw}. */
        public double getRenderPrevYaw() {
            if (renderPrev != null) return renderPrevYaw;
            if (renderCurrent != null) return renderCurrentYaw;
            return yaw;
        }

        /**
         * Shortest-path interpolation between two angles in degrees.
         * Handles wraparound (e.g., 350° to 10° goes through 0°).
         */
        private double lerpAngle(double startYaw, double endYaw, double progress) {
            // Takes the short way round and returns a value in [0, 360). Example: 350 to 10 at 0.5
            // gives diff 20, so 360, which wraps to 0.
            double diff = endYaw - startYaw;
            while (diff > 180) diff -= 360;
            while (diff < -180) diff += 360;
            double result = startYaw + diff * progress;
            while (result < 0) result += 360;
            while (result >= 360) result -= 360;
            return result;
        }

        public void updateSteeringAnimation() {
            prevSteeringAngle = steeringAngle;
            // The wheel turns 30° per rotation step at 2.5° per tick. Example: a step of 2 reaches
            // 60° from 0 in 24 ticks.
            float targetWheel = steeringWheelRotation * 30f;
            float diff = targetWheel - steeringAngle;
            if (Math.abs(diff) > 2.5f) {
                steeringAngle += Math.signum(diff) * 2.5f;
            } else {
                steeringAngle = targetWheel;
            }

            prevArmAngle = armAngle;
            // The arm moves 14% of the way each tick toward 0.7° per rotation step, and snaps once
            // within 0.001°.
            float targetArm = steeringWheelRotation * 0.7f;
            float armDiff = targetArm - armAngle;
            if (Math.abs(armDiff) > 0.001f) {
                armAngle += armDiff * 0.14f;
            } else {
                armAngle = targetArm;
            }
        }

        /**
         * Precedence is server rocking, then airship tilt, then spring plus lean. The same order
         * applies in the getRocking* accessors.
         */
        public void updateRocking() {
            // Server rocking is interpolated on the render path; nothing to simulate here.
            if (useServerRocking()) return;

            // Airships use a tilt derived from control-point motion instead of the spring.
            if (isAirship) { updateAirshipTilt(); return; }

            // Capture previous values for interpolation.
            prevSmoothedSpeedPitch = smoothedSpeedPitch;
            prevSmoothedTurnRoll = smoothedTurnRoll;

            // A deadband below 0.01 treats tiny speeds as stopped, which selects the faster settle
            // blend below.
            double speedForLean = Math.abs(serverSpeed) < 0.01 ? 0 : serverSpeed;
            double angVelForLean = Math.abs(serverAngularVelocity) < 0.01 ? 0 : serverAngularVelocity;

            // Example: speed 0.2 gives -1.0° pitch, and 0.5 gives -2.5°, which is clamped to
            // -1.5°. Roll is 6° per unit of angular velocity, limited to ±4°.
            double targetLeanPitch = -speedForLean * 5.0;
            targetLeanPitch = Math.max(-1.5, Math.min(1.5, targetLeanPitch));
            double targetLeanRoll = angVelForLean * 6.0;
            targetLeanRoll = Math.max(-4, Math.min(4, targetLeanRoll));

            // Eases back to level at 15% per tick when stopped, and toward the lean at 6% while
            // moving.
            double leanBlend = (speedForLean == 0 && angVelForLean == 0) ? 0.15 : 0.06;
            smoothedSpeedPitch += (targetLeanPitch - smoothedSpeedPitch) * leanBlend;
            smoothedTurnRoll += (targetLeanRoll - smoothedTurnRoll) * leanBlend;

            // Spring rocking.
            prevSpringPitch = springPitch;
            prevSpringRoll = springRoll;
            prevSpringY = springY;
            idleSwayTick++;
            // t advances by 0.05 per tick. Summed sines give peak targets of about 1.0° pitch,
            // 1.1° roll and 0.02 blocks of Y.
            double t = idleSwayTick * 0.05;
            // Idle sway driven by the tick counter.
            double rawPitch = Math.sin(t*0.8) * 0.7 + Math.sin(t*1.3) * 0.3;
            double rawRoll = Math.sin(t*0.6+1.0) * 0.8 + Math.sin(t*1.1+2.5) * 0.3;
            double rawY = Math.sin(t*0.5+0.7) * 0.02;

            // Velocity keeps 55% (pitch and roll) or 50% (Y) each tick, so the spring trails the
            // sway target.
            springPitchVel += (rawPitch - springPitch) * SPRING_K_PITCH_ROLL;
            springPitchVel *= SPRING_DAMPING_PITCH_ROLL;
            springPitch += springPitchVel;
            springRollVel += (rawRoll - springRoll) * SPRING_K_PITCH_ROLL;
            springRollVel *= SPRING_DAMPING_PITCH_ROLL;
            springRoll += springRollVel;
            springYVel += (rawY - springY) * SPRING_K_Y;
            springYVel *= SPRING_DAMPING_Y;
            springY += springYVel;
        }

        /**
         * Client-side airship pitch/roll cue: pitch from the per-tick change of the
         * control-point Y, roll from the server's angular velocity. Blended toward the
         * target each tick and clamped.
         */
        private void updateAirshipTilt() {
            if (controlPoint == null) return;
            prevAirshipTiltPitch = airshipTiltPitch;
            prevAirshipTiltRoll = airshipTiltRoll;

            double curY = controlPoint.field_1351;
            // The first tick measures zero vertical velocity instead of a jump from NaN.
            if (Double.isNaN(airshipLastTickY)) airshipLastTickY = curY;
            double vertVel = curY - airshipLastTickY;
            airshipLastTickY = curY;
            // Pitch opposes vertical velocity.
            double targetPitch = -vertVel * AIRSHIP_TILT_PITCH_FACTOR;
            targetPitch = Math.max(-AIRSHIP_TILT_MAX_PITCH, Math.min(AIRSHIP_TILT_MAX_PITCH, targetPitch));

            double angVel = Math.abs(serverAngularVelocity) < 0.01 ? 0.0 : serverAngularVelocity;
            double targetRoll = angVel * AIRSHIP_TILT_ROLL_FACTOR;
            targetRoll = Math.max(-AIRSHIP_TILT_MAX_ROLL, Math.min(AIRSHIP_TILT_MAX_ROLL, targetRoll));

            // Closes 12% of the gap to the target each tick.
            airshipTiltPitch += (targetPitch - airshipTiltPitch) * AIRSHIP_TILT_BLEND;
            airshipTiltRoll += (targetRoll - airshipTiltRoll) * AIRSHIP_TILT_BLEND;
        }

        /**
         * Records the authoritative rocking triple received from the server.
         * Marks {@link #serverRockingAvailable} true so the render path uses these
         * values exclusively from here on.
         */
        public void acceptServerRocking(float pitch, float roll, float rockY) {
            // serverSendsRocking is static, so this write switches every ship to the
            // server-rocking path, not just this one. Ships that have not received their own
            // packet yet then report their zeroed serverRock values until one arrives.
            this.serverRockingAvailable = true;
            this.serverSendsRocking = true;
            this.serverRockPitch = pitch;
            this.serverRockRoll = roll;
            this.serverRockY = rockY;
        }

        /**
         * True when server rocking is in use, so the client spring is skipped.
         */
        public boolean rockingInPhysics() {
            return this.useServerRocking();
        }

        private boolean useServerRocking() {
            return serverRockingAvailable || serverSendsRocking;
        }

        /**
         * Only resets the shared flag. Each ship's serverRockingAvailable stays set.
         */
        static void forgetServerRockingSupport() {
            serverSendsRocking = false;
        }

        /**
         * Latest server rocking pitch, or 0 when server rocking is not in use.
         */
        public float getPhysicsRockingPitch() {
            // Returns the raw latest packet values, not the interpolated render-tick values from
            // getRocking*.
            return useServerRocking() ? serverRockPitch : 0f;
        }

        public float getPhysicsRockingRoll() {
            return useServerRocking() ? serverRockRoll : 0f;
        }

        public float getPhysicsRockingY() {
            return useServerRocking() ? serverRockY : 0f;
        }

        public float getRockingPitch(float tickDelta) {
            if (useServerRocking()) {
                // Interpolated between the previous and current per-render-tick samples.
                return renderPrevRockPitch
                        + (renderCurRockPitch - renderPrevRockPitch) * tickDelta;
            }
            if (isAirship) {
                return (float) (prevAirshipTiltPitch
                        + (airshipTiltPitch - prevAirshipTiltPitch) * tickDelta);
            }
            double wave = prevSpringPitch
                    + (springPitch - prevSpringPitch) * tickDelta;
            double lean = prevSmoothedSpeedPitch
                    + (smoothedSpeedPitch - prevSmoothedSpeedPitch) * tickDelta;
            return (float) (wave + lean);
        }

        public float getRockingRoll(float tickDelta) {
            if (useServerRocking()) {
                return renderPrevRockRoll
                        + (renderCurRockRoll - renderPrevRockRoll) * tickDelta;
            }
            if (isAirship) {
                return (float) (prevAirshipTiltRoll
                        + (airshipTiltRoll - prevAirshipTiltRoll) * tickDelta);
            }
            double wave = prevSpringRoll
                    + (springRoll - prevSpringRoll) * tickDelta;
            double lean = prevSmoothedTurnRoll
                    + (smoothedTurnRoll - prevSmoothedTurnRoll) * tickDelta;
            return (float) (wave + lean);
        }

        public float getRockingY(float tickDelta) {
            if (useServerRocking()) {
                return renderPrevRockY
                        + (renderCurRockY - renderPrevRockY) * tickDelta;
            }
            // Airships have no vertical bob unless server rocking supplies one.
            if (isAirship) return 0f;
            return (float) (prevSpringY
                    + (springY - prevSpringY) * tickDelta);
        }

        // Moving-ship carriage. When non-null it receives recorded poses and the render time,
        // and the buffer's own extrapolation is skipped.
        public com.daldelin.airships.client.carriage.CarriageVisual carriage;
    }
}

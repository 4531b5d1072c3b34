package com.daldelin.airships.client.ships;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_310;

/**
 * Wave calculation utility for client-side ship animation.
 * Uses Physics Mod's OceanWorld.calculateYOffset when available,
 * with fallback to a local wave calculation.
 */
public class PhysicsModWaves {

    // ===== Physics Mod Integration =====
    private static boolean initDone = false;
    /**
     * All or nothing: one failed class, field or method lookup in init leaves this false.
     */
    private static boolean physicsModPresent = false;

    // Reflection fields and methods
    private static Field currentInstanceField;
    private static Field physicsWorldField;
    private static Method getOceanWorldMethod;
    private static Method calculateYOffsetMethod;
    private static Method getOceanTimeMethod;

    // Cached OceanWorld instance
    private static Object cachedOceanWorld = null;

    // Ocean time read from Physics Mod
    private static double syncedOceanTime = 0.0;
    /**
     * Set by sync() and reset by clearCache; while an ocean world is cached, getTime returns the
     * last synced value, which only advances when sync() runs again.
     */
    private static boolean usePhysicsModTime = false;

    // ===== Wave Constants =====
    private static final int ITERATIONS = 13;
    private static final double DRAG_MULT = 0.048;
    private static final double XZ_SCALE = 0.035;
    /**
     * Time is scaled by 0.45, so the fallback waves move slower than wall seconds.
     */
    private static final double TIME_MULT = 0.45;

    // Wave starting values
    private static final double BASE_FREQUENCY = 6.0;
    private static final double BASE_SPEED = 2.0;

    // Wave multipliers per iteration
    private static final double WEIGHT_DECAY = 0.8;
    private static final double FREQUENCY_MULT = 1.18;
    private static final double SPEED_MULT = 1.07;

    // Per-iteration rotation (in radians)
    private static final double ITER_INC = 12.0;

    // ===== Fallback Ocean Height =====
    private static final double FALLBACK_OCEAN_HEIGHT = 1.0;

    /**
     * Initialize Physics Mod integration (called once)
     */
    public static void init() {
        if (initDone) return;
        // Set before the lookups, so a failed lookup is not retried on later sync() calls.
        initDone = true;

        try {
            Class<?> pmClass = Class.forName("net.diebuddies.physics.PhysicsMod");
            Class<?> pwClass = Class.forName("net.diebuddies.physics.PhysicsWorld");
            Class<?> owClass = Class.forName("net.diebuddies.physics.ocean.OceanWorld");

            // Static field, hence get(null) in sync(); setAccessible because getDeclaredField can
            // return a non-public field.
            currentInstanceField = pmClass.getDeclaredField("currentInstance");
            currentInstanceField.setAccessible(true);

            physicsWorldField = pmClass.getField("physicsWorld");

            getOceanWorldMethod = pwClass.getMethod("getOceanWorld");
            calculateYOffsetMethod = owClass.getMethod("calculateYOffset", double.class, double.class, double.class);
            getOceanTimeMethod = owClass.getMethod("getOceanTime");

            physicsModPresent = true;

        } catch (Exception e) {
            // Physics mod not installed, will use fallback
            physicsModPresent = false;
        }
    }

    /**
     * Synchronize with Physics Mod's OceanWorld for water height calculation.
     * Call this periodically to keep references fresh.
     */
    public static void sync() {
        // Runs init lazily so callers need not call it first.
        init();
        if (!physicsModPresent) return;

        try {
            Object instance = currentInstanceField.get(null);
            if (instance == null) {
                // A missing instance or physics world clears the cache so waveHeight uses the
                // local fallback.
                cachedOceanWorld = null;
                return;
            }

            Object pw = physicsWorldField.get(instance);
            if (pw == null) {
                cachedOceanWorld = null;
                return;
            }

            Object ow = getOceanWorldMethod.invoke(pw);
            cachedOceanWorld = ow;

            if (ow != null) {
                syncedOceanTime = ((Number) getOceanTimeMethod.invoke(ow)).doubleValue();
                usePhysicsModTime = true;
            }
        } catch (Exception e) {
            // Any reflective failure drops to the fallback until the next successful sync.
            cachedOceanWorld = null;
        }
    }

    /**
     * Check if Physics Mod is present and initialized
     */
    public static boolean isPhysicsModPresent() {
        return physicsModPresent;
    }

    /**
     * Clear cached references (call when world unloads)
     */
    public static void clearCache() {
        cachedOceanWorld = null;
        usePhysicsModTime = false;
    }

    /**
     * Get the current time for ocean animation.
     * Uses Physics Mod's synchronized time if available, otherwise calculates from tick count.
     */
    public static double getTime(float tickDelta) {
        if (usePhysicsModTime && cachedOceanWorld != null) {
            return syncedOceanTime;
        }

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null) {
            // Ticks to seconds at 20 per second: tick 200 with tickDelta 0.5 gives 10.025.
            return (mc.field_1687.method_8510() + tickDelta) / 20.0;
        }
        // Without a world, wall-clock seconds keep time moving.
        return System.nanoTime() / 1_000_000_000.0;
    }

    /**
     * Calculate wave height at a world position for ship rendering.
     * Uses Physics Mod's OceanWorld if available, with Y=63 to get surface height.
     *
     * @param worldX World X position
     * @param worldZ World Z position
     * @param time Current animation time in seconds
     * @return Wave height offset at this position
     */
    public static double waveHeight(double worldX, double worldZ, double time) {
        return waveHeight(worldX, 63.0, worldZ, time);
    }

    /**
     * Calculate wave height at a world position (with explicit Y for depth-based waves).
     *
     * @param worldX World X position
     * @param worldY World Y position (use 63 for surface, lower for deeper)
     * @param worldZ World Z position
     * @param time Current animation time in seconds
     * @return Wave height offset at this position
     */
    public static double waveHeight(double worldX, double worldY, double worldZ, double time) {
        // Try Physics Mod first
        if (physicsModPresent && cachedOceanWorld != null) {
            try {
                // The Physics Mod result ignores time; the fallback ignores worldY.
                Object result = calculateYOffsetMethod.invoke(cachedOceanWorld, worldX, worldY, worldZ);
                return ((Number) result).doubleValue();
            } catch (Exception e) {
                // Fall through to fallback
            }
        }

        // Fallback: Local wave calculation
        return waveHeightFallback(worldX, worldZ, time);
    }

    /**
     * Fallback wave implementation when Physics Mod is not available.
     */
    private static double waveHeightFallback(double worldX, double worldZ, double time) {
        double px = worldX * XZ_SCALE;
        double pz = worldZ * XZ_SCALE;
        double iter = 0.0;
        double frequency = BASE_FREQUENCY;
        double speed = BASE_SPEED;
        double weight = 1.0;
        double height = 0.0;
        double waveSum = 0.0;
        double modTime = time * TIME_MULT;

        for (int i = 0; i < ITERATIONS; i++) {
            double dirX = Math.sin(iter);
            double dirZ = Math.cos(iter);

            double x = (dirX * px + dirZ * pz) * frequency + modTime * speed;

            // exp(sin x - 1) ranges from e^-2, about 0.135, up to 1, giving sharp crests and wide
            // troughs.
            double wave = Math.exp(Math.sin(x) - 1.0);
            // This is the derivative of wave with respect to x, used to drag the sample point
            // along the slope.
            double result = wave * Math.cos(x);

            // Shifting px and pz changes where later octaves sample, which bends their crests.
            px -= result * weight * dirX * DRAG_MULT;
            pz -= result * weight * dirZ * DRAG_MULT;

            height += wave * weight;

            // 12 radians per octave is not a rational multiple of 2 pi, so no two of the 13
            // directions coincide.
            iter += ITER_INC;
            waveSum += weight;
            // Weights sum to (1 - 0.8^13) / 0.2, about 4.725; dividing by it keeps the mean in
            // [0.135, 1], so the result spans about -0.365 to 0.5.
            weight *= WEIGHT_DECAY;
            frequency *= FREQUENCY_MULT;
            speed *= SPEED_MULT;
        }

        // Normalize and output in world units
        return (height / waveSum) * 1.0 - 0.5;
    }
}

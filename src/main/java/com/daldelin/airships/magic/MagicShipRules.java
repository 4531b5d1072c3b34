package com.daldelin.airships.magic;

public final class MagicShipRules {
    public static final int HELM_MODEL = 4356233;
    public static final String HELM_ID = "MAGIC_SHIP_MARKER";
    public static final int STATE_PACKET = 24;
    public static final double LANDING_SPEED = 0.12;

    private MagicShipRules() {}

    /** Moves at most {@code maxStep}; rejects non-finite input and negative steps. */
    public static double approach(double current, double target, double maxStep) {
        if (!Double.isFinite(current) || !Double.isFinite(target)
            || !Double.isFinite(maxStep) || maxStep < 0.0)
            throw new IllegalArgumentException("Non-finite position or invalid speed");
        // The change is clamped to ±maxStep. With current 0, target 5 and maxStep 2 the result is
        // 2, and a maxStep of 0 returns current.
        return current + Math.max(-maxStep, Math.min(maxStep, target - current));
    }

    /** Falls back to half a block below the hull bottom when no finite waterline is given. */
    public static double floatingY(double surface, int hullBottom, double waterline) {
        // For example, surface 64, hullBottom -2 and a NaN waterline give 64 + 2 - 0.5 = 65.5.
        return surface + (Double.isFinite(waterline) ? waterline : -hullBottom - 0.5);
    }
}

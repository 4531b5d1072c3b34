/*
 * Mutable carriage record: model name, each door's swing from 0 closed to 1 open with its target
 * flag, travelled distance, and road tilt. progress steps a door value each call, eased shapes it,
 * and validate guards the values before CarriageWire encodes or accepts them.
 */
package com.daldelin.airships.carriage;

/** Model, door and road state of a carriage. */
public final class CarriageState {
    public String model = "dilizhans";
    public double left;
    public double right;
    public boolean leftOpen;
    public boolean rightOpen;
    public double distance;
    public double roadPitch;
    public double roadRoll;

    public CarriageState copy() {
        var result = new CarriageState();
        result.model = model;
        result.left = left;
        result.right = right;
        result.leftOpen = leftOpen;
        result.rightOpen = rightOpen;
        result.distance = distance;
        result.roadPitch = roadPitch;
        result.roadRoll = roadRoll;
        return result;
    }

    /** Smoothstep easing of door progress clamped to [0, 1]. */
    public static double eased(double open) {
        // Smoothstep: 0.25 eases to 0.15625, 0.5 stays 0.5, and values outside [0, 1] pin to the
        // ends.
        double value = CarriageLayout.clamp(open, 0, 1);
        return value * value * (3 - 2 * value);
    }

    public double leftAngleFraction() { return eased(left); }

    public double rightAngleFraction() { return eased(right); }

    /** Moves door progress by 0.05 per call toward open or closed. */
    public static double progress(double current, boolean open) {
        // Twenty calls take a door from fully closed to fully open.
        return open ? Math.min(1, current + 0.05) : Math.max(0, current - 0.05);
    }

    public void validate() {
        // Called only for its check of the model name; the result is unused.
        CarriageProfile.of(model);
        if (!Double.isFinite(left) || !Double.isFinite(right) || left < 0 || left > 1
                || right < 0 || right > 1 || !Double.isFinite(distance)
                || !Double.isFinite(roadPitch) || !Double.isFinite(roadRoll)
                || Math.abs(roadPitch) > 45.001 || Math.abs(roadRoll) > 45.001) {
            throw new IllegalArgumentException("Invalid carriage state");
        }
    }
}

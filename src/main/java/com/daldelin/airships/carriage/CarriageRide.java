package com.daldelin.airships.carriage;

import java.util.Arrays;

/**
 * Springs that ease a carriage's ride height, pitch and roll, and the heights
 * and pitches of its left and right frames, toward the ground pose.
 */
public final class CarriageRide {
    public record Pair(CarriageGeometry.Pose ground, CarriageRig.Frame rig) {}

    static final double OMEGA = 8.0;

    // Seven spring lanes: body height, pitch, roll, left height, left pitch,
    // right height, right pitch.
    private final double[] value = new double[7];
    private final double[] velocity = new double[7];
    private boolean initialized;
    public static final double DIP = 0.2;

    public Pair reset(CarriageGeometry.Pose ground, CarriageRig.Frame rig) {
        target(ground, rig, value);
        Arrays.fill(velocity, 0);
        initialized = true;
        return pair(ground, rig);
    }

    public Pair advance(CarriageGeometry.Pose ground, CarriageRig.Frame rig) {
        double[] target = target(ground, rig, new double[7]);
        // Jumps over 2.5 in height or 45 degrees in pitch or roll snap straight to the target
        // instead of springing across.
        if (!initialized || Math.abs(target[0] - value[0]) > 2.5
                || Math.abs(target[1] - value[1]) > 45
                || Math.abs(target[2] - value[2]) > 45) return reset(ground, rig);
        // Four substeps of 0.0125 make 0.05 of time per call. The small step keeps the explicit
        // integration stable at this stiffness.
        for (int s = 0; s < 4; s++)
            for (int i = 0; i < 7; i++) {
                double dt = 0.0125;
                // 64 and 16 are ω² and 2ω for ω = 8, which gives critical damping: lanes close in
                // without overshoot.
                velocity[i] += (64 * (target[i] - value[i]) - 16 * velocity[i]) * dt;
                value[i] += velocity[i] * dt;
            }
        // Lanes that are close and slow snap exactly, so settled(), which tests exact equality,
        // can become true.
        for (int i = 0; i < 7; i++)
            if (Math.abs(value[i] - target[i]) < 1e-5 && Math.abs(velocity[i]) < 1e-4) {
                value[i] = target[i]; velocity[i] = 0;
            }
        return pair(ground, rig);
    }

    /** Pull fractions in rising order, up to a full snap. */
    public static final double[] PULLS = {0.1, 0.2, 0.35, 0.5, 0.75, 1.0};

    public Pair preview(CarriageGeometry.Pose ground, CarriageRig.Frame rig, double fraction) {
        // Only value and velocity change during a pull, so restoring them leaves the ride as it
        // was. initialized is not touched.
        double[] keep = value.clone();
        // The trial pull changes both values and velocities; both are restored.
        double[] speed = velocity.clone();
        try { return pull(ground, rig, fraction); }
        finally { System.arraycopy(keep, 0, value, 0, 7); System.arraycopy(speed, 0, velocity, 0, 7); }
    }

    /** Moves every lane the given fraction toward its target and damps its velocity by the same fraction. */
    public Pair pull(CarriageGeometry.Pose ground, CarriageRig.Frame rig, double fraction) {
        double[] target = target(ground, rig, new double[7]);
        for (int i = 0; i < 7; i++) {
            // A fraction of 1 lands on the target and zeroes velocity. A fraction of 0 changes
            // nothing.
            value[i] += (target[i] - value[i]) * fraction;
            velocity[i] *= 1 - fraction;
        }
        return pair(ground, rig);
    }

    /** True when all seven lanes sit exactly on their targets at rest. */
    public boolean settled(CarriageGeometry.Pose ground, CarriageRig.Frame rig) {
        if (!initialized) return false;
        double[] target = target(ground, rig, new double[7]);
        for (int i = 0; i < 7; i++)
            if (! (value[i] == target[i] && velocity[i] == 0)) return false;
        return true;
    }

    private static double[] target(CarriageGeometry.Pose ground, CarriageRig.Frame rig, double[] out) {
        // Side heights are targeted in world y. pair() turns them back into offsets from the body
        // height.
        out[0] = ground.origin.y() + rig.groundY(); out[1] = ground.pitch; out[2] = ground.roll;
        out[3] = ground.origin.y() + rig.leftY(); out[4] = rig.leftPitch();
        out[5] = ground.origin.y() + rig.rightY(); out[6] = rig.rightPitch();
        return out;
    }

    private Pair pair(CarriageGeometry.Pose ground, CarriageRig.Frame rig) {
        double p = 45, r = 32, h = 30;
        // Clamps apply to the output only; the springs keep the unclamped values. Pitch is limited
        // to ±45 and roll to ±32.
        double y = value[0], pitch = CarriageLayout.clamp(value[1], -p, p), roll = CarriageLayout.clamp(value[2], -r, r);
        var ride = new CarriageGeometry.Pose(new CarriageGeometry.Vec(ground.origin.x(), y, ground.origin.z()),
                ground.yaw, pitch, roll);
        // value[0] already includes rig.groundY(). Side heights are limited to ±6 from the body
        // and side pitches to ±30.
        return new Pair(ride, new CarriageRig.Frame(rig.steer(), 0, pitch, roll,
                CarriageLayout.clamp(value[3] - y, -6, 6), CarriageLayout.clamp(value[4], -h, h),
                CarriageLayout.clamp(value[5] - y, -6, 6), CarriageLayout.clamp(value[6], -h, h)));
    }
}

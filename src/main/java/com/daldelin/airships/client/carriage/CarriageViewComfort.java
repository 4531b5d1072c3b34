/*
 * Smooths deck pitch and roll into a gentler view tilt. update rotates the deck angles into the
 * viewer's frame by the relative yaw, scales them by .2, and follows that target with a critically
 * damped spring of rate 10, clamping the result to ±3.
 */
package com.daldelin.airships.client.carriage;

/** Critically damped carriage view response. */
public final class CarriageViewComfort {
    private double pitch;
    private double roll;
    private double pitchVelocity;
    private double rollVelocity;

    public void reset() {
        pitch = roll = pitchVelocity = rollVelocity = 0;
    }

    /** @param relativeYaw yaw offset, in radians */
    public void update(double deckPitch, double deckRoll, double relativeYaw, double seconds) {
        // The step is clamped to 0–.25 s so long frames cannot overshoot.
        double dt = Math.max(0, Math.min(.25, seconds));
        double sin = Math.sin(relativeYaw), cos = Math.cos(relativeYaw);
        // At yaw 0 the target pitch is .2 times deck pitch; at a quarter turn deck roll becomes
        // view pitch.
        double targetPitch = bounded((deckRoll * sin + deckPitch * cos) * .20);
        double targetRoll = bounded((deckRoll * cos - deckPitch * sin) * .20);
        double omega = 10, decay = Math.exp(-omega * dt);
        // Exact critically damped step: the offset and velocity decay by exp(-10·dt).
        double offset = pitch - targetPitch, step = (pitchVelocity + omega * offset) * dt;
        pitch = targetPitch + (offset + step) * decay;
        pitchVelocity = (pitchVelocity - omega * step) * decay;
        offset = roll - targetRoll;
        step = (rollVelocity + omega * offset) * dt;
        roll = targetRoll + (offset + step) * decay;
        rollVelocity = (rollVelocity - omega * step) * decay;
        pitch = bounded(pitch);
        roll = bounded(roll);
    }

    private static double bounded(double angle) { return Math.max(-3, Math.min(3, angle)); }
    public float pitch() { return (float) pitch; }
    public float roll() { return (float) roll; }
}

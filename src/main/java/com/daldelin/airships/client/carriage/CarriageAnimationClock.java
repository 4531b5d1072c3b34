/*
 * Turns game tick times into a smoothly advancing animation phase: the rate eases toward a target
 * rate over a two-tick time constant and the phase integrates it exactly. The first call, or a
 * tick earlier than the last, restarts at phase 0.
 */
package com.daldelin.airships.client.carriage;

final class CarriageAnimationClock {
    private static final double STIFFNESS = 2.0;
    private double lastTick = Double.NaN;
    private double phase;
    private double rate = 1.0;

    double reset(double tick, double targetRate) {
        lastTick = tick;
        phase = 0.0;
        rate = targetRate;
        return 0.0;
    }

    double advance(double tick, double targetRate) {
        if (!Double.isFinite(lastTick) || tick < lastTick) return reset(tick, targetRate);
        // Steps are capped at two ticks, so a long pause adds at most two ticks of phase.
        double dt = Math.min(STIFFNESS, Math.max(0.0, tick - lastTick));
        lastTick = tick;

        // Rate eases exponentially toward the target; phase integrates that rate exactly
        double decay = Math.exp(-dt / STIFFNESS);
        phase += targetRate * dt + (rate - targetRate) * STIFFNESS * (1.0 - decay);
        rate = targetRate + (rate - targetRate) * decay;
        return phase;
    }
}

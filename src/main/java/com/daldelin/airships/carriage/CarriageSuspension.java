/*
 * Smooths the rendered carriage pose toward the road pose with three independent spring-damper
 * pairs on height, pitch and roll. advance is called repeatedly with the latest road pose. It
 * resets on the first call or when road height jumps by more than 1, then integrates, clamps how
 * far the body may lag, and snaps to the road once motion is negligible. settled reports when all
 * three axes have snapped.
 */
package com.daldelin.airships.carriage;

/** Damped render-only ride springs for heave, pitch, and roll. */
public final class CarriageSuspension {
    private double y;
    private double pitch;
    private double roll;
    private double vy;
    private double vp;
    private double vr;
    private boolean initialized;

    public void reset(CarriageGeometry.Pose road) {
        y = road.origin.y();
        pitch = road.pitch;
        roll = road.roll;
        vy = vp = vr = 0;
        initialized = true;
    }

    public CarriageGeometry.Pose advance(CarriageGeometry.Pose road) {
        if (!initialized || Math.abs(road.origin.y() - y) > 1.0) reset(road);
        // Four semi-implicit Euler substeps of 0.0125 cover 0.05 per call. Stiffness 100 with
        // damping 16 gives a damping ratio of 16/(2·10) = 0.8, a slight overshoot.
        for (int i = 0; i < 4; i++) {
            double step = 0.0125;
            double k = 100, d = 16;
            vy += (k * (road.origin.y() - y) - d * vy) * step; y += vy * step;
            vp += (k * (road.pitch - pitch) - d * vp) * step; pitch += vp * step;
            vr += (k * (road.roll - roll) - d * vr) * step; roll += vr * step;
        }
        double clampedY = CarriageLayout.clamp(y, road.origin.y() - 0.075, road.origin.y() + 0.075);
        double pitchLimit = 45, rollLimit = 45;
        double clampedPitch = CarriageLayout.clamp(pitch, Math.max(-pitchLimit, road.pitch - 1.25), Math.min(pitchLimit, road.pitch + 1.25));
        double clampedRoll = CarriageLayout.clamp(roll, Math.max(-rollLimit, road.roll - 1.0), Math.min(rollLimit, road.roll + 1.0));
        // A clamped axis also loses its velocity, so it does not keep pushing against the limit.
        if (clampedY != y) vy = 0; if (clampedPitch != pitch) vp = 0; if (clampedRoll != roll) vr = 0;
        y = clampedY; pitch = clampedPitch; roll = clampedRoll;
        // Snapping to the exact road values is what lets settled, which compares with ==, become
        // true.
        if (Math.abs(y - road.origin.y()) < 1.0E-5 && Math.abs(vy) < 1.0E-4) { y = road.origin.y(); vy = 0; }
        if (Math.abs(pitch - road.pitch) < 1.0E-4 && Math.abs(vp) < 1.0E-3) { pitch = road.pitch; vp = 0; }
        if (Math.abs(roll - road.roll) < 1.0E-4 && Math.abs(vr) < 1.0E-3) { roll = road.roll; vr = 0; }
        return new CarriageGeometry.Pose(new CarriageGeometry.Vec(road.origin.x(), y, road.origin.z()),
                road.yaw, pitch, roll);
    }

    public boolean settled(CarriageGeometry.Pose road) {
        return initialized && y == road.origin.y() && pitch == road.pitch && roll == road.roll
                && vy == 0 && vp == 0 && vr == 0;
    }
}

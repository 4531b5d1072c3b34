/*
 * Pose math for a carriage whose front bogie, ground frame and horses all come from one body pose
 * plus a Frame of offsets. steer and turnSpeed shape the driver's input, advance moves the body
 * along a rear-axle arc, and front, horseHeading and horseTilt rebuild the bogie and horse poses
 * that Frame.horse and drawbar combine into world geometry. Every overload without a profile
 * delegates to the dilizhans profile, and no method keeps state between calls.
 */
package com.daldelin.airships.carriage;

/** Fully coupled carriage state: the ground bogie and both horses are one pose set. */
public final class CarriageRig {
    private CarriageRig() {
    }

    /**
     * These constants are read once from the dilizhans profile; the overloads that take a profile
     * read that profile's own values instead.
     */
    public static final double FRONT_Z = CarriageProfile.DILIZHANS.frontZ;

    public static final double REAR_Z = CarriageProfile.DILIZHANS.rearZ;

    public static final double WHEELBASE = CarriageProfile.DILIZHANS.wheelbase;

    public static final double HORSE_REAR_Z = CarriageProfile.DILIZHANS.horseRearZ;

    /**
     * Frame validation uses this for every profile, independent of any profile's maxSteer.
     */
    public static final double MAX_STEER = 28;

    /** Rectangular pole between the gooseneck and the yoke axis. */
    public static final CarriageGeometry.Box DRAWBAR = CarriageProfile.DILIZHANS.drawbar;

    /**
     * A box in its own local coordinates, paired with the pose that places it in the world.
     */
    public record Solid(CarriageGeometry.Box box, CarriageGeometry.Pose pose) {
    }

    public static Solid drawbar(CarriageGeometry.Pose body, Frame rig) {
        return drawbar(CarriageProfile.DILIZHANS, body, rig);
    }

    public static Solid drawbar(CarriageProfile profile, CarriageGeometry.Pose body, Frame rig) {
        CarriageGeometry.Box bar = profile.drawbar;
        // Both ends sit on the centerline at the drawbar's center height; only the z extents of
        // the profile box are used.
        var min = new CarriageGeometry.Vec(0, bar.center().y(), bar.minZ());
        var max = new CarriageGeometry.Vec(0, bar.center().y(), bar.maxZ());
        var start = front(profile, rig.ground(body), rig.steer).world(min);
        // The far end is the average of the first and last horse index, so the bar aims between
        // the pair; Frame.horse gives any index other than 0 the right-side values.
        var end = rig.horse(profile, body, 0).world(max)
                .add(rig.horse(profile, body, profile.horses() - 1).world(max))
                .multiply(0.5);
        var d = end.subtract(start);
        // The box is rebuilt along the span with a fixed 0.0625 by 0.075 cross-section and a
        // length equal to the span. Yaw is the negated atan2 of x over z and pitch the negated
        // climb angle, so a span of (0, 0.3, 4) gives yaw 0 and pitch about -4.3 degrees.
        return new Solid(new CarriageGeometry.Box(
                -0.03125, -0.0375, 0, 0.03125, 0.0375, Math.sqrt(d.lengthSquared())),
                new CarriageGeometry.Pose(start, -Math.toDegrees(Math.atan2(d.x(), d.z())),
                        -Math.toDegrees(Math.atan2(d.y(), Math.hypot(d.x(), d.z()))), 0));
    }

    /** Steering, ground offset and per-horse height and pitch relative to a body pose. */
    public record Frame(double steer, double groundY, double pitch, double roll,
                        double leftY, double leftPitch, double rightY, double rightPitch) {
        /**
         * Rejects non-finite values first, then anything beyond the fixed limits: steer 28, ground
         * offset 0.5, pitch and roll 45, horse height 6, horse pitch 30. The 0.001 slack allows
         * rounding just past a limit.
         */
        public Frame {
            double[] values = {steer, groundY, pitch, roll, leftY, leftPitch, rightY, rightPitch};
            for (double value : values) if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Invalid carriage rig");
            }
            if (Math.abs(steer) > MAX_STEER + 0.001 || Math.abs(groundY) > 0.5
                    || Math.abs(pitch) > 45.001 || Math.abs(roll) > 45.001
                    || Math.abs(leftY) > 6 || Math.abs(rightY) > 6
                    || Math.abs(leftPitch) > 30.001 || Math.abs(rightPitch) > 30.001) {
                throw new IllegalArgumentException("Carriage rig outside mechanical limits");
            }
        }

        /**
         * Lifts the body origin by groundY and keeps the body yaw, but takes pitch and roll from
         * the frame rather than from the body.
         */
        public CarriageGeometry.Pose ground(CarriageGeometry.Pose body) {
            return new CarriageGeometry.Pose(body.origin.add(new CarriageGeometry.Vec(0, groundY, 0)), body.yaw, pitch, roll);
        }

        public CarriageGeometry.Pose horse(CarriageGeometry.Pose body, int side) {
            return horse(CarriageProfile.DILIZHANS, body, side);
        }

        /**
         * Starts from the steered, level heading of the ground pose and tilts it about the horse's
         * own midpoint with that side's pitch. It then replaces the height with the body height
         * plus that side's offset and drops roll. Side 0 is left; any other index reads the
         * right-side values.
         */
        public CarriageGeometry.Pose horse(CarriageProfile profile, CarriageGeometry.Pose body, int side) {
            CarriageGeometry.Pose base = horseTilt(profile, horseHeading(profile, ground(body), steer), side,
                    side == 0 ? leftPitch : rightPitch);
            return new CarriageGeometry.Pose(new CarriageGeometry.Vec(base.origin.x(),
                    body.origin.y() + (side == 0 ? leftY : rightY), base.origin.z()), base.yaw, base.pitch, 0);
        }

        /**
         * Re-expresses the heights against a different body height. With ground at y 64.2 and body
         * at 64.0, dy is 0.2, and groundY, leftY and rightY each grow by 0.2. The new Frame is
         * validated again, so a shift that pushes groundY past 0.5 throws.
         */
        public Frame relativeTo(CarriageGeometry.Pose ground, CarriageGeometry.Pose body) {
            double dy = ground.origin.y() - body.origin.y();
            return new Frame(steer, groundY + dy, pitch, roll, leftY + dy, leftPitch, rightY + dy, rightPitch);
        }
    }

    public static Frame neutral(CarriageGeometry.Pose body) {
        // Centered steering and zero offsets, with the body's own pitch and roll; like any Frame,
        // this throws if those exceed 45 degrees.
        return new Frame(0, 0, body.pitch, body.roll, 0, 0, 0, 0);
    }

    public static CarriageGeometry.Pose front(CarriageGeometry.Pose body, double steer) {
        return front(CarriageProfile.DILIZHANS, body, steer);
    }

    public static CarriageGeometry.Pose front(CarriageProfile profile, CarriageGeometry.Pose body, double steer) {
        // Rotates the front bogie about its axle point by the steering angle.
        var axle = new CarriageGeometry.Vec(0, profile.layout.wheelRadius, profile.frontZ);
        var applied = new CarriageGeometry.Pose(new CarriageGeometry.Vec(0, 0, 0), body.yaw + steer, body.pitch, body.roll);
        // The origin is the axle's world position under the body pose, minus the steered rotation
        // of the same local point, which pins the pivot while the bogie turns.
        return new CarriageGeometry.Pose(body.world(axle).subtract(applied.rotate(axle)), applied.yaw, applied.pitch, applied.roll);
    }

    public static CarriageGeometry.Pose horseHeading(CarriageGeometry.Pose body, double steer) {
        return horseHeading(CarriageProfile.DILIZHANS, body, steer);
    }

    public static CarriageGeometry.Pose horseHeading(CarriageProfile profile, CarriageGeometry.Pose body, double steer) {
        // Horses turn with the bogie, but never follow its weight transfer.
        var pivot = new CarriageGeometry.Vec(0, 0, profile.frontZ);
        // Pitch and roll are zeroed so the horses stay level whatever the bogie does; the pivot is
        // the front axle line at ground level.
        var flat = new CarriageGeometry.Pose(body.origin, body.yaw, 0, 0);
        var heading = new CarriageGeometry.Pose(new CarriageGeometry.Vec(0, 0, 0), body.yaw + steer, 0, 0);
        return new CarriageGeometry.Pose(flat.world(pivot).subtract(heading.rotate(pivot)), heading.yaw, 0, 0);
    }

    public static CarriageGeometry.Pose horseTilt(CarriageGeometry.Pose heading, int side, double pitch) {
        return horseTilt(CarriageProfile.DILIZHANS, heading, side, pitch);
    }

    public static CarriageGeometry.Pose horseTilt(CarriageProfile profile, CarriageGeometry.Pose heading,
                                                  int side, double pitch) {
        var offset = profile.layout.horses.get(side);
        // The tilt pivot lies on that horse's lateral line, halfway between its front offset and
        // the shared horseRearZ.
        var center = new CarriageGeometry.Vec(offset.x(), 0, (offset.z() + profile.horseRearZ) * 0.5);
        var applied = new CarriageGeometry.Pose(new CarriageGeometry.Vec(0, 0, 0), heading.yaw, pitch, 0);
        var world = heading.world(center).subtract(applied.rotate(center));
        // Height is zeroed because Frame.horse supplies it from the body height and side offset.
        return new CarriageGeometry.Pose(new CarriageGeometry.Vec(world.x(), 0, world.z()), heading.yaw, pitch, 0);
    }

    /** Moving steering is rate-limited and speed reduces the available angle. */
    public static double steer(double current, int input, double speed) {
        return steer(CarriageProfile.DILIZHANS, current, input, speed);
    }

    public static double steer(CarriageProfile profile, double current, int input, double speed) {
        // The available lock shrinks by up to 10 degrees as speed rises to profile.forward and
        // stays there beyond it; with a maxSteer of 28, the target at full speed is 18.
        double limit = profile.maxSteer - 10.0 * Math.min(1, Math.abs(speed) / profile.forward);
        // The turning rate is 22 times speed, capped at 1.4 degrees per call, so a stopped
        // carriage neither steers nor re-centers; speed 0.05 allows 1.1 degrees.
        double rate = Math.min(1.4, Math.abs(speed) * 22.0);
        // Moves toward input times limit by at most rate: current 10, target 18 and rate 1.1 give
        // 11.1.
        return current + CarriageLayout.clamp(input * limit - current, -rate, rate);
    }

    /** Lowers the requested speed as the steering angle grows. */
    public static double turnSpeed(double requested, double steer) {
        return turnSpeed(CarriageProfile.DILIZHANS, requested, steer);
    }

    public static double turnSpeed(CarriageProfile profile, double requested, double steer) {
        // The cap is scaled from at least profile.forward, so slow requests are reduced relative
        // to cruising speed.
        double magnitude = Math.max(profile.forward, Math.abs(requested));
        double factor = Math.min(1, Math.abs(steer) / profile.maxSteer);
        // At full lock the cap is magnitude minus 0.085 times magnitude/forward. A request already
        // below the cap passes unchanged, and copySign restores the reverse direction.
        return Math.copySign(Math.min(Math.abs(requested),
                magnitude - 0.085 * (magnitude / profile.forward) * factor), requested);
    }

    /** True rear-axle constant-radius arc; steering zero is the straight case. */
    public static CarriageGeometry.Pose advance(CarriageGeometry.Pose body, double distance, double steer) {
        return advance(CarriageProfile.DILIZHANS, body, distance, steer);
    }

    public static CarriageGeometry.Pose advance(CarriageProfile profile, CarriageGeometry.Pose body,
                                                double distance, double steer) {
        // Bicycle-model yaw change in radians: distance 1, steer 45 and wheelbase 2 give 0.5.
        double angle = distance * Math.tan(Math.toRadians(steer)) / profile.wheelbase;
        double mid = Math.toRadians(body.yaw) + angle * 0.5;
        // Chord of an arc whose length is distance; below 1e-9 radians the straight distance
        // avoids dividing by zero. For the example above, 1 × sin(0.25) / 0.25 is about 0.9896.
        double chord = Math.abs(angle) < 1.0E-9 ? distance : distance * Math.sin(angle * 0.5) / (angle * 0.5);
        var flat = new CarriageGeometry.Pose(body.origin, body.yaw, 0, 0);
        // The rear axle point on the level body moves along the chord, in the heading halfway
        // through the turn, where yaw 0 points along +z.
        var rear = flat.world(new CarriageGeometry.Vec(0, 0, profile.rearZ)).add(
                new CarriageGeometry.Vec(-Math.sin(mid) * chord, 0, Math.cos(mid) * chord));
        double yaw = body.yaw + Math.toDegrees(angle);
        var local = new CarriageGeometry.Vec(0, 0, profile.rearZ);
        var applied = new CarriageGeometry.Pose(new CarriageGeometry.Vec(0, 0, 0), yaw, 0, 0);
        // The origin is solved so the rear axle lands on the new point under the new yaw; pitch
        // and roll carry over from the body.
        return new CarriageGeometry.Pose(rear.subtract(applied.rotate(local)), yaw,
                body.pitch, body.roll);
    }
}

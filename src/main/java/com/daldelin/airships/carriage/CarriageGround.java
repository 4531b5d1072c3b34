/*
 * Finds where a carriage and its horses come to rest when moved to a new horizontal position and
 * heading, or why the move is refused. The Terrain callbacks answer every world query. resolve
 * settles the four wheels over up to six passes to get body height, pitch and roll. It then places
 * each horse from its own two hoof contacts and tests body, cargo and drawbar boxes against the
 * border, the loaded area and obstacles. An obstacle that is a climbable step for its nearest
 * wheel or hoof makes resolve call itself again with that contact forced onto the obstacle's top.
 * advance and advanceSteered cut a move into at most 32 pieces, each resolved from the last
 * accepted pose, and stop at the first refused piece; the only shared state is a per-profile cache
 * of lateral scan offsets in a concurrent map.
 */
package com.daldelin.airships.carriage;

import com.daldelin.airships.carriage.CarriageGeometry.Box;
import com.daldelin.airships.carriage.CarriageGeometry.Pose;
import com.daldelin.airships.carriage.CarriageGeometry.Vec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Ground contact for whole carriages: wheels follow local slopes, horse feet stand on their own blocks, and the hull and drawbar are checked against obstacles. The Dilizhans profile is the default. */
public final class CarriageGround {

    /**
     * Static helpers only; never instantiated.
     */
    private CarriageGround() {
    }

    /**
     * Largest height a wheel or hoof may climb or drop between samples; a wheel sample that is
     * loaded but not solid is also read again this far lower.
     */
    public static final double STEP_UP = 1.13;
    /**
     * Rises up to this height count as small, ramp-like steps; taller rises are real steps that
     * need a scan or a mount to climb.
     */
    public static final double SLAB_STEP = 0.55;

    /**
     * Cap on the forward scan of the front wheels and the backward scan of the rear wheels, which
     * otherwise follow the body overhang.
     */
    public static final double AXLE_OUT = 1.5;
    /**
     * Inward scan distance: front wheels look this far back, rear wheels this far forward.
     */
    public static final double AXLE_IN = 2.0;
    /**
     * A front hoof scans HOOF_FRONT_OUT ahead and HOOF_IN behind; a rear hoof scans HOOF_IN ahead
     * and HOOF_REAR_OUT behind.
     */
    public static final double HOOF_IN = 1.1;
    public static final double HOOF_FRONT_OUT = 1.1;
    public static final double HOOF_REAR_OUT = 1.6;
    /**
     * Largest lateral gap between neighbouring scan lanes.
     */
    static final double LANE = 0.8;
    /**
     * Height given up per unit of distance when a wheel's step top is found some way off, so a
     * step ahead lifts the wheel gradually; hooves pass zero and get the full height.
     */
    static final double WHEEL_RAMP = 0.7;

    // body boxes starting below this height count as underbody and skip obstacle checks
    static final double UNDERBODY = 0.5;

    // ground sample: surface height, whether the area is loaded, whether the surface is solid
    public record Contact(double height, boolean loaded, boolean solid) {}

    /**
     * Why a move was refused; every refusal inside resolve hands back the previous pose with the
     * reason of the first check that failed.
     */
    public enum Blocked {
        NONE,
        UNLOADED,
        NO_SUPPORT,
        TOO_STEEP,
        OBSTACLE,
        BORDER
    }

    /**
     * Outcome of a move: the pose reached, the refusal reason or NONE, and the rig frame holding
     * the steering and horse offsets.
     */
    public record Result(Pose pose, Blocked blocked, CarriageRig.Frame rig) {
        /**
         * Without a rig, the frame is CarriageRig.neutral of the pose; every result from advance
         * is built this way.
         */
        public Result(final Pose pose, final Blocked blocked) {
            this(pose, blocked, CarriageRig.neutral(pose));
        }
        public boolean allowed() {
            return blocked == Blocked.NONE;
        }
    }

    // Low body boxes that are neither horse parts nor the drawbar: not checked against obstacles.
    private static boolean underbody(final CarriageProfile profile, final int index) {
        // The index bound means a cargo box appended after the profile hull is never treated as
        // underbody and so is always checked.
        return index < profile.hull.size()
                && profile.horseOf(index) < 0
                && profile.hull.get(index) != profile.drawbar
                && profile.hull.get(index).minY() < UNDERBODY;
    }

    /**
     * wheels[i] and horses[h] hold lateral lane offsets for each wheel and horse; front and rear
     * are the capped forward and backward scan reaches used by the front and rear wheels.
     */
    private record Lanes(double[][] wheels, double[][] horses, double front, double rear) {}

    /**
     * Lanes depend only on the profile, so they are built once per profile key and reused across
     * calls and threads.
     */
    private static final Map<CarriageProfile, Lanes> LANES = new ConcurrentHashMap<>();
    /**
     * Largest vertical gap allowed between a hoof's ground and the height the body pose would give
     * that hoof.
     */
    static final double HOOF_SPREAD = 6.0;
    /**
     * Depth limit on the recursive retries in resolve that mount a contact on an obstacle.
     */
    static final int STEP_RETRIES = 4;
    /**
     * Added to the body overhang before it is capped at AXLE_OUT.
     */
    static final double OVERHANG_MARGIN = 0.3;

    // Per-profile lateral sample offsets for the wheel and hoof step scans, plus how far the low body reaches past the axles front and rear; cached.
    private static Lanes lanes(final CarriageProfile profile) {
        // Wheel lanes run from the carriage centreline out to the wider of the wheel and the low
        // body, so a step under the side of the body is seen by that side's wheels.
        return LANES.computeIfAbsent(profile, p -> {
            // Widest lateral reach of body boxes that start below STEP_UP but above the underbody
            // line, ignoring horses and the drawbar.
            double reach = 0.0;
            for (int i = 0; i < p.hull.size(); i++) {
                final Box b = p.hull.get(i);
                if (p.horseOf(i) < 0 && b != p.drawbar && b.minY() < STEP_UP && !underbody(p, i)) {
                    reach = Math.max(reach, Math.max(-b.minX(), b.maxX()));
                }
            }
            final double[][] wheels = new double[4][];
            for (int i = 0; i < 4; i++) {
                final double cx = p.layout.wheels.get(i).x();
                // Lane end on the wheel's side: the farther of reach and the wheel's own x, with
                // the wheel's sign. Example: wheel x 1.0 and reach 1.5 give offsets 0, 0.5, -0.5,
                // -1.0, so samples fall at x 1.0, 1.5, 0.5 and 0.0.
                final double to = Math.copySign(Math.max(reach, Math.abs(cx)), cx);
                wheels[i] = lanes(cx, Math.min(0.0, to), Math.max(0.0, to));
            }
            final double[][] horses = new double[p.horses()][];
            for (int h = 0; h < horses.length; h++) {
                final double cx = p.layout.horses.get(h).x();
                double lo = cx;
                double hi = cx;
                // A horse's lanes span its own low boxes, widened to include its hoof x.
                for (int i = 0; i < p.hull.size(); i++) {
                    final Box b = p.hull.get(i);
                    if (p.horseOf(i) == h && b.minY() < STEP_UP) {
                        lo = Math.min(lo, b.minX());
                        hi = Math.max(hi, b.maxX());
                    }
                }
                horses[h] = lanes(cx, lo, hi);
            }
            // front and rear measure how far low, non-horse body boxes starting below height 1.0
            // stick out past frontZ and rearZ; boxes wholly inside leave them at zero.
            double front = 0.0;
            double rear = 0.0;
            for (int i = 0; i < p.hull.size(); i++) {
                final Box b = p.hull.get(i);
                if (p.horseOf(i) < 0 && b != p.drawbar && !underbody(p, i) && !(b.minY() >= 1.0)) {
                    front = Math.max(front, b.maxZ() - p.frontZ);
                    rear = Math.max(rear, p.rearZ - b.minZ());
                }
            }
            // Example: a box reaching 0.4 past frontZ gives a forward reach of 0.7 after the
            // margin, while an overhang of 1.2 or more is cut to AXLE_OUT.
            return new Lanes(wheels, horses, Math.min(AXLE_OUT, front + OVERHANG_MARGIN), Math.min(AXLE_OUT, rear + OVERHANG_MARGIN));
        });
    }

    // Offsets relative to cx spread evenly out to hi and down to lo, at most LANE apart, with 0 first.
    private static double[] lanes(final double cx, final double lo, final double hi) {
        // The small subtraction keeps an exact multiple of LANE from adding a lane through
        // rounding, and a span of zero gives no lanes on that side; callers pass lo <= cx <= hi,
        // so both counts are non-negative.
        final int outward = (int) Math.ceil((hi - cx) / LANE - 1.0e-9);
        final int inward = (int) Math.ceil((cx - lo) / LANE - 1.0e-9);
        final double[] offsets = new double[1 + outward + inward];
        // Outward offsets take indexes 1 to outward and inward ones follow; each side is divided
        // evenly so its last offset lands exactly on its end.
        for (int i = 1; i <= outward; i++) {
            offsets[i] = (hi - cx) * i / outward;
        }
        for (int i = 1; i <= inward; i++) {
            offsets[outward + i] = -(cx - lo) * i / inward;
        }
        return offsets;
    }

    private static double higher(final double a, final double b) {
        // Larger of two candidate heights, treating NaN as absent; NaN only when both are.
        return Double.isNaN(a) ? b : Double.isNaN(b) ? a : Math.max(a, b);
    }

    // World point one wheel radius straight below the wheel hub.
    private static Vec wheelBottom(final CarriageProfile profile, final Pose axle, final int wheel) {
        // The layout point is the wheel's lowest point in the body frame, so the hub sits one
        // radius above it; subtracting the radius after the transform keeps the result straight
        // below the hub at any pitch or roll.
        return axle.world(profile.layout.wheels.get(wheel).add(new Vec(0.0, profile.layout.wheelRadius, 0.0)))
                .subtract(new Vec(0.0, profile.layout.wheelRadius, 0.0));
    }

    // True when the ground across either axle rises in small steps rather than one wall.
    private static boolean gradedTrack(final CarriageProfile profile, final Pose level, final double[] heights, final Terrain terrain) {
        // Only axle pairs 0-1 and 2-3 are walked; an axle with an unsupported start, an
        // unsupported sample or a jump above STEP_UP gives no verdict, and the next axle is tried.
        axles:
        for (int axle = 0; axle < 4; axle += 2) {
            final Vec a = level.world(profile.layout.wheels.get(axle));
            final Vec b = level.world(profile.layout.wheels.get(axle + 1));
            Contact previous = terrain.support(a.x(), a.z(), heights[axle]);
            if (previous.loaded && !previous.solid) {
                previous = terrain.support(a.x(), a.z(), heights[axle] - STEP_UP);
            }
            if (!previous.loaded || !previous.solid) continue;
            // Samples about every 0.15 across the track, each query expecting the previous height
            // so the walk follows the surface; a track of 2.0 takes 14 samples.
            final int steps = (int) Math.ceil(Math.hypot(a.x() - b.x(), a.z() - b.z()) / 0.15);
            int rises = 0;
            double largest = 0.0;
            for (int step = 1; step <= steps; step++) {
                final double t = (double) step / steps;
                final Contact next = terrain.support(a.x() + (b.x() - a.x()) * t, a.z() + (b.z() - a.z()) * t, previous.height);
                if (!next.loaded || !next.solid || !Double.isFinite(next.height)
                        || Math.abs(next.height - previous.height) > STEP_UP) {
                    continue axles;
                }
                final double rise = Math.abs(next.height - previous.height);
                if (rise > 1.0e-6) {
                    rises++;
                    largest = Math.max(largest, rise);
                }
                previous = next;
            }
            // Two or more rises, or a single rise no taller than a slab, count as graded; a single
            // taller rise reads as one wall.
            if (rises >= 2 || rises == 1 && largest <= SLAB_STEP) return true;
        }
        return false;
    }

    // True when the ground from rear to front axle climbs in at least two slab-sized steps.
    private static boolean gradedAxles(final CarriageProfile profile, final Pose level, final double base, final Terrain terrain) {
        // Walks the centreline from rearZ to frontZ on the level pose about every 0.25, starting
        // from the rear axle height.
        final Vec rear = level.world(new Vec(0.0, 0.0, profile.rearZ));
        final Vec front = level.world(new Vec(0.0, 0.0, profile.frontZ));
        Contact previous = terrain.support(rear.x(), rear.z(), base);
        if (!previous.loaded || !previous.solid || !Double.isFinite(previous.height)) return false;
        final int steps = (int) Math.ceil(profile.wheelbase / 0.25);
        int rises = 0;
        for (int step = 1; step <= steps; step++) {
            final double t = (double) step / steps;
            final Contact next = terrain.support(rear.x() + (front.x() - rear.x()) * t,
                    rear.z() + (front.z() - rear.z()) * t, previous.height);
            // Unlike gradedTrack, any unsupported sample or any rise above SLAB_STEP rejects the
            // whole walk.
            if (!next.loaded || !next.solid || !Double.isFinite(next.height)
                    || Math.abs(next.height - previous.height) > SLAB_STEP) {
                return false;
            }
            if (Math.abs(next.height - previous.height) > 1.0e-6) rises++;
            previous = next;
        }
        return rises >= 2;
    }

    /**
     * Hull boxes of the default profile.
     */
    public static final List<Box> HULL = CarriageProfile.DILIZHANS.hull;

    /**
     * Angle limits in degrees; resolve refuses poses beyond MAX_PITCH or MAX_ROLL and clamps each
     * horse to HORSE_PITCH.
     */
    public static final double MAX_PITCH = 45.0;
    public static final double MAX_ROLL = 45.0;
    public static final double HORSE_PITCH = 30.0;
    /**
     * Roll limit that resolve clamps to when all wheels are within one step of each other;
     * otherwise exceeding it needs a graded track.
     */
    private static final double SIDE_LIMIT = 32.0;

    public interface Terrain {
        /**
         * Ground height at a world x and z. Callers pass as expectedTop the height they expect
         * nearby, and read again lower when the answer is loaded but not solid.
         */
        Contact support(double x, double z, double expectedTop);

        // support near a point; by default the exact point
        default Contact nearbySupport(final double x, final double z, final double expectedTop) {
            return support(x, z, expectedTop);
        }

        // support under a wheel of the given heading and radius
        default Contact wheelSupport(
                final double x, final double z, final double expectedTop, final double yaw, final double wheelRadius) {
            return support(x, z, expectedTop);
        }

        // support under a wheel that is also pitched and rolled
        default Contact wheelSupport(
                final double x, final double z, final double expectedTop, final double yaw, final double wheelRadius, final double pitch, final double roll) {
            return wheelSupport(x, z, expectedTop, yaw, wheelRadius);
        }

        /**
         * obstacles, loaded and insideBorder receive world-space boxes that enclose a posed part.
         */
        List<Box> obstacles(Box local);
        boolean loaded(Box local);
        boolean insideBorder(Box local);

        // Extra collision boxes contributed by cargo, checked alongside the hull.
        default List<Box> cargoHulls() {
            return List.of();
        }
    }

    public static Result resolve(
            final CarriageLayout layout, final Pose previous, final double x, final double z, final double yaw, final Terrain terrain) {
        // Builds the profile from the layout on each call.
        return resolve(CarriageProfile.of(layout), previous, x, z, yaw, terrain);
    }

    public static Result resolve(
            final CarriageProfile profile, final Pose previous, final double x, final double z, final double yaw, final Terrain terrain) {
        // Resolves with zero steering before and after.
        return resolve(profile, previous, x, z, yaw, 0.0, 0.0, terrain);
    }

    private static Result resolve(
            final CarriageProfile profile, final Pose previous, final double x, final double z, final double yaw,
            final double previousSteer, final double steer, final Terrain terrain) {
        // A top-level call has no previous rig, no forced mounts and no retries so far.
        return resolve(profile, previous, null, x, z, yaw, previousSteer, steer, terrain, null, 0);
    }

    public static Result advanceSteered(
            final CarriageLayout layout, final Pose from, final CarriageRig.Frame previous, final double distance, final double steer, final Terrain terrain) {
        return advanceSteered(CarriageProfile.of(layout), from, previous, distance, steer, terrain);
    }

    public static Result advanceSteered(
            final CarriageProfile profile, final Pose from, final CarriageRig.Frame previous, final double distance, final double steer, final Terrain terrain) {
        // Non-finite input or steering past the profile limit is refused as OBSTACLE, with the
        // pose and rig left as they were.
        if (!Double.isFinite(distance) || !Double.isFinite(steer) || Math.abs(steer) > profile.maxSteer) {
            return new Result(from, Blocked.OBSTACLE, previous);
        }
        final Result result = sweepSteered(profile, from, previous, distance, steer, terrain);
        // A reverse blocked while changing the steering retries with the previous angle held.
        if (distance < 0.0 && result.blocked == Blocked.OBSTACLE && Math.abs(steer - previous.steer()) > 1.0e-8) {
            final Result retreat = sweepSteered(profile, from, previous, distance, previous.steer(), terrain);
            // Only an allowed retreat replaces the first result; otherwise the original refusal
            // stands.
            if (retreat.allowed()) return retreat;
        }
        return result;
    }

    // Sweeps a steered move in small steps, easing the steering from the previous frame's angle to the new one.
    private static Result sweepSteered(final CarriageProfile profile, final Pose from, final CarriageRig.Frame previous, final double distance, final double steer, final Terrain terrain) {
        // Heading change in radians from the bicycle relation: distance times tan(steer) over the
        // wheelbase. Steering of 20 degrees over 0.5 with wheelbase 3 turns about 0.061.
        final double heading = distance * Math.tan(Math.toRadians(steer)) / profile.wheelbase;
        final double yawDegrees = Math.toDegrees(heading);
        // Effort adds path length, heading change weighted by 6.0 and steering change weighted by
        // 4.5, with one step per 0.075. The example above gives 0.5 + 0.364 = 0.864, so 12 steps
        // with unchanged steering.
        final double travel = Math.abs(distance) + Math.toRadians(Math.abs(yawDegrees)) * 6.0 + Math.toRadians(Math.abs(steer - previous.steer())) * 4.5;
        final int steps = Math.max(1, (int) Math.ceil(travel / 0.075));
        // A move needing more than 32 steps is refused outright.
        if (steps > 32) return new Result(from, Blocked.OBSTACLE, previous);
        Result result = new Result(from, Blocked.NONE, previous);
        for (int step = 1; step <= steps; step++) {
            final double easedSteer = previous.steer() + (steer - previous.steer()) * step / steps;
            // Each step moves distance/steps along the arc of the mean of the steering reached so
            // far and the eased target; resolve then settles the carriage there from the last
            // accepted pose and rig.
            final Pose anchor = CarriageRig.advance(profile, result.pose, distance / steps, (result.rig.steer() + easedSteer) * 0.5);
            final Result sample = resolve(profile, result.pose, result.rig, anchor.origin.x(), anchor.origin.z(), anchor.yaw,
                result.rig.steer(), easedSteer, terrain, null, 0);
            // The first refused step ends the sweep at the last accepted pose and rig, with that
            // step's reason.
            if (!sample.allowed()) return new Result(result.pose, sample.blocked, result.rig);
            result = sample;
        }
        return result;
    }

    // Highest climbable step top found scanning ahead and behind a point along the heading; NaN if none. With a ramp, a run of small rises also counts, lowered by the ramp slope over the distance.
    private static double stepTop(final Terrain terrain, final Vec p, final double fx, final double fz, final double support, final double reach, final double outward, final double gain) {
        // When the ground under the point is solid, rises are measured from the lower of it and
        // the given support.
        final Contact under = terrain.support(p.x(), p.z(), support);
        final boolean deck = under.loaded && under.solid && Double.isFinite(under.height);
        double reference = deck ? Math.min(support, under.height) : support;
        // The point already standing on a rise taller than a slab but within STEP_UP counts as a
        // candidate.
        double top = deck && under.height - support > SLAB_STEP && under.height - support <= STEP_UP ? under.height : Double.NaN;
        // Side 0 scans forward up to reach and side 1 backward up to outward, in strides of 0.5
        // with the last sample exactly at the end; a scan stops at its first unsupported sample.
        for (int side = 0; side < 2; side++) {
            final double end = side == 0 ? reach : outward;
            final double direction = side == 0 ? 1.0 : -1.0;
            double scan = reference;
            int rises = 0;
            boolean walkable = true;
            for (int step = 1; ; step++) {
                final double travel = Math.min(step * 0.5, end);
                final double along = direction * travel;
                // With a ramp gain the query follows the last height found, so a climbing run is
                // tracked; without one every query expects the starting height.
                final Contact ahead = terrain.support(p.x() + fx * along, p.z() + fz * along, gain > 0.0 ? scan : support);
                if (ahead.loaded && ahead.solid && Double.isFinite(ahead.height)) {
                    final double rise = ahead.height - scan;
                    if (rise > SLAB_STEP) walkable = false;
                    else if (rise > 1.0e-6) rises++;
                    // A candidate is a single tall rise still within STEP_UP of the start or, when
                    // ramping, a run of at least two small rises with no tall one before it.
                    if (rise > SLAB_STEP && ahead.height - support <= STEP_UP || gain > 0.0 && walkable && rises >= 2) {
                        // The candidate is lowered by the gain for each unit past the first 0.25.
                        // Example with gain 0.7: a rise of 0.9 found 1.0 away yields 0.9 - 0.75 *
                        // 0.7 = 0.375 above the start.
                        final double lift = ahead.height - Math.max(0.0, travel - 0.25) * gain;
                        // Kept only if it still lifts above the start, stays within STEP_UP and
                        // beats the best so far.
                        if (lift > support && lift - support <= STEP_UP && !(lift <= top)) {
                            top = lift;
                        }
                    }
                    scan = ahead.height;
                } else {
                    break;
                }
                if (travel >= end) break;
            }
        }
        return top;
    }

    private static double supportedTop(final Terrain terrain, final Box block, final double x, final double z) {
        final Contact contact = terrain.support(x, z, block.maxY());
        // NaN unless the ground at x and z is solid and reaches the block's top, so a lower
        // surface beside the block is not read as its top.
        return contact.loaded && contact.solid && Double.isFinite(contact.height) && contact.height >= block.maxY() - 1.0e-6 ? contact.height : Double.NaN;
    }

    // The base itself, or the top when it is a climbable step above it.
    private static double mount(final double base, final double top) {
        // Example: base 64.0 and top 65.0 give 65.0; top 65.5 gives 64.0 because that rise exceeds
        // STEP_UP.
        return Double.isFinite(top) && top > base && top - base <= STEP_UP ? top : base;
    }

    // Lowest supported top over the block's centre and quarter points; NaN if none reaches the block's top.
    private static double stepSurface(final Terrain terrain, final Box box) {
        // Tries the centre first and returns at once when it exactly meets the block's top.
        double top = supportedTop(terrain, box, (box.minX() + box.maxX()) * 0.5, (box.minZ() + box.maxZ()) * 0.5);
        if (Math.abs(top - box.maxY()) < 1.0e-6) return top;
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            final double dx = (quadrant & 1) == 0 ? 0.25 : 0.75;
            final double dz = (quadrant & 2) == 0 ? 0.25 : 0.75;
            final double x = box.minX() + (box.maxX() - box.minX()) * dx;
            final double z = box.minZ() + (box.maxZ() - box.minZ()) * dz;
            final double corner = supportedTop(terrain, box, x, z);
            // Every finite sample is at or above the block's top, so keeping the lowest keeps the
            // one closest to it; the loop ends early on an exact hit.
            if (Double.isFinite(corner) && (Double.isNaN(top) || corner < top)) {
                top = corner;
            }
            if (Math.abs(top - box.maxY()) < 1.0e-6) return top;
        }
        return top;
    }

    // The contact nearest a blocking box: wheels 0-3, or 4 + horse * 2 + (0 front hoof, 1 rear hoof).
    private static int stepContact(final CarriageProfile profile, final int horse, final Pose pose, final Box box) {
        // The centre of the box's top face is taken into the component's local frame to judge
        // front or rear and side.
        final Vec centre = pose.local(new Vec((box.minX() + box.maxX()) * 0.5, box.maxY(), (box.minZ() + box.maxZ()) * 0.5));
        if (horse >= 0) {
            // A box counts for the front hoof when it lies forward of the midpoint between that
            // horse's front hoof z and horseRearZ.
            return 4 + horse * 2 + (centre.z() >= (profile.layout.horses.get(horse).z() + profile.horseRearZ) * 0.5 ? 0 : 1);
        }
        final boolean sameSide = (centre.x() < 0.0) == (profile.layout.wheels.get(0).x() < 0.0);
        // Wheels 0 and 1 are the front pair and 2 and 3 the rear; the even index is the one on
        // wheel 0's side.
        return (centre.z() >= (profile.frontZ + profile.rearZ) * 0.5 ? 0 : 2) + (sameSide ? 0 : 1);
    }

    // mounts holds forced step tops per contact (NaN where none); step counts the retries so far.
    private static Result resolve(
            final CarriageProfile profile, final Pose previous, final CarriageRig.Frame previousRig, final double x, final double z, final double yaw,
            final double previousSteer, final double steer, final Terrain terrain, final double[] mounts, final int step) {
        final CarriageLayout layout = profile.layout;
        final double[] wheelBottoms = new double[4];
        final double[] hoofBottoms = new double[2 * layout.horses.size()];
        // Starts from the new x, z and yaw, with the previous height, pitch and roll as the first
        // guess for the wheel passes.
        Pose pose = new Pose(new Vec(x, previous.origin.y(), z), yaw, previous.pitch, previous.roll);
        // A level pose at the same place gives the lane sample points and the forward direction,
        // so step scans do not depend on the current tilt.
        final Pose levelBase = new Pose(new Vec(x, previous.origin.y(), z), yaw, 0.0, 0.0);
        final Vec ahead = levelBase.world(new Vec(0.0, 0.0, 1.0));
        final double forwardX = ahead.x() - x;
        final double forwardZ = ahead.z() - z;
        final Lanes field = lanes(profile);
        // contactTops caches each wheel's best step top and laneRests the base that scan used; NaN
        // never compares equal, so the first pass always scans.
        final double[] contactTops = new double[4];
        final double[] laneRests = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        // Each pass settles the wheels under the pose of the previous pass until it stops moving.
        for (int pass = 0; pass < 6; pass++) {
            final Pose settledBase = pose;
            final double[] heights = new double[4];
            for (int i = 0; i < 4; i++) {
                // Front wheels use the frame CarriageRig.front gives for the steering; rear wheels
                // use the body pose.
                final Pose wheelPose = i < 2 ? CarriageRig.front(profile, pose, steer) : pose;
                final Vec bottom = wheelBottom(profile, wheelPose, i);
                Contact support = terrain.wheelSupport(bottom.x(), bottom.z(), bottom.y(), wheelPose.yaw, layout.wheelRadius, wheelPose.pitch, wheelPose.roll);
                // A loaded sample that is not solid is read again one STEP_UP lower, letting a
                // wheel drop onto ground below.
                if (support.loaded && !support.solid) {
                    support = terrain.wheelSupport(bottom.x(), bottom.z(), bottom.y() - STEP_UP,
                            wheelPose.yaw, layout.wheelRadius, wheelPose.pitch, wheelPose.roll);
                }
                if (!support.loaded) return new Result(previous, Blocked.UNLOADED);
                if (!support.solid || !Double.isFinite(support.height)) return new Result(previous, Blocked.NO_SUPPORT);
                final Vec rotatedAxle = wheelPose.rotate(new Vec(1.0, 0.0, 0.0));
                // A tilted wheel meets the ground slightly off its lowest point; rotatedAxle.y is
                // the sine of the axle's tilt, so the inset is r(1 - cos). Radius 0.5 at 30
                // degrees gives 0.5 * (1 - 0.866) = 0.067.
                final double inset = layout.wheelRadius * (1.0 - Math.sqrt(Math.max(0.0, 1.0 - rotatedAxle.y() * rotatedAxle.y())));
                final double contactTop = support.height + inset;
                // the step scan is only redone when the wheel's base changed
                if (contactTop != laneRests[i]) {
                final Pose lanePose = i < 2 ? CarriageRig.front(profile, levelBase, steer) : levelBase;
                final Vec wheelCentre = layout.wheels.get(i);
                double best = Double.NaN;
                for (final double side : field.wheels[i]) {
                    final Vec point = lanePose.world(new Vec(wheelCentre.x() + side, wheelCentre.y(), wheelCentre.z()));
                    // Front wheels scan ahead by the front reach and back by AXLE_IN, rear wheels
                    // ahead by AXLE_IN and back by the rear reach; the highest top over all lanes
                    // wins.
                    final double top = stepTop(terrain, point, forwardX, forwardZ, contactTop, i < 2 ? field.front : AXLE_IN, i < 2 ? AXLE_IN : field.rear, WHEEL_RAMP);
                    if (Double.isFinite(top) && !(top <= best)) best = top;
                }
                contactTops[i] = best;
                laneRests[i] = contactTop;
                }
                // The wheel rests on its ground, or on a scanned or forced step top when that is
                // within STEP_UP above; the inset comes back off so heights refer to the wheel's
                // lowest point.
                heights[i] = mount(contactTop, higher(contactTops[i], mounts == null ? Double.NaN : mounts[i])) - inset;
                // The ground plus inset is kept as this wheel's base for when an obstacle later
                // asks to mount it.
                wheelBottoms[i] = contactTop;
            }
            final double front = (heights[0] + heights[1]) * 0.5;
            final double rear = (heights[2] + heights[3]) * 0.5;
            final double left = (heights[0] + heights[2]) * 0.5;
            final double right = (heights[1] + heights[3]) * 0.5;
            final double wheelbase = layout.wheels.get(0).z() - layout.wheels.get(2).z();
            final double track = layout.wheels.get(1).x() - layout.wheels.get(0).x();
            // Pitch is negative when the front is higher: front 1.0 above rear with wheelbase 3.0
            // gives -atan2(1, 3), about -18.4 degrees.
            double pitch = -Math.toDegrees(Math.atan2(front - rear, wheelbase));
            double roll = Math.toDegrees(Math.atan2(right - left, track));
            final double lowWheel = Math.min(Math.min(heights[0], heights[1]), Math.min(heights[2], heights[3]));
            final double highWheel = Math.max(Math.max(heights[0], heights[1]), Math.max(heights[2], heights[3]));
            // The tiny excess over STEP_UP absorbs rounding when two wheels differ by exactly one
            // step.
            final boolean boundedFeet = highWheel - lowWheel <= 1.1300001;
            // with all wheels within one step of each other, roll is held to the side limit
            if (boundedFeet) {
                roll = CarriageLayout.clamp(roll, -SIDE_LIMIT, SIDE_LIMIT);
            }
            // After the clamp this fires only when the wheels span more than a step, and then only
            // a graded track lets the pose on to the MAX_ROLL test.
            if (Math.abs(roll) > SIDE_LIMIT && !gradedTrack(profile, levelBase, heights, terrain)) return new Result(previous, Blocked.TOO_STEEP);
            // A pitch up to 2 degrees over the limit is cut to the limit when the ground between
            // the axles rises in slab-sized steps.
            if (Math.abs(pitch) > MAX_PITCH && Math.abs(pitch) <= MAX_PITCH + 2.0 && gradedAxles(profile, levelBase, rear, terrain)) {
                pitch = CarriageLayout.clamp(pitch, -MAX_PITCH, MAX_PITCH);
            }
            if (Math.abs(pitch) > MAX_PITCH || Math.abs(roll) > MAX_ROLL) return new Result(previous, Blocked.TOO_STEEP);
            final Pose trialPose = new Pose(new Vec(x, 0.0, z), yaw, pitch, roll);
            // Height is chosen so every wheel bottom is at or above its ground, with the most
            // demanding wheel touching exactly.
            double y = -Double.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                final Pose contactFrame = i < 2 ? CarriageRig.front(profile, trialPose, steer) : trialPose;
                y = Math.max(y, heights[i] - wheelBottom(profile, contactFrame, i).y());
            }
            pose = new Pose(new Vec(x, y, z), yaw, pitch, roll);
            // tilt is the twist between axles, the front cross slope minus the rear one; heights
            // 0, 0, 0, 0.4 give 0.4, so an allowance of at least 0.25, here beaten by 0.35.
            final double tilt = Math.abs(heights[0] - heights[1] - (heights[2] - heights[3]));
            // how far a wheel may hang above its ground before the pose counts as unsupported
            final double allowance = Math.max(highWheel - lowWheel > SLAB_STEP ? 1.05 : 0.35, tilt * 0.5 + 0.05);
            for (int i = 0; i < 4; i++) {
                final Pose contactFrame = i < 2 ? CarriageRig.front(profile, pose, steer) : pose;
                if (wheelBottom(profile, contactFrame, i).y() - heights[i] > allowance) {
                    return new Result(previous, Blocked.NO_SUPPORT);
                }
            }
            // Stops once height and angles change by less than these thresholds between passes;
            // otherwise the sixth pass's pose is used as it stands.
            if (pass > 0 && Math.abs(pose.origin.y() - settledBase.origin.y()) < 1.0e-4
                    && Math.abs(pose.pitch - settledBase.pitch) < 0.01
                    && Math.abs(pose.roll - settledBase.roll) < 0.01) break;
        }

        final Pose[] horsePoses = new Pose[layout.horses.size()];
        // Each hoof is read where the previous heading pose put it and then where the new one
        // does, so it is sampled relative to its own old ground.
        final Pose headingPose = CarriageRig.horseHeading(profile, pose, steer);
        final Pose previousHeadingPose = CarriageRig.horseHeading(profile, previous, previousSteer);
        for (int horse = 0; horse < horsePoses.length; horse++) {
            final Vec front = layout.horses.get(horse);
            // The rear hoof shares the front hoof's x and lies at horseRearZ with zero height.
            final Vec rearHoof = new Vec(front.x(), 0.0, profile.horseRearZ);
            final double[] bottoms = new double[2];
            int serial = 0;
            for (final Vec foot : List.of(front, rearHoof)) {
                final Vec start = previousHeadingPose.world(foot);
                final Vec target = headingPose.world(foot);
                final double startY = previous.world(foot).y();
                final double targetY = pose.world(foot).y();
                Contact startAt = terrain.nearbySupport(start.x(), start.z(), startY);
                // a foot that stood higher than the body implies re-reads its ground at its own height
                if (previousRig != null && startAt.loaded && !startAt.solid) {
                    startAt = terrain.nearbySupport(start.x(), start.z(),
                        previousRig.horse(profile, previous, horse).world(foot).y());
                }
                if (!startAt.loaded) return new Result(previous, Blocked.UNLOADED);
                if (!startAt.solid || !Double.isFinite(startAt.height)) return new Result(previous, Blocked.NO_SUPPORT);
                // The target query expects the start height, so a hoof keeps to the surface it
                // stood on.
                final Contact footAt = terrain.support(target.x(), target.z(), startAt.height);
                if (!footAt.loaded) return new Result(previous, Blocked.UNLOADED);
                if (!footAt.solid || !Double.isFinite(footAt.height)) return new Result(previous, Blocked.NO_SUPPORT);
                // a hoof may move at most one step, and may not stray too far from the body
                if (Math.abs(footAt.height - startAt.height) > STEP_UP || Math.abs(footAt.height - targetY) > HOOF_SPREAD) {
                    return new Result(previous, Blocked.NO_SUPPORT);
                }
                double footTop = Double.NaN;
                final Vec forward = headingPose.world(new Vec(0.0, 0.0, 1.0));
                // Hoof scans use zero ramp gain, so a found step is taken at its full height.
                for (final double side : field.horses[horse]) {
                    final Vec sample = headingPose.world(new Vec(foot.x() + side, foot.y(), foot.z()));
                    final double climb = stepTop(terrain, sample, forward.x() - headingPose.origin.x(),
                        forward.z() - headingPose.origin.z(), footAt.height, serial == 0 ? HOOF_FRONT_OUT : HOOF_IN, serial == 0 ? HOOF_IN : HOOF_REAR_OUT, 0.0);
                    if (Double.isFinite(climb) && !(climb <= footTop)) footTop = climb;
                }
                // The index matches stepContact: 4 + horse * 2, then 0 for the front hoof and 1
                // for the rear.
                final int stepContact = 4 + horse * 2 + serial;
                hoofBottoms[stepContact - 4] = footAt.height;
                bottoms[serial++] = mount(footAt.height, higher(footTop, mounts == null ? Double.NaN : mounts[stepContact]));
            }
            // Horse pitch comes from the two hoof heights over their spacing; a front hoof 1.0
            // higher over a spacing of 2.0 gives about -26.6 degrees, inside the clamp.
            final double angle = CarriageLayout.clamp(-Math.toDegrees(Math.atan2(bottoms[0] - bottoms[1],
                front.z() - rearHoof.z())), -HORSE_PITCH, HORSE_PITCH);
            // the horse sits high enough for both hooves to clear their ground
            final Pose oriented = CarriageRig.horseTilt(profile, headingPose, horse, angle);
            final double horseY = Math.max(bottoms[0] - oriented.rotate(front).y(), bottoms[1] - oriented.rotate(rearHoof).y());
            // The horse keeps the heading pose's yaw, takes the clamped pitch and never rolls.
            horsePoses[horse] = new Pose(new Vec(oriented.origin.x(), horseY, oriented.origin.z()), headingPose.yaw, angle, 0.0);
        }
        final List<Box> hulls = new ArrayList<>(profile.hull);
        // Cargo boxes are appended after the profile hull, so their indexes start at hull.size().
        hulls.addAll(terrain.cargoHulls());
        // The first horse fills the left slots of the rig frame and the last horse the right
        // slots, as offsets from body height; with one horse both hold the same horse.
        final Pose tugPose = horsePoses[horsePoses.length - 1];
        final CarriageRig.Frame rig = new CarriageRig.Frame(steer, 0.0, pose.pitch, pose.roll, horsePoses[0].origin.y() - pose.origin.y(), horsePoses[0].pitch, tugPose.origin.y() - pose.origin.y(), tugPose.pitch);
        for (int i = 0; i < hulls.size(); i++) {
            final Box component = hulls.get(i);
            // The drawbar gets its own check further down.
            if (component == profile.drawbar || underbody(profile, i)) continue;
            final int horse = profile.horseOf(i);
            final Pose componentPose = horse < 0 ? pose : horsePoses[horse];
            final Box world = componentPose.enclosing(component);
            // Border, then loaded area, then obstacles, so an outside or unloaded box is reported
            // before any collision.
            if (!terrain.insideBorder(world)) return new Result(previous, Blocked.BORDER);
            if (!terrain.loaded(world)) return new Result(previous, Blocked.UNLOADED);
            for (final Box obstacle : terrain.obstacles(world)) {
                if (componentPose.overlaps(component, obstacle)) {
                    // A blocking box within one step of its nearest contact is retried with that contact mounted on it;
                    // if that wheel is already mounted there, the other wheel of the axle is tried.
                    int contact = step < STEP_RETRIES ? stepContact(profile, horse, componentPose, obstacle) : -1;
                    // climb is NaN when the obstacle has no supported top; then no comparison
                    // below holds and the move is refused.
                    final double climb = stepSurface(terrain, obstacle);
                    if (contact >= 0 && contact < 4
                            && mounts != null && mounts[contact] >= climb - 1.0e-9) {
                            // XOR swaps within an axle: 0 with 1 and 2 with 3.
                            contact ^= 1;
                    }
                    final double lift = contact < 0 ? Double.NaN : contact < 4 ? wheelBottoms[contact] : hoofBottoms[contact - 4];
                    // Only a rise of at most STEP_UP above the contact's base, not already mounted
                    // there, triggers a retry; with STEP_RETRIES at 4, at most four retries run
                    // before an overlap is final.
                    if (climb - lift > 1.0e-6 && climb - lift <= STEP_UP
                            && (mounts == null || !(mounts[contact] >= climb - 1.0e-9))) {
                        // The array is copied so each retry adds to earlier mounts without
                        // changing the caller's; it holds four wheels plus two per horse.
                        final double[] retry = mounts == null ? new double[4 + hoofBottoms.length] : mounts.clone();
                        if (mounts == null) Arrays.fill(retry, Double.NaN);
                        retry[contact] = climb;
                        return resolve(profile, previous, previousRig, x, z, yaw, previousSteer, steer, terrain, retry, step + 1);
                    }
                    return new Result(previous, Blocked.OBSTACLE);
                }
            }
        }
        // A drawbar caught on a block with a supported top may lift the body slightly to clear it.
        if (profile.drawbar != null) {
            // The drawbar is posed from the settled body and the new rig frame.
            final CarriageRig.Solid tongue = CarriageRig.drawbar(profile, pose, rig);
            final Box world = tongue.pose().enclosing(tongue.box());
            if (!terrain.insideBorder(world)) return new Result(previous, Blocked.BORDER);
            if (!terrain.loaded(world)) return new Result(previous, Blocked.UNLOADED);
            for (final Box obstacle : terrain.obstacles(world)) {
                if (tongue.pose().overlaps(tongue.box(), obstacle)) {
                    // Only an obstacle with a supported top can be cleared by lifting; any other
                    // overlap refuses.
                    if (!Double.isFinite(stepSurface(terrain, obstacle))) {
                        return new Result(previous, Blocked.OBSTACLE);
                    }
                    // Tries body lifts from 0.025 to 0.125 in five tries; the small tolerance
                    // keeps the last try despite floating sums.
                    for (double extraLift = 0.025; extraLift <= 0.125001; extraLift += 0.025) {
                        // Horse offsets drop by the lift so the horses stay at their world height;
                        // tries end once an offset would exceed 6.0 in size.
                        if (Math.abs(rig.leftY() - extraLift) > 6.0 || Math.abs(rig.rightY() - extraLift) > 6.0) break;
                        final Pose raised = new Pose(pose.origin.add(new Vec(0.0, extraLift, 0.0)),
                            pose.yaw, pose.pitch, pose.roll);
                        // The raised body must itself be clear before the raised drawbar is
                        // tested.
                        if (!bodyClear(profile, raised, terrain)) continue;
                        final CarriageRig.Frame endpoint = new CarriageRig.Frame(steer, 0.0,
                            raised.pitch, raised.roll, rig.leftY() - extraLift, rig.leftPitch(), rig.rightY() - extraLift, rig.rightPitch());
                        final CarriageRig.Solid liftedTongue = CarriageRig.drawbar(profile, raised, endpoint);
                        final Box liftedWorld = liftedTongue.pose().enclosing(liftedTongue.box());
                        if (!terrain.loaded(liftedWorld) || !terrain.insideBorder(liftedWorld)) continue;
                        boolean clear = true;
                        for (final Box hit : terrain.obstacles(liftedWorld)) {
                            if (liftedTongue.pose().overlaps(liftedTongue.box(), hit)) {
                                clear = false;
                                break;
                            }
                        }
                        if (!clear) continue;
                        // The first lift that clears both body and drawbar wins, with the adjusted
                        // frame; if none does, the move is refused.
                        return new Result(raised, Blocked.NONE, endpoint);
                    }
                    return new Result(previous, Blocked.OBSTACLE);
                }
            }
        }
        return new Result(pose, Blocked.NONE, rig);
    }

    public static boolean bodyClear(final Pose body, final Terrain terrain) {
        // Checks against the default profile.
        return bodyClear(CarriageProfile.DILIZHANS, body, terrain);
    }

    public static boolean bodyClear(final CarriageProfile profile, final Pose body, final Terrain terrain) {
        // Boxes are tested at full size.
        return bodyClear(profile, body, terrain, 0.0);
    }

    /**
     * True when every body and cargo box, posed by body, is loaded, inside the border and free of
     * obstacles; horse boxes, the drawbar and underbody boxes are left out.
     */
    public static boolean bodyClear(final CarriageProfile profile, final Pose body, final Terrain terrain, final double inset) {
        final List<Box> hulls = new ArrayList<>(profile.hull);
        hulls.addAll(terrain.cargoHulls());
        for (int i = 0; i < hulls.size(); i++) {
            Box hull = hulls.get(i);
            if (profile.horseOf(i) >= 0 || hull == profile.drawbar || underbody(profile, i)) continue;
            if (inset > 0.0) {
                // shrink each side by the inset, never past the box's middle
                final double dx = Math.min(inset, (hull.maxX() - hull.minX()) * 0.5 - 0.001);
                final double dy = Math.min(inset, (hull.maxY() - hull.minY()) * 0.5 - 0.001);
                final double dz = Math.min(inset, (hull.maxZ() - hull.minZ()) * 0.5 - 0.001);
                // Example: a box 0.1 wide with inset 0.2 shrinks by 0.049 a side; the max with
                // zero keeps boxes thinner than 0.002 from growing.
                hull = new Box(hull.minX() + Math.max(0.0, dx), hull.minY() + Math.max(0.0, dy),
                    hull.minZ() + Math.max(0.0, dz), hull.maxX() - Math.max(0.0, dx),
                    hull.maxY() - Math.max(0.0, dy), hull.maxZ() - Math.max(0.0, dz));
            }
            final Box query = body.enclosing(hull);
            if (!terrain.loaded(query) || !terrain.insideBorder(query)) return false;
            for (final Box obstacle : terrain.obstacles(query)) {
                if (body.overlaps(hull, obstacle)) return false;
            }
        }
        return true;
    }

    public static Result advance(
            final CarriageLayout layout, final Pose from, final double distance, final double yawDelta, final Terrain terrain) {
        return advance(CarriageProfile.of(layout), from, distance, yawDelta, terrain);
    }

    public static Result advance(
            final CarriageProfile profile, final Pose from, final double distance, final double yawDelta, final Terrain terrain) {
        // One step per 0.1 of path, with heading change weighted by 5.6; a move of 1.0 turning 10
        // degrees needs ceil((1.0 + 0.977) / 0.1) = 20 steps.
        final int steps = Math.max(1, (int) Math.ceil((Math.abs(distance) + Math.toRadians(Math.abs(yawDelta)) * 5.6) / 0.1));
        // More than 32 steps, or non-finite input, is refused as OBSTACLE without moving.
        if (steps > 32 || !Double.isFinite(distance) || !Double.isFinite(yawDelta)) return new Result(from, Blocked.OBSTACLE);
        Pose pose = from;
        for (int step = 0; step < steps; step++) {
            // Advance heading through the interval and travel along its midpoint.
            final double nextYaw = pose.yaw + yawDelta / steps;
            final double travelYaw = Math.toRadians((pose.yaw + nextYaw) * 0.5);
            // Yaw 0 moves along +z and yaw 90 along -x.
            final double nextX = pose.origin.x() - Math.sin(travelYaw) * distance / steps;
            final double nextZ = pose.origin.z() + Math.cos(travelYaw) * distance / steps;
            // Each step is resolved with no steering from the last accepted pose; the first
            // refusal returns that pose with its reason.
            final Result next = resolve(profile, pose, nextX, nextZ, nextYaw, terrain);
            if (!next.allowed()) return new Result(pose, next.blocked);
            pose = next.pose;
        }
        return new Result(pose, Blocked.NONE);
    }
}

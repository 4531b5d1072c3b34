/*
 * Rebuilds one carriage's pose on the client from server updates. Incoming data sets state, the
 * previous values and received; recordPose adds timestamped rig and distance entries to a history
 * of at most ten, and acceptRig swaps in each new rig. Once renderTime is set and the history
 * holds entries, sampleRig and distance read the history at a time up to 50 ms behind renderTime.
 * Otherwise they blend from the previous to the current value over the 100 ms after receipt. The
 * GeckoLib locomotion controller is registered here, and gait() picks a gait from speed with
 * hysteresis.
 */
package com.daldelin.airships.client.carriage;

import com.daldelin.airships.carriage.CarriageProfile;
import com.daldelin.airships.carriage.CarriageState;
import com.daldelin.airships.carriage.CarriageWire;

import software.bernie.geckolib.animation.AnimatableManager;

/**
 * The client’s reconstruction of one carriage: the interpolated pose, buffered
 * between server updates so it moves smoothly.
 */
public final class CarriageVisual implements software.bernie.geckolib.animatable.GeoAnimatable {
    /**
     * Latest server state: model selects the profile, and distance, left and right are the targets
     * the blends move toward.
     */
    public CarriageState state = new CarriageState();

    /** The profile of this carriage's model. */
    public CarriageProfile profile() { return CarriageProfile.of(this.state.model); }

    public java.util.List<CarriageWire.Seat> seats = java.util.List.of();
    public int controlFlags;
    int collisionRevision = -1;
    java.util.List<net.minecraft.class_238> collisionBoxes;

    /**
     * Only the magnitude matters; walking() and gait() both take its absolute value.
     */
    public double speed;
    /**
     * Starting points of the 100 ms blends toward state; they must be reset together with
     * received, or the blend restarts from a stale value.
     */
    public double previousLeft;
    public double previousRight;
    public double previousDistance;
    /**
     * Clamped to [0, 1] by sampleTime: 1 samples at renderTime, 0 samples 50 ms earlier.
     */
    public float partial;
    public long received = System.nanoTime();
    public long updatedBeat;
    public long updatedMillis = System.currentTimeMillis();

    public com.daldelin.airships.carriage.CarriageRig.Frame rig;
    public com.daldelin.airships.carriage.CarriageRig.Frame previousRig;
    public com.daldelin.airships.carriage.CarriageGeometry.Pose renderBody;
    public com.daldelin.airships.carriage.CarriageRig.Frame renderedRig;
    /**
     * Start time of the rig fallback blend in sampleRig.
     */
    public long rigReceived;

    private record Travel(long time, com.daldelin.airships.carriage.CarriageRig.Frame rig,
            double distance) {}
    /**
     * Times strictly increase from first to last, because recordPose drops any time that is not
     * later than the newest.
     */
    private final java.util.ArrayDeque<Travel> travel = new java.util.ArrayDeque<>();
    /**
     * Zero means no render clock, which sends sampleRig and distance to the receipt-based blend.
     */
    public long renderTime;
    public double renderedLeft;
    public double renderedRight;

    /**
     * Appends the current rig and distance at this time to the history, keeping only
     * the newest ten entries. Times not later than the newest entry are ignored.
     */
    public void recordPose(long time) {
        // With a newest entry at time 100, a call with time 100 or 90 adds nothing.
        if (!this.travel.isEmpty() && time <= this.travel.getLast().time) return;
        // The rig may still be null here; rigAt then falls back to a neighbour or the current rig.
        this.travel.addLast(new Travel(time, this.rig, this.state.distance));
        while (this.travel.size() > 10) this.travel.removeFirst();
    }

    public void acceptRig(com.daldelin.airships.carriage.CarriageRig.Frame next) {
        // Starting from the pose being shown, not the old rig, keeps the new blend from jumping;
        // the first rig blends from itself.
        this.previousRig = this.rig == null ? next : sampleRig();
        this.rig = next;
        this.rigReceived = System.nanoTime();
        // The newest rig replaces the one in the latest history entry; its time and
        // distance stay unchanged.
        if (!this.travel.isEmpty()) {
            // Records are immutable, so the last entry is replaced with a copy.
            Travel last = this.travel.removeLast();
            this.travel.addLast(new Travel(last.time, next, last.distance));
        }
    }

    public com.daldelin.airships.carriage.CarriageRig.Frame sampleRig() {
        if (this.rig == null) return null;
        if (this.renderTime != 0L && !this.travel.isEmpty()) {
            return rigAt(sampleTime());
        }
        // Example: 50 ms after receipt gives t = 0.5; from 100 ms on, t stays at 1.
        double t = Math.min(1.0, (System.nanoTime() - this.rigReceived) / 100_000_000.0);
        com.daldelin.airships.carriage.CarriageRig.Frame a = this.previousRig, b = this.rig;
        return new com.daldelin.airships.carriage.CarriageRig.Frame(
                lerp(a.steer(), b.steer(), t), lerp(a.groundY(), b.groundY(), t),
                lerp(a.pitch(), b.pitch(), t), lerp(a.roll(), b.roll(), t),
                lerp(a.leftY(), b.leftY(), t), lerp(a.leftPitch(), b.leftPitch(), t),
                lerp(a.rightY(), b.rightY(), t), lerp(a.rightPitch(), b.rightPitch(), t));
    }

    private long sampleTime() {
        // Example: partial 0.25 gives renderTime minus 37.5 ms.
        return this.renderTime
                - (long) ((1F - Math.max(0F, Math.min(1F, this.partial))) * 50_000_000F);
    }

    private com.daldelin.airships.carriage.CarriageRig.Frame rigAt(long time) {
        // Interpolates between the two history entries around the time; an entry
        // without a rig falls back to its neighbour or to the current rig.
        Travel a = this.travel.getFirst();
        // Times before the oldest entry hold that entry's pose rather than extrapolating.
        if (time <= a.time) return a.rig == null ? this.rig : a.rig;
        for (Travel b : this.travel) {
            // Skips the first entry, which is a itself, so b is always later than a.
            if (b.time <= a.time) continue;
            if (time <= b.time) {
                if (a.rig == null) return b.rig == null ? this.rig : b.rig;
                if (b.rig == null) return a.rig;
                // Example: a at 0, b at 40 ms and a time of 10 ms give t = 0.25.
                double t = (double) (time - a.time) / (b.time - a.time);
                com.daldelin.airships.carriage.CarriageRig.Frame x = a.rig, y = b.rig;
                return new com.daldelin.airships.carriage.CarriageRig.Frame(
                        lerp(x.steer(), y.steer(), t), lerp(x.groundY(), y.groundY(), t),
                        lerp(x.pitch(), y.pitch(), t), lerp(x.roll(), y.roll(), t),
                        lerp(x.leftY(), y.leftY(), t), lerp(x.leftPitch(), y.leftPitch(), t),
                        lerp(x.rightY(), y.rightY(), t), lerp(x.rightPitch(), y.rightPitch(), t));
            }
            a = b;
        }
        // Times after the newest entry hold the newest pose.
        return a.rig == null ? this.rig : a.rig;
    }

    private double distanceAt(long time) {
        Travel a = this.travel.getFirst();
        if (time <= a.time) return a.distance;
        for (Travel b : this.travel) {
            if (b.time <= a.time) continue;
            if (time <= b.time) {
                // Same search as rigAt, but a distance is never missing, so no fallback is needed.
                return lerp(a.distance, b.distance, (double) (time - a.time) / (b.time - a.time));
            }
            a = b;
        }
        return a.distance;
    }

    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    public void sampleDoors() {
        double t = blend();
        this.renderedLeft = com.daldelin.airships.carriage.CarriageState.eased(
                this.previousLeft + (this.state.left - this.previousLeft) * t);
        this.renderedRight = com.daldelin.airships.carriage.CarriageState.eased(
                this.previousRight + (this.state.right - this.previousRight) * t);
    }

    private final software.bernie.geckolib.animatable.instance.AnimatableInstanceCache cache =
            new software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache(
                    this);
    private boolean walking;

    boolean walking() {
        double magnitude = Math.abs(this.speed);
        // Walking starts above 0.004 but stops only at 0.001 or below, so a speed of 0.003 keeps
        // whichever state is current.
        this.walking = this.walking ? magnitude > 0.001 : magnitude > 0.004;
        return this.walking;
    }

    private int gait = -1;

    /**
     * Picks the highest gait whose entry threshold `speed` crosses, with 8% hysteresis
     * on the way down so a speed hovering at a boundary can't flutter between two
     * cycles. -1 means standing.
     */
    int gait() {
        if (!walking()) {
            this.gait = -1;
            return -1;
        }
        double magnitude = Math.abs(this.speed);
        java.util.List<com.daldelin.airships.carriage.CarriageProfile.Gait> gaits = profile().render.gaits();
        // Stays 0 while walking if no threshold is met; otherwise it ends as one plus the last
        // index in list order whose threshold is met.
        int next = 0;
        for (int i = 0; i < gaits.size(); i++) {
            // Example: with the stored gait at 2, gaits 0 and 1 use 92% of their thresholds, so a
            // threshold of 0.1 for gait 1 is still met at 0.092.
            if (magnitude >= gaits.get(i).from() * (this.gait > i ? 0.92 : 1.0)) next = i + 1;
        }
        // Stored so the next call applies hysteresis relative to this result.
        return this.gait = next;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new CarriageLocomotionController(this));
    }

    /** 0 right after a packet, 1 a tenth of a second later. */
    private double blend() { return Math.min(1.0, (System.nanoTime() - this.received) / 100_000_000.0); }

    /**
     * Same blend and easing as sampleDoors, computed on demand without storing the result.
     */
    public double left() { return com.daldelin.airships.carriage.CarriageState.eased(this.previousLeft + (this.state.left - this.previousLeft) * blend()); }
    public double right() { return com.daldelin.airships.carriage.CarriageState.eased(this.previousRight + (this.state.right - this.previousRight) * blend()); }
    public double distance() {
        // History sampling applies only after the render clock has started and an entry exists;
        // otherwise distance blends from the previous value over 100 ms.
        return this.renderTime != 0L && !this.travel.isEmpty()
                ? distanceAt(sampleTime())
                : this.previousDistance + (this.state.distance - this.previousDistance) * blend();
    }

    @Override public software.bernie.geckolib.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
    @Override public double getTick(Object object) { return software.bernie.geckolib.util.RenderUtil.getCurrentTick(); }
}

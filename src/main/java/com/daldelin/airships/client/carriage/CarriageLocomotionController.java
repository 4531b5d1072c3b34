/*
 * Chooses the locomotion clip from the visual's gait and sets its playback rate from speed over
 * that clip's pace. A negative gait gives idle, zero gives walk, and a positive gait is a 1-based
 * index into the profile's render gaits. Each tick, adjustTick works out the rate and hands the
 * tick to a CarriageAnimationClock, which it resets or advances.
 */
package com.daldelin.airships.client.carriage;

import com.daldelin.airships.carriage.CarriageProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

/** Picks the locomotion clip from the gait and scales playback by speed over pace. */
final class CarriageLocomotionController extends AnimationController<CarriageVisual> {
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    /**
     * One cached instance per clip name, so pace() can find the running gait by comparing
     * references.
     */
    private static final Map<String, RawAnimation> GAITS = new ConcurrentHashMap<>();
    private final CarriageAnimationClock clock = new CarriageAnimationClock();

    CarriageLocomotionController(CarriageVisual visual) {
        super(visual, "locomotion", 6,
            state -> state.setAndContinue(clip(state.getAnimatable())));
    }

    private static RawAnimation clip(CarriageVisual visual) {
        int gait = visual.gait();
        if (gait < 1) return gait < 0 ? IDLE : WALK;
        return GAITS.computeIfAbsent(visual.profile().render.gaits().get(gait - 1).clip(),
            name -> RawAnimation.begin().thenLoop(name));
    }

    /** Pace of the running clip, or 0 when stopped, idle or unknown. */
    private double pace() {
        if (getAnimationState() != State.RUNNING || currentRawAnimation == null || currentRawAnimation == IDLE) return 0;
        CarriageProfile.Render render = animatable.profile().render;
        if (currentRawAnimation == WALK) return render.walkPace();
        for (CarriageProfile.Gait gait : render.gaits()) if (GAITS.get(gait.clip()) == currentRawAnimation) return gait.pace();
        return 0;
    }

    @Override
    protected double adjustTick(double tick) {
        double pace = pace();
        // A non-positive pace gives rate 1. For example, speed 3 over pace 2 gives 1.5, and speed
        // 0.1 over pace 2 gives 0.05, which is clamped up to 0.15.
        double rate = pace > 0 ? Math.max(0.15, Math.abs(animatable.speed) / pace) : 1;
        // On reset the base adjustment still runs, but its result is discarded in favour of the
        // clock's reset value.
        if (shouldResetTick) { super.adjustTick(tick); return clock.reset(tick, rate); }
        return clock.advance(tick, rate);
    }
}

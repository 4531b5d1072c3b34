// Stand-in for playerAnimator's KeyframeAnimationPlayer: plays a KeyframeAnimation tick by tick and interpolates its bone transforms.
package dev.kosmx.playerAnim.api.layered;

import java.util.List;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int currentTick;

    /** Starts the animation at the given tick. */
    public KeyframeAnimationPlayer(KeyframeAnimation animation, int t) {
        this.data = animation;
        this.currentTick = t;
    }

    public KeyframeAnimation getData() {
        return this.data;
    }

    @Override
    public boolean isActive() {
        return this.data.isInfinite || this.currentTick < this.data.stopTick;
    }

    /** Advances one tick; an infinite animation jumps back to its return tick after its end tick. */
    @Override
    public void tick() {
        if (!isActive()) {
            return;
        }
        this.currentTick++;
        if (this.data.isInfinite && this.currentTick > this.data.endTick) {
            this.currentTick = this.data.returnToTick;
        }
    }

    @Override
    public void setupAnim(float tickDelta) {
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        KeyframeAnimation.StateCollection part = this.data.getPart(modelName);
        if (part == null) {
            return value0;
        }
        float time = this.currentTick + tickDelta;
        return switch (type) {
            case POSITION -> new Vec3f(value(part.x, time, value0.getX()), value(part.y, time, value0.getY()),
                    value(part.z, time, value0.getZ()));
            case ROTATION -> new Vec3f(value(part.pitch, time, value0.getX()), value(part.yaw, time, value0.getY()),
                    value(part.roll, time, value0.getZ()));
            case BEND -> new Vec3f(value(part.bendDirection, time, value0.getX()), value(part.bend, time, value0.getY()),
                    value0.getZ());
            case SCALE -> new Vec3f(value(part.scaleX, time, value0.getX()), value(part.scaleY, time, value0.getY()),
                    value(part.scaleZ, time, value0.getZ()));
        };
    }

    /** The axis value at the time; the default is used where the emote leaves the axis alone. */
    private float value(KeyframeAnimation.State state, float time, float defaultValue) {
        if (!state.isEnabled()) {
            return defaultValue;
        }
        List<KeyframeAnimation.KeyFrame> frames = state.keyFrames;
        KeyframeAnimation.KeyFrame before = null, after = null;
        for (KeyframeAnimation.KeyFrame frame : frames) {
            if (frame.tick() <= time) {
                before = frame;
            } else {
                after = frame;
                break;
            }
        }
        float fromTick, fromValue, toTick, toValue;
        String ease;
        if (before == null) {
            // Blend in from the default pose at tick 0 (or the begin tick) to the first keyframe.
            fromTick = Math.min(this.data.beginTick, after.tick());
            fromValue = defaultValue;
            toTick = after.tick();
            toValue = after.value();
            ease = after.ease();
            if (time <= fromTick) {
                return defaultValue;
            }
        } else if (after == null) {
            if (this.data.isInfinite) {
                // Loop back towards the pose at the return tick, reached at endTick + 1.
                fromTick = before.tick();
                fromValue = before.value();
                toTick = this.data.endTick + 1;
                toValue = valueAtOrBefore(frames, this.data.returnToTick, defaultValue);
                ease = before.ease();
            } else {
                // Blend back to the default pose by the stop tick.
                fromTick = before.tick();
                fromValue = before.value();
                toTick = this.data.stopTick;
                toValue = defaultValue;
                ease = before.ease();
            }
            if (toTick <= fromTick || time >= toTick) {
                return time >= toTick && toTick > fromTick ? toValue : fromValue;
            }
        } else {
            fromTick = before.tick();
            fromValue = before.value();
            toTick = after.tick();
            toValue = after.value();
            ease = after.ease();
        }
        float t = (time - fromTick) / (toTick - fromTick);
        return fromValue + (toValue - fromValue) * KeyframeAnimation.ease(ease, Math.max(0f, Math.min(1f, t)));
    }

    /** The keyframes' own value at a tick: held before the first and after the last, interpolated between. */
    private static float valueAtOrBefore(List<KeyframeAnimation.KeyFrame> frames, int tick, float defaultValue) {
        if (frames.isEmpty()) {
            return defaultValue;
        }
        KeyframeAnimation.KeyFrame before = frames.get(0);
        if (tick <= before.tick()) {
            return before.value();
        }
        for (KeyframeAnimation.KeyFrame frame : frames) {
            if (frame.tick() >= tick) {
                float t = frame.tick() == before.tick() ? 1f : (float) (tick - before.tick()) / (frame.tick() - before.tick());
                return before.value() + (frame.value() - before.value()) * KeyframeAnimation.ease(frame.ease(), t);
            }
            before = frame;
        }
        return before.value();
    }
}

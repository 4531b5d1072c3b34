// Stand-in for playerAnimator's KeyframeAnimation: an emote's timing (begin/end/stop/return ticks, looping) and per-bone keyframe tracks.
package dev.kosmx.playerAnim.core.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class KeyframeAnimation {
    public final int beginTick;
    public final int endTick;
    public final int stopTick;
    public final boolean isInfinite;
    public final int returnToTick;
    private final Map<String, StateCollection> bodyParts;

    public KeyframeAnimation(int beginTick, int endTick, int stopTick, boolean isInfinite, int returnToTick,
                             Map<String, StateCollection> bodyParts) {
        this.beginTick = beginTick;
        this.endTick = endTick;
        this.stopTick = stopTick;
        this.isInfinite = isInfinite;
        this.returnToTick = returnToTick;
        this.bodyParts = Map.copyOf(bodyParts);
    }

    /** The tracks of a bone (e.g. "rightLeg"), or null when the emote does not move it. */
    public StateCollection getPart(String name) {
        return this.bodyParts.get(name);
    }

    /** The eleven animatable axes of one bone. */
    public static final class StateCollection {
        public final State x = new State(), y = new State(), z = new State();
        public final State pitch = new State(), yaw = new State(), roll = new State();
        public final State bendDirection = new State(), bend = new State();
        public final State scaleX = new State(), scaleY = new State(), scaleZ = new State();

        /** The axis by its emote-file name, or null. */
        public State axis(String name) {
            return switch (name) {
                case "x" -> this.x;
                case "y" -> this.y;
                case "z" -> this.z;
                case "pitch" -> this.pitch;
                case "yaw" -> this.yaw;
                case "roll" -> this.roll;
                case "axis", "bendDirection" -> this.bendDirection;
                case "bend" -> this.bend;
                case "scaleX" -> this.scaleX;
                case "scaleY" -> this.scaleY;
                case "scaleZ" -> this.scaleZ;
                default -> null;
            };
        }
    }

    /** Keyframes of one axis, kept in tick order. */
    public static final class State {
        public final List<KeyFrame> keyFrames = new ArrayList<>();

        /**
         * Here an axis counts as enabled whenever it has keyframes, whereas playerAnimator keeps a
         * separate enabled flag for each axis.
         */
        public boolean isEnabled() {
            return !this.keyFrames.isEmpty();
        }

        public void addKeyFrame(int tick, float value, String ease) {
            int index = 0;
            while (index < this.keyFrames.size() && this.keyFrames.get(index).tick() <= tick) {
                index++;
            }
            if (index > 0 && this.keyFrames.get(index - 1).tick() == tick) {
                this.keyFrames.set(index - 1, new KeyFrame(tick, value, ease));
            } else {
                this.keyFrames.add(index, new KeyFrame(tick, value, ease));
            }
        }
    }

    public record KeyFrame(int tick, float value, String ease) {
    }

    /** Applies a named easing curve (case-insensitive, e.g. "LINEAR", "INOUTSINE", "CONSTANT") to t in [0, 1]. */
    public static float ease(String name, float t) {
        String n = name == null ? "linear" : name.toLowerCase(java.util.Locale.ROOT);
        // Only sine, quad and cubic curves are known here, and other names, such as the bounce,
        // elastic or back curves playerAnimator supports, fall back to linear.
        return switch (n) {
            case "constant", "step" -> 0f;
            case "insine", "easeinsine" -> 1f - (float) Math.cos(t * Math.PI / 2);
            case "outsine", "easeoutsine" -> (float) Math.sin(t * Math.PI / 2);
            case "inoutsine", "easeinoutsine" -> (float) (-(Math.cos(Math.PI * t) - 1) / 2);
            case "inquad", "easeinquad" -> t * t;
            case "outquad", "easeoutquad" -> 1 - (1 - t) * (1 - t);
            case "inoutquad", "easeinoutquad" -> t < 0.5f ? 2 * t * t : 1 - (float) Math.pow(-2 * t + 2, 2) / 2;
            case "incubic", "easeincubic" -> t * t * t;
            case "outcubic", "easeoutcubic" -> 1 - (float) Math.pow(1 - t, 3);
            case "inoutcubic", "easeinoutcubic" -> t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
            default -> t;
        };
    }
}

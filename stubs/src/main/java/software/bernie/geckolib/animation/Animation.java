// Stand-in for GeckoLib 4's Animation: one baked animation (name, length in ticks, loop type, per-bone keyframe tracks).
package software.bernie.geckolib.animation;

import java.util.Map;

public record Animation(String name, double length, LoopType loopType, Map<String, BoneTracks> boneAnimations) {

    public enum LoopType {
        /** Defers to the loop type declared in the animation file. */
        DEFAULT,
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP
    }

    /** Rotation (degrees, Bedrock axes), position (pixels) and scale tracks of one bone; any may be null. */
    public record BoneTracks(Track rotation, Track position, Track scale) {
    }

    /**
     * Keyframes of one vector channel. Times are in seconds, ascending; pre is the value arriving at a
     * keyframe, post the value leaving it.
     */
    public record Track(double[] times, float[][] pre, float[][] post, boolean[] step) {
        public float[] sample(double seconds, float[] out) {
            int n = this.times.length;
            if (n == 0) {
                out[0] = out[1] = out[2] = 0f;
                return out;
            }
            if (seconds <= this.times[0]) {
                System.arraycopy(seconds < this.times[0] ? this.pre[0] : this.post[0], 0, out, 0, 3);
                return out;
            }
            for (int i = 0; i < n - 1; i++) {
                if (seconds < this.times[i + 1]) {
                    float[] from = this.post[i];
                    if (this.step[i + 1]) {
                        System.arraycopy(from, 0, out, 0, 3);
                        return out;
                    }
                    float[] to = this.pre[i + 1];
                    float t = (float) ((seconds - this.times[i]) / (this.times[i + 1] - this.times[i]));
                    for (int a = 0; a < 3; a++) {
                        out[a] = from[a] + (to[a] - from[a]) * t;
                    }
                    return out;
                }
            }
            System.arraycopy(this.post[n - 1], 0, out, 0, 3);
            return out;
        }
    }
}

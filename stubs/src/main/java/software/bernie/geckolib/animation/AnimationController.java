// Stand-in for GeckoLib 4's AnimationController: runs a state handler each frame, queues the chosen animation stages and poses the bones from their keyframes.
package software.bernie.geckolib.animation;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected final Queue<AnimationProcessor.QueuedAnimation> animationQueue = new ArrayDeque<>();

    protected double transitionLength;
    protected boolean needsAnimationReload = false;
    protected boolean shouldResetTick = false;
    protected double tickOffset;
    /**
     * Fixed at 1 in this stub, with no setter, so adjustTick never scales elapsed ticks; GeckoLib
     * lets setAnimationSpeed make a controller play faster or slower.
     */
    protected double animationSpeed = 1;
    protected RawAnimation currentRawAnimation;
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    protected RawAnimation triggeredAnimation;
    protected State animationState = State.STOPPED;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return this.name;
    }

    public State getAnimationState() {
        return this.animationState;
    }

    public RawAnimation getCurrentRawAnimation() {
        return this.currentRawAnimation;
    }

    /** Registers an animation that tryTriggerAnimation can start by name. */
    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        this.triggerableAnimations.put(name, animation);
        return this;
    }

    /** Starts a registered triggerable animation; it overrides the state handler until it finishes. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = this.triggerableAnimations.get(animName);
        if (anim == null) {
            return false;
        }
        this.triggeredAnimation = anim;
        this.currentRawAnimation = anim;
        this.needsAnimationReload = true;
        return true;
    }

    /** Switches to the given animation unless it equals the one already playing. */
    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (this.needsAnimationReload || !rawAnimation.equals(this.currentRawAnimation)) {
            this.currentRawAnimation = rawAnimation;
            this.needsAnimationReload = true;
        }
    }

    public void stop() {
        this.animationState = State.STOPPED;
        this.currentAnimation = null;
        this.animationQueue.clear();
        this.needsAnimationReload = true;
    }

    /** Converts the animatable's clock into this controller's animation time, restarting from zero when asked. */
    protected double adjustTick(double tick) {
        if (this.shouldResetTick) {
            this.tickOffset = tick;
            this.shouldResetTick = false;
        }
        return this.animationSpeed * Math.max(tick - this.tickOffset, 0);
    }

    protected PlayState handleAnimationState(AnimationState<T> state) {
        if (this.triggeredAnimation != null) {
            if (this.currentRawAnimation != this.triggeredAnimation) {
                this.currentRawAnimation = this.triggeredAnimation;
                this.needsAnimationReload = true;
            }
            return PlayState.CONTINUE;
        }
        return this.stateHandler.handle(state);
    }

    /** One frame: ask the handler, advance the queued animation and pose the processor's bones. */
    public void process(GeoModel<T> model, AnimationState<T> state, AnimationProcessor<T> processor, double tick) {
        state.withController(this);
        if (handleAnimationState(state) == PlayState.STOP) {
            stop();
            return;
        }
        if (this.needsAnimationReload) {
            this.needsAnimationReload = false;
            this.animationQueue.clear();
            if (this.currentRawAnimation != null) {
                for (RawAnimation.Stage stage : this.currentRawAnimation.getAnimationStages()) {
                    Animation animation = model.getAnimation(this.animatable, stage.animationName());
                    if (animation != null) {
                        Animation.LoopType loop = stage.loopType() == Animation.LoopType.DEFAULT
                                ? animation.loopType() : stage.loopType();
                        this.animationQueue.add(new AnimationProcessor.QueuedAnimation(animation, loop));
                    }
                }
            }
            this.currentAnimation = this.animationQueue.poll();
            if (this.currentAnimation == null) {
                this.animationState = State.STOPPED;
                this.triggeredAnimation = null;
                return;
            }
            this.animationState = this.transitionLength > 0 ? State.TRANSITIONING : State.RUNNING;
            this.shouldResetTick = true;
        }
        if (this.currentAnimation == null || this.animationState == State.STOPPED
                || this.animationState == State.PAUSED) {
            return;
        }
        double time = adjustTick(tick);
        if (this.animationState == State.TRANSITIONING) {
            if (time < this.transitionLength) {
                // The blend starts from the rest pose, because tickAnimation resets every bone
                // before the controllers run. Halfway through a 10-tick transition, the first
                // frame is added at weight 0.5. GeckoLib instead lerps from the bone's previous
                // animated snapshot, so its switch between two animations starts from the pose
                // last shown.
                apply(processor, this.currentAnimation.animation(), 0, (float) (time / this.transitionLength));
                return;
            }
            this.animationState = State.RUNNING;
            this.shouldResetTick = true;
            time = adjustTick(tick);
        }
        double length = this.currentAnimation.animation().length();
        if (time >= length) {
            switch (this.currentAnimation.loopType()) {
                case LOOP -> {
                    this.shouldResetTick = true;
                    time = adjustTick(tick);
                }
                case HOLD_ON_LAST_FRAME -> time = length;
                default -> {
                    AnimationProcessor.QueuedAnimation next = this.animationQueue.poll();
                    if (next == null) {
                        apply(processor, this.currentAnimation.animation(), length, 1f);
                        this.animationState = State.STOPPED;
                        if (this.triggeredAnimation != null) {
                            this.triggeredAnimation = null;
                            this.needsAnimationReload = true;
                        }
                        return;
                    }
                    this.currentAnimation = next;
                    this.shouldResetTick = true;
                    time = adjustTick(tick);
                }
            }
        }
        apply(processor, this.currentAnimation.animation(), time, 1f);
    }

    /** Adds the animation's pose at the given tick, scaled by weight, onto the bones' rest pose. */
    private static void apply(AnimationProcessor<?> processor, Animation animation, double tick, float weight) {
        double seconds = tick / 20.0;
        float[] v = new float[3];
        for (Map.Entry<String, Animation.BoneTracks> entry : animation.boneAnimations().entrySet()) {
            GeoBone bone = processor.getBone(entry.getKey());
            // This stub skips a bone the model lacks without a word, whereas GeckoLib throws when
            // its crash-when-bone-is-missing flag is set.
            if (bone == null) {
                continue;
            }
            Animation.BoneTracks tracks = entry.getValue();
            if (tracks.rotation() != null) {
                tracks.rotation().sample(seconds, v);
                bone.updateRotation(
                        bone.getRotX() - (float) Math.toRadians(v[0]) * weight,
                        bone.getRotY() - (float) Math.toRadians(v[1]) * weight,
                        bone.getRotZ() + (float) Math.toRadians(v[2]) * weight);
            }
            if (tracks.position() != null) {
                tracks.position().sample(seconds, v);
                bone.updatePosition(bone.getPosX() + v[0] * weight, bone.getPosY() + v[1] * weight,
                        bone.getPosZ() + v[2] * weight);
            }
            if (tracks.scale() != null) {
                tracks.scale().sample(seconds, v);
                bone.updateScale(bone.getScaleX() * (1 + (v[0] - 1) * weight),
                        bone.getScaleY() * (1 + (v[1] - 1) * weight),
                        bone.getScaleZ() * (1 + (v[2] - 1) * weight));
            }
        }
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    public enum State {
        RUNNING,
        TRANSITIONING,
        PAUSED,
        STOPPED
    }
}

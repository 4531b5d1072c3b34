// Stand-in for playerAnimator's PlayerAnimationAccess: each client player's animation stack and per-mod animation data, kept per player.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.class_2960;
import net.minecraft.class_742;

public final class PlayerAnimationAccess {
    private static final Map<class_742, AnimationStack> STACKS = new WeakHashMap<>();
    private static final Map<class_742, PlayerAssociatedAnimationData> DATA = new WeakHashMap<>();
    private static final Map<class_742, AnimationApplier> APPLIERS = new WeakHashMap<>();

    private PlayerAnimationAccess() {
    }

    /** The player's animation stack, created on first use. */
    public static synchronized AnimationStack getPlayerAnimLayer(class_742 player) {
        return STACKS.computeIfAbsent(player, p -> new AnimationStack());
    }

    /**
     * Stand-in addition (the library's player mixin, IAnimatedPlayer.playerAnimator_getAnimation): the applier of
     * the player's stack, which the player's tick ticks and its model's setAngles applies.
     */
    public static synchronized AnimationApplier getAnimation(class_742 player) {
        return APPLIERS.computeIfAbsent(player, p -> new AnimationApplier(getPlayerAnimLayer(p)));
    }

    /** Named animation slots a mod can keep on the player, created on first use. */
    public static synchronized PlayerAssociatedAnimationData getPlayerAssociatedData(class_742 player) {
        return DATA.computeIfAbsent(player, p -> new PlayerAssociatedAnimationData());
    }

    public static class PlayerAssociatedAnimationData {
        private final Map<class_2960, IAnimation> animations = new HashMap<>();

        public IAnimation get(class_2960 id) {
            return this.animations.get(id);
        }

        /** Stores the animation under the id; null removes it. */
        public void set(class_2960 id, IAnimation animation) {
            if (animation == null) {
                this.animations.remove(id);
            } else {
                this.animations.put(id, animation);
            }
        }
    }
}

// Stand-in for playerAnimator's AnimationApplier: plays a player's animation stack onto the player model's parts (pivots and angles; the stand-in has no bendable cuboids).
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.class_630;

public class AnimationApplier {
    private final IAnimation animation;
    private float tickDelta;

    public AnimationApplier(IAnimation animation) {
        this.animation = animation;
    }

    public boolean isActive() {
        return animation.isActive();
    }

    public void tick() {
        animation.tick();
    }

    /** The frame's partial tick; an active animation sets up its pose for it. */
    public void setTickDelta(float tickDelta) {
        this.tickDelta = tickDelta;
        if (isActive()) animation.setupAnim(tickDelta);
    }

    /** The part's pivot, then its angles, as the animation transforms them. */
    public void updatePart(String partName, class_630 part) {
        Vec3f pos = animation.get3DTransform(partName, TransformType.POSITION, tickDelta,
                new Vec3f(part.field_3657, part.field_3656, part.field_3655));
        part.field_3657 = pos.getX();
        part.field_3656 = pos.getY();
        part.field_3655 = pos.getZ();
        Vec3f rot = animation.get3DTransform(partName, TransformType.ROTATION, tickDelta,
                new Vec3f(part.field_3654, part.field_3675, part.field_3674));
        part.method_33425(rot.getX(), rot.getY(), rot.getZ());
    }
}

// Stand-in for playerAnimator's IAnimation: one animation layer that can override player bone transforms.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Vec3f;

public interface IAnimation {
    boolean isActive();

    default void tick() {
    }

    /** The transform of the named bone, given the value of the layers below (value0). */
    Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0);

    void setupAnim(float tickDelta);

    default FirstPersonMode getFirstPersonMode(float tickDelta) {
        return FirstPersonMode.NONE;
    }

    default FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        return new FirstPersonConfiguration();
    }
}

// Stand-in for playerAnimator's AnimationStack: a player's layers ordered by priority; higher priorities apply on top.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

/**
 * This stub does not override getFirstPersonMode, so a stack always reports NONE, whereas
 * playerAnimator's stack asks its active layers from the top.
 */
public class AnimationStack implements IAnimation {
    private record Layer(int priority, IAnimation animation) {
    }

    private final List<Layer> layers = new ArrayList<>();

    /** Adds a layer; among equal priorities the later one applies on top. */
    public void addAnimLayer(int priority, IAnimation layer) {
        this.layers.add(new Layer(priority, layer));
        this.layers.sort(Comparator.comparingInt(Layer::priority));
    }

    @Override
    public boolean isActive() {
        for (Layer layer : this.layers) {
            if (layer.animation.isActive()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void tick() {
        for (Layer layer : this.layers) {
            if (layer.animation.isActive()) {
                layer.animation.tick();
            }
        }
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        Vec3f value = value0;
        for (Layer layer : this.layers) {
            if (layer.animation.isActive()) {
                value = layer.animation.get3DTransform(modelName, type, tickDelta, value);
            }
        }
        return value;
    }

    @Override
    public void setupAnim(float tickDelta) {
        for (Layer layer : this.layers) {
            if (layer.animation.isActive()) {
                layer.animation.setupAnim(tickDelta);
            }
        }
    }
}

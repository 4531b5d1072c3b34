// Stand-in for GeckoLib 4's AnimationProcessor: the bone registry of the active model, reset to rest and posed by the controllers each frame.
package software.bernie.geckolib.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();
    private final GeoModel<T> model;

    public AnimationProcessor(GeoModel<T> model) {
        this.model = model;
    }

    /** The named bone of the active model, or null. */
    public GeoBone getBone(String boneName) {
        return this.bones.get(boneName);
    }

    public Collection<GeoBone> getRegisteredBones() {
        return this.bones.values();
    }

    /** Registers every bone of the model (and snapshots its rest pose). */
    public void setActiveModel(BakedGeoModel model) {
        this.bones.clear();
        for (GeoBone bone : model.topLevelBones()) {
            register(bone);
        }
    }

    private void register(GeoBone bone) {
        bone.saveInitialSnapshot();
        this.bones.put(bone.getName(), bone);
        for (GeoBone child : bone.getChildBones()) {
            register(child);
        }
    }

    /** Resets the bones to rest, then lets each controller pose them at the given animation time. */
    public void tickAnimation(T animatable, AnimatableManager<T> manager, double animTime, AnimationState<T> state) {
        for (GeoBone bone : this.bones.values()) {
            bone.resetToInitialSnapshot();
        }
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(this.model, state, this, animTime);
        }
    }

    public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {
    }
}

// Stand-in for GeckoLib 4's GeoModel: names an animatable's model/texture/animation files, bakes the model and runs its animations each frame.
package software.bernie.geckolib.model;

import net.minecraft.class_2960;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.util.RenderUtil;

public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>(this);
    private BakedGeoModel currentModel;
    private double animTime;
    private double lastGameTickTime;
    private long lastRenderedInstance = -1;

    public abstract class_2960 getModelResource(T animatable);

    public abstract class_2960 getTextureResource(T animatable);

    public abstract class_2960 getAnimationResource(T animatable);

    /** The baked model at the location; switching models re-registers the processor's bones. */
    public BakedGeoModel getBakedModel(class_2960 location) {
        BakedGeoModel model = GeckoLibCache.getBakedModel(location);
        if (model != this.currentModel) {
            this.processor.setActiveModel(model);
            this.currentModel = model;
        }
        return model;
    }

    /** The named animation from the animatable's animation file, or null. */
    public Animation getAnimation(T animatable, String name) {
        return GeckoLibCache.getBakedAnimations(getAnimationResource(animatable)).get(name);
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return this.processor;
    }

    /** Advances this instance's animation clock and lets its controllers pose the bones, then applies custom animations. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState, float partialTick) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        Double currentTick = animationState.getData(DataTickets.TICK);
        if (currentTick == null) {
            currentTick = RenderUtil.getCurrentTick();
        }
        if (manager.getFirstTickTime() == -1) {
            manager.startedAt(currentTick + partialTick);
        }
        double currentFrameTime = currentTick - manager.getFirstTickTime();
        boolean isReRender = !manager.isFirstTick() && currentFrameTime == manager.getLastUpdateTime();
        if (isReRender && instanceId == this.lastRenderedInstance) {
            return;
        }
        if (!isReRender) {
            manager.updatedAt(currentFrameTime);
            double lastUpdateTime = manager.getLastUpdateTime();
            this.animTime += lastUpdateTime - this.lastGameTickTime;
            this.lastGameTickTime = lastUpdateTime;
        }
        this.lastRenderedInstance = instanceId;
        if (!this.processor.getRegisteredBones().isEmpty()) {
            this.processor.tickAnimation(animatable, manager, this.animTime, animationState);
        }
        manager.finishFirstTick();
        setCustomAnimations(animatable, instanceId, animationState);
    }

    /** Hook for code-driven bone changes after the keyframe animations ran. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}

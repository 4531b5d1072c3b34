// Stand-in for LambDynLights' main class: its config and the dynamic light level at a block, computed from the registered behaviours.
package dev.lambdaurora.lambdynlights;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

import net.minecraft.class_2338;

public class LambDynLights implements DynamicLightBehaviorManager {
    private static final LambDynLights INSTANCE = new LambDynLights();

    public final DynamicLightsConfig config = new DynamicLightsConfig();
    private final List<DynamicLightBehavior> behaviors = new CopyOnWriteArrayList<>();
    /** The context handed to DynamicLightsInitializer entrypoints. */
    public final DynamicLightsContext context = () -> this;

    public static LambDynLights get() {
        return INSTANCE;
    }

    @Override
    public void add(DynamicLightBehavior source) {
        if (!this.behaviors.contains(source)) {
            this.behaviors.add(source);
        }
    }

    @Override
    public boolean remove(DynamicLightBehavior source) {
        return this.behaviors.remove(source);
    }

    /** Strongest light (0..15) any live behaviour gives the block; 0 while dynamic lights are off. */
    public double getDynamicLightLevel(class_2338 pos) {
        if (!this.config.getDynamicLightsMode().isEnabled()) {
            return 0.0;
        }
        double level = 0.0;
        for (DynamicLightBehavior behavior : this.behaviors) {
            if (behavior.isRemoved()) {
                this.behaviors.remove(behavior);
                continue;
            }
            level = Math.max(level, behavior.lightAtPos(pos, 1.0));
        }
        return Math.min(15.0, level);
    }
}

// Stand-in for LambDynLights' DynamicLightsInitializer: the "lambdynlights:initializer" entrypoint contract.
package dev.lambdaurora.lambdynlights.api;

import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;

public interface DynamicLightsInitializer {
    default void onInitializeDynamicLights(DynamicLightsContext context) {
    }

    @Deprecated
    default void onInitializeDynamicLights(ItemLightSourceManager itemLightSourceManager) {
    }
}

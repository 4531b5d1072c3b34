// Stand-in for LambDynLights' DynamicLightsConfig: holds the dynamic lights mode.
package dev.lambdaurora.lambdynlights;

public class DynamicLightsConfig {
    private DynamicLightsMode dynamicLightsMode = DynamicLightsMode.FANCY;

    public DynamicLightsMode getDynamicLightsMode() {
        return this.dynamicLightsMode;
    }
}

// Stand-in for LambDynLights' DynamicLightsMode: the dynamic lighting quality setting.
package dev.lambdaurora.lambdynlights;

public enum DynamicLightsMode {
    OFF,
    FASTEST,
    FAST,
    FANCY;

    public boolean isEnabled() {
        return this != OFF;
    }
}

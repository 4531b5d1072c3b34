// Stand-in for LambDynLights' DynamicLightBehaviorManager: where custom light behaviours are added and removed.
package dev.lambdaurora.lambdynlights.api.behavior;

public interface DynamicLightBehaviorManager {
    void add(DynamicLightBehavior source);

    boolean remove(DynamicLightBehavior source);
}

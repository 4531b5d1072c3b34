// Stand-in for LambDynLights' ItemLightSourceManager: registry of item light sources (the mod registers none).
package dev.lambdaurora.lambdynlights.api.item;

public interface ItemLightSourceManager {
}

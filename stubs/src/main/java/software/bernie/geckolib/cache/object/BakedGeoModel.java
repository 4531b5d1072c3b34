// Stand-in for GeckoLib 4's BakedGeoModel: the root bones of a model baked from its Bedrock geo JSON.
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
}

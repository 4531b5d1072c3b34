// Stand-in for GeckoLib 4's GeoCube: a baked cube (its quads, pivot and size in pixels, rotation in radians).
package software.bernie.geckolib.cache.object;

import net.minecraft.class_243;

public record GeoCube(GeoQuad[] quads, class_243 pivot, class_243 rotation, class_243 size, double inflate, boolean mirror) {
}

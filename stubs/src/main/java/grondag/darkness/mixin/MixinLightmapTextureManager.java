// Stand-in for the Darkness mod's mixin on the game's LightmapTextureManager: each texel the update writes is
// darkened first.
package grondag.darkness.mixin;

import grondag.darkness.Darkness;

import net.minecraft.class_1011;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = class_765.class, remap = false)
public class MixinLightmapTextureManager {
    @Redirect(method = "method_3313", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1011;method_4305(III)V"))
    private void darkness$darken(class_1011 image, int x, int y, int color) {
        image.method_4305(x, y, Darkness.darken(color, x, y));
    }
}

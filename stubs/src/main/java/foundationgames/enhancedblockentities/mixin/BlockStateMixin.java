// Stand-in for EnhancedBlockEntities' render-type mixins: chests (and ender chests), beds, shulker boxes and
// decorated pots the config enables render as models instead of only through their block-entity renderer.
package foundationgames.enhancedblockentities.mixin;

import foundationgames.enhancedblockentities.EnhancedBlockEntities;

import net.minecraft.class_2244;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2336;
import net.minecraft.class_2464;
import net.minecraft.class_2480;
import net.minecraft.class_2680;
import net.minecraft.class_8168;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = class_2680.class, remap = false)
public abstract class BlockStateMixin {
    @Inject(method = "method_26217", at = @At("RETURN"), cancellable = true)
    private void ebe$modelRendering(CallbackInfoReturnable<class_2464> cir) {
        class_2248 b = ((class_2680) (Object) this).method_26204();
        String kind = b instanceof class_2281 || b instanceof class_2336 ? "chests" : b instanceof class_2244 ? "beds"
                : b instanceof class_2480 ? "shulker_boxes" : b instanceof class_8168 ? "decorated_pots" : null;
        if (kind != null && EnhancedBlockEntities.enhanced(kind)) cir.setReturnValue(class_2464.field_11458);
    }
}

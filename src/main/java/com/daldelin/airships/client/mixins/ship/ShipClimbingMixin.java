/*
 * Makes a living entity count as climbing, on the client thread, when its bounding box is inside a
 * climbable ship block.
 */
package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.ships.ShipCollisionManager;

import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public class ShipClimbingMixin {

    @Inject(method = "isClimbing", at = @At("RETURN"), cancellable = true)
    private void checkShipClimbing(CallbackInfoReturnable<Boolean> cir) {
        // A true answer from vanilla is kept as is, so this can only turn false into true.
        if (cir.getReturnValue()) return;

        class_1309 entity = (class_1309)(Object)this;
        // Only entities in a client world are checked.
        if (!entity.method_37908().field_9236) return;
        // The ship lookup runs only on the client's own thread.
        if (!class_310.method_1551().method_18854()) return;

        class_238 box = entity.method_5829();
        if (ShipCollisionManager.isInClimbableShipBlock(box)) {
            cir.setReturnValue(true);
        }
    }
}

/*
 * Raises the block light used to render an entity to the ship-provided level when that is brighter
 * than the world's block light at the position; in every other case vanilla's own lookup runs.
 */
package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.ships.ShipEntityLight;

import net.minecraft.class_1297;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_897.class)
public abstract class EntityRendererLightMixin {

    @Inject(method = "getBlockLight", at = @At("HEAD"), cancellable = true)
    private void enhanceWithShipLight(class_1297 entity, class_2338 pos, CallbackInfoReturnable<Integer> cir) {
        // When the entity's own check returns true, the ship lookup is skipped and vanilla
        // computes the light.
        if (entity.method_5809()) return;

        if (!ShipEntityLight.hasAnyShipLight()) return;

        int shipLight = ShipEntityLight.getShipBlockLight(entity);
        // Zero or negative means no ship light applies to this entity.
        if (shipLight <= 0) return;
        
        int vanillaLight = entity.method_37908().method_8314(class_1944.field_9282, pos);
        // Example: ship light 12 over world block light 7 returns 12; with world light 13,
        // vanilla's result stands.
        if (shipLight > vanillaLight) {
            cir.setReturnValue(shipLight);
        }
    }
}

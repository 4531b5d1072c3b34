package com.daldelin.airships.client.mixins.sodium;

import com.daldelin.airships.client.ships.ShipHullInterior;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports fluid blocks inside airship hulls as air to Sodium's meshing copy
 * of the world ({@code LevelSlice}).
 */
@Mixin(value = LevelSlice.class, remap = false)
public class SodiumLevelSliceMixin {

    // Target chosen by name and descriptor.
    // require=0: the injection is skipped if the method is not found.
    @Inject(target = @Desc(value = "getBlockState", args = {int.class, int.class, int.class},
            ret = class_2680.class), at = @At("RETURN"), cancellable = true, remap = false,
            require = 0)
    private void votiveairships$dryHull(int x, int y, int z,
            CallbackInfoReturnable<class_2680> cir) {
        // An empty snapshot means no hull interior applies, so the state passes through unchanged.
        ShipHullInterior.Snapshot snap = ShipHullInterior.snapshot();
        if (snap.isEmpty()) return;
        class_2680 state = cir.getReturnValue();
        if (state == null) return;
        class_2248 block = state.method_26204();
        // Only these two blocks are candidates; every other state returns before the position
        // lookup runs.
        if (block != class_2246.field_10382 && block != class_2246.field_10164) return;
        if (snap.isDryForRender(x, y, z)) {
            // Inside a dry hull region, the result is replaced with the default state of
            // class_2246.field_10124.
            cir.setReturnValue(class_2246.field_10124.method_9564());
        }
    }
}

package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.ships.ShipDryHold;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3610;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The water checks of an entity read the client world's fluids through the dry hold, so an entity in a ship's
 * dry cells is neither touching water nor under it. The mod's own sea-level scans read the world as it is.
 */
@Mixin(class_1297.class)
public abstract class ShipDryHoldMixin {

    /** Only the client world: a world of the integrated server keeps its water. */
    @WrapOperation(method = {"updateMovementInFluid", "updateSubmergedInWaterState"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/World;getFluidState(Lnet/minecraft/util/math/BlockPos;)Lnet/minecraft/fluid/FluidState;"))
    private class_3610 votiveairships$dryHold(class_1937 world, class_2338 pos, Operation<class_3610> original) {
        class_3610 state = original.call(world, pos);
        return world.field_9236 ? ShipDryHold.filter(state, pos) : state;
    }
}

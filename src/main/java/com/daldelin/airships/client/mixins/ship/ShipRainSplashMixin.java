/*
 * Drops rain splash particles that would appear inside a ship by wrapping the world renderer's
 * call that adds each splash particle. A particle is dropped if it lands in a waterless
 * hull-interior block or sits below a ship's deck top. With require = 0, the game still loads if
 * the target call is not found.
 */
package com.daldelin.airships.client.mixins.ship;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.daldelin.airships.client.api.ShipDeckHeightApi;
import com.daldelin.airships.client.ships.ShipHullInterior;

import net.minecraft.class_2394;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_761.class)
public abstract class ShipRainSplashMixin {

    /**
     * Drop rain splash particles inside waterless ship hull interiors and below
     * ship deck tops.
     */
    @WrapOperation(method = "tickRainSplashing", require = 0,
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/client/world/ClientWorld;addParticle(Lnet/minecraft/particle/ParticleEffect;DDDDDD)V"))
    private void votiveairships$noSplashUnderShip(class_638 world, class_2394 effect,
                                                   double x, double y, double z,
                                                   double vx, double vy, double vz,
                                                   Operation<Void> original) {
        if (underShip(x, y, z)) return;
        original.call(world, effect, x, y, z, vx, vy, vz);
    }

    private static boolean underShip(double x, double y, double z) {
        ShipHullInterior.Snapshot snap = ShipHullInterior.snapshot();
        // Subtracting 0.05 picks the block just under the splash point. For example, y = 64.0
        // checks block 63. An empty snapshot skips the lookup.
        if (!snap.isEmpty() && snap.isWaterless(class_3532.method_15357(x), class_3532.method_15357(y - 0.05), class_3532.method_15357(z))) {
            return true;
        }
        // NO_DECK is excluded before comparing. With a deck top at 70, a splash at y 64 is dropped
        // and one at y 70 is kept.
        int deck = ShipDeckHeightApi.deckTopY(x, z);
        return deck != ShipDeckHeightApi.NO_DECK && deck > y;
    }
}

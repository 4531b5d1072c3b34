package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.ships.ShipPacketHandler;

import net.minecraft.class_1297;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The mixin targets class_1297, so the hook runs for every entity; the class_742 check below
 * narrows it to players.
 */
@Mixin(class_1297.class)
public class OtherClientPlayerEntityMixin {

    /**
     * Блокирует интерполяцию позиции для пассажиров корабля.
     * Если игрок имеет кэш о корабле, он полностью управляется смещением корабля.
     */
    @Inject(method = "updateTrackedPositionAndAngles(DDDFFI)V", at = @At("HEAD"), cancellable = true)
    private void onUpdateTrackedPosition(double x, double y, double z, float yaw, float pitch, int interpolationSteps, CallbackInfo ci) {
        class_1297 entity = (class_1297) (Object) this;

        if (!(entity instanceof class_742 player)) return;

        // Проверяем кэш пассажиров из ShipPacketHandler
        ShipPacketHandler.PassengerPosCache cache = ShipPacketHandler.getOtherPlayersPositions().get(player.method_5667());

        // Если игрок зарегистрирован как пассажир корабля — отменяем обновление позиции.
        if (cache != null && cache.shipId != null) {
            // Cancelling at HEAD skips the whole tracked update. An entry whose shipId is null
            // lets the update through, the same as having no entry.
            ci.cancel();
        }
    }
}

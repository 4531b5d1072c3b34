/*
 * Overrides the player model's pose after vanilla setAngles has finished, in two cases: a player
 * in a carriage seat and a player steering a ship. A seated player gets a fixed sitting pose with
 * a clamped head, unless CarriageAnimationCompat is available, in which case the pose is left
 * untouched. A captain gets arms raised onto the helm and rolled by the ship's interpolated arm
 * angle, with body and legs zeroed. The captain is either the local player while controlling a
 * ship, or another player whose cached entry marks them captain. Every other player keeps the
 * vanilla pose.
 */
package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.carriage.CarriageWire;
import com.daldelin.airships.client.carriage.CarriageAnimationCompat;
import com.daldelin.airships.client.carriage.CarriageClient;
import com.daldelin.airships.client.ships.ShipClientHandler;
import com.daldelin.airships.client.ships.ShipPacketHandler;

import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_591;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_591.class)
public class PlayerEntityModelMixin<T extends class_1309> {

    /**
     * Injected at RETURN so these assignments overwrite vanilla's angles for this frame. Entities
     * that are not class_742 are ignored, and so is every model while field_1724 is null.
     */
    @Inject(method = "setAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
    private void onSetAngles(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (!(entity instanceof class_742 player)) return;

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;

        class_591<?> model = (class_591<?>) (Object) this;

        String controlledShipId = null;
        boolean isActuallyCaptain = false;

        // The seat check comes first, so a seated player never gets the captain pose, even when
        // also marked captain.
        CarriageWire.Seat carriageSeat = CarriageClient.seat(player.method_5667());
        if (carriageSeat != null) {
            if (CarriageAnimationCompat.available()) return;

            // Head follows the look, clamped to a seated range.
            model.field_3398.field_3675 = class_3532.method_15363(netHeadYaw, -75f, 75f)
                    * 0.017453292F;
            // 0.017453292 is π/180, converting degrees to radians. For example, a headPitch of 80
            // is clamped to 60 and becomes about 1.047 rad; yaw is clamped the same way to ±75.
            model.field_3398.field_3654 = class_3532.method_15363(headPitch, -60f, 60f)
                    * 0.017453292F;
            model.field_3398.field_3674 = 0f;
            // Each base part is posed before its paired part is passed to method_17138, so the
            // pairs are set in that order here and below.
            model.field_3394.method_17138(model.field_3398);

            // Seated legs: thighs forward, knees slightly apart.
            model.field_3392.field_3654 = -1.4137f;
            model.field_3397.field_3654 = -1.4137f;
            // -1.4137 rad is about -81°. The yaw of ±0.314 rad (about 18°) and roll of ±0.0785 rad
            // (about 4.5°) have opposite signs on the two legs.
            model.field_3392.field_3675 = 0.314f;
            model.field_3397.field_3675 = -0.314f;
            model.field_3392.field_3674 = 0.0785f;
            model.field_3397.field_3674 = -0.0785f;
            model.field_3479.method_17138(model.field_3392);
            model.field_3482.method_17138(model.field_3397);

            // Upright body.
            model.field_3391.field_3654 = 0f;
            model.field_3391.field_3675 = 0f;
            model.field_3391.field_3674 = 0f;
            model.field_3483.method_17138(model.field_3391);

            // Arms forward; the driver reaches further than a passenger.
            model.field_3401.field_3654 = model.field_27433.field_3654 = carriageSeat.driver() ? -0.95f : -0.4f;
            // The driver's -0.95 rad is about -54° and a passenger's -0.4 rad about -23°. The
            // ±0.12 rad yaw has opposite signs on the two arms.
            model.field_3401.field_3675 = -0.12f;
            model.field_27433.field_3675 = 0.12f;
            model.field_3486.method_17138(model.field_3401);
            model.field_3484.method_17138(model.field_27433);

            return; // всегда выходим управлять позой каретки
        }

        // The local player is judged by live control state; other players only by the cached
        // entry, which must carry both the captain flag and a ship id.
        if (player == client.field_1724) {
            if (ShipClientHandler.getInstance().isControllingShip()) {
                controlledShipId = ShipPacketHandler.getControlledShipId();
                isActuallyCaptain = true;
            }
        } else {
            ShipPacketHandler.PassengerPosCache cache = ShipPacketHandler.getOtherPlayersPositions().get(player.method_5667());
            if (cache != null && cache.isCaptain && cache.shipId != null) {
                controlledShipId = cache.shipId;
                isActuallyCaptain = true;
            }
        }

        if (!isActuallyCaptain || controlledShipId == null) return;

        ShipPacketHandler.ActiveShipClient ship = ShipPacketHandler.getShips().get(controlledShipId);
        // A controlled id with no matching ship entry leaves the vanilla pose.
        if (ship == null) return;

        float tickDelta = client.method_60646().method_60637(false);
        // Плавная интерполяция угла
        float currentAngle = ship.prevArmAngle + (ship.armAngle - ship.prevArmAngle) * tickDelta;

        // === БАЗОВАЯ ПОЗА: руки вытянуты вперёд для держания штурвала ===
        // Вращение штурвала добавляется к roll обеих рук.
        float rightArmBasePitch = (float) Math.toRadians(-105.0);
        float rightArmBaseYaw = (float) Math.toRadians(35.0);
        float rightArmBaseRoll = (float) Math.toRadians(25.0);
        // Example: prevArmAngle 0.2, armAngle 0.6 and tickDelta 0.5 give currentAngle 0.4, so the
        // added roll is 0.4 × -60° = -24°, about -0.419 rad.
        float rightArmCircularRoll = currentAngle * (float) Math.toRadians(-60.0);

        // The paired arm part gets the same three angles by direct assignment.
        model.field_3401.field_3654 = rightArmBasePitch;
        model.field_3401.field_3675 = rightArmBaseYaw;
        model.field_3401.field_3674 = rightArmBaseRoll + rightArmCircularRoll;
        model.field_3486.field_3654 = rightArmBasePitch;
        model.field_3486.field_3675 = rightArmBaseYaw;
        model.field_3486.field_3674 = rightArmBaseRoll + rightArmCircularRoll;

        float leftArmBasePitch = (float) Math.toRadians(-65.0);
        float leftArmBaseYaw = (float) Math.toRadians(-35.0);
        float leftArmBaseRoll = (float) Math.toRadians(-25.0);
        // The left arm uses the same factor as the right, so both arms roll by the same amount as
        // the helm turns.
        float leftArmCircularRoll = currentAngle * (float) Math.toRadians(-60.0);

        model.field_27433.field_3654 = leftArmBasePitch;
        model.field_27433.field_3675 = leftArmBaseYaw;
        model.field_27433.field_3674 = leftArmBaseRoll + leftArmCircularRoll;
        model.field_3484.field_3654 = leftArmBasePitch;
        model.field_3484.field_3675 = leftArmBaseYaw;
        model.field_3484.field_3674 = leftArmBaseRoll + leftArmCircularRoll;

        // Обнуляем корпус и ноги
        model.field_3391.field_3654 = 0; model.field_3391.field_3675 = 0; model.field_3391.field_3674 = 0;
        // Both the base and the paired parts are zeroed, so none of vanilla's walking swing
        // remains.
        model.field_3483.field_3654 = 0; model.field_3483.field_3675 = 0; model.field_3483.field_3674 = 0;
        model.field_3392.field_3654 = 0; model.field_3392.field_3675 = 0; model.field_3392.field_3674 = 0;
        model.field_3397.field_3654 = 0; model.field_3397.field_3675 = 0; model.field_3397.field_3674 = 0;
        model.field_3479.field_3654 = 0; model.field_3479.field_3675 = 0; model.field_3479.field_3674 = 0;
        model.field_3482.field_3654 = 0; model.field_3482.field_3675 = 0; model.field_3482.field_3674 = 0;

        // Голова (только если зафиксирована)
        if (ShipPacketHandler.isHeadRotationLocked(player.method_5667())) {
            // Only yaw and pitch are zeroed; roll is left as vanilla set it.
            model.field_3398.field_3675 = 0;
            model.field_3398.field_3654 = 0;
            model.field_3394.field_3675 = 0;
            model.field_3394.field_3654 = 0;
        }
    }
}

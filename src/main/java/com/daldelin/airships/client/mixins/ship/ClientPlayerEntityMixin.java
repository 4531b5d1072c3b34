package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipPositionPipeline;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * ClientPlayerEntityMixin
 *
 * 1. tick HEAD: Carry seated passengers along with their carriage and apply
 *    the ship delta to the local passenger.
 * 2. sendMovementPackets: Temporarily swap position to world-space before the
 *    vanilla movement packet is sent, then restore.
 * 3. tickMovement: Skip local physics while piloting or seated, and settle
 *    passenger animation afterwards.
 */
@Mixin(class_746.class)
public class ClientPlayerEntityMixin {

    /**
     * Non-null only between HEAD and RETURN of sendMovementPackets, where it holds the deck-space
     * position to put back.
     */
    private class_243 tempSavedPos = null;

    // ── Carry seated passengers along with their ship/carriage ──
    @Inject(method = "tick", at = @At("HEAD"))
    private void onTickHeadCarryPassenger(CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // Only the local player is carried. Carriage seating is applied before the ship delta on
        // every tick.
        if ((Object)this != mc.field_1724) return;
        com.daldelin.airships.client.carriage.CarriageClient.carrySeated(mc);
        com.daldelin.airships.client.ships.ShipPositionPipeline.applyShipDeltaToLocalPassenger(mc);
    }

    // ── Position swap at sendMovementPackets ──
    @Inject(method = "sendMovementPackets", at = @At("HEAD"), cancellable = true)
    private void beforeSendMovementPackets(CallbackInfo ci) {
        if (com.daldelin.airships.client.phantom.PhantomClient.awaitingTeleport()) {
            // No movement packets while awaiting a teleport.
            ci.cancel();
            return;
        }
        class_746 player = (class_746)(Object)this;
        java.util.UUID playerUUID = player.method_5667();

        ShipPositionPipeline.PositionResult result =
            ShipPositionPipeline.getPlayerWorldPosition(playerUUID, 0.0f, false);

        if (result == null) return;

        // Save current deck-space position, send vanilla packet with world-space position
        tempSavedPos = player.method_19538();
        player.method_23327(result.worldPos.field_1352, result.worldPos.field_1351, result.worldPos.field_1350);

    }

    /**
     * Restores the saved position and clears it. A tick with no ship result saved nothing, so the
     * player is left untouched.
     */
    @Inject(method = "sendMovementPackets", at = @At("RETURN"))
    private void afterSendMovementPackets(CallbackInfo ci) {
        if (tempSavedPos != null) {
            class_746 player = (class_746)(Object)this;
            player.method_23327(tempSavedPos.field_1352, tempSavedPos.field_1351, tempSavedPos.field_1350);
            tempSavedPos = null;
        }
    }

    // ── Prevent local physics for driver (HEAD) ──
    @Inject(method = "tickMovement", at = @At("HEAD"), cancellable = true)
    private void onTickMovementHead(CallbackInfo ci) {
        class_746 player = (class_746)(Object)this;
        // Cancel if we are the local player AND either we have a controlled ship OR we are seated
        // on a carriage.
        if (player == class_310.method_1551().field_1724 &&
            (ShipPacketHandler.getControlledShipId() != null
                || com.daldelin.airships.client.carriage.CarriageClient.seated(player.method_5667()))) {
            // Cancelling at HEAD skips all of vanilla tickMovement, and the TAIL handler below
            // doesn't run on those ticks either.
            ci.cancel();
        }
    }

    // ── Passenger animation (TAIL) ──
    @Inject(method = "tickMovement", at = @At("TAIL"))
    private void onTickMovementTail(CallbackInfo ci) {
        class_746 player = (class_746)(Object)this;
        java.util.UUID playerUUID = player.method_5667();

        ShipPacketHandler.PassengerPosCache cache =
            ShipPacketHandler.getOtherPlayersPositions().get(playerUUID);
        // Only non-captain passengers found in the cache under this player's UUID get the settled
        // animation.
        if (cache != null && !cache.isCaptain && cache.shipId != null) {
            // Any nonzero movement input on either axis counts as walking.
            boolean isWalking = player.field_3913.field_3905 != 0.0f || player.field_3913.field_3907 != 0.0f;
            if (!isWalking) {
                // Stop the walking animation while standing still on a ship
                player.field_42108.method_48567(0.0f);
                player.field_5973 = 0.0f;
                player.field_6039 = 0.0f;
            }

            // Keep the body yaw aligned with the player's yaw.
            player.field_6283 = player.method_36454();
            // The previous-value pair is copied the same way as the current one.
            player.field_6220 = player.field_5982;
        }
    }
}

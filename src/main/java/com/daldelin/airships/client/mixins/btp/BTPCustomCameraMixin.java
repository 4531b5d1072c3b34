/*
 * Stops the Better Third Person CustomCamera from ticking or handling movement input while
 * ShipUtils.isLocalPlayerOnShip() returns true. It does the same job for the camera object that
 * the manager mixin does for the manager.
 */
package com.daldelin.airships.client.mixins.btp;

import com.daldelin.airships.client.ships.ShipUtils;

import io.socol.betterthirdperson.api.TickPhase;
import io.socol.betterthirdperson.api.adapter.IMovementInputAdapter;
import io.socol.betterthirdperson.api.adapter.IPlayerAdapter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

@Mixin(targets = "io.socol.betterthirdperson.api.CustomCamera", remap = false)
public class BTPCustomCameraMixin {

	/**
	 * Both injections cancel at the method head, so the camera's state is simply not updated while
	 * the player is on a ship.
	 */
	@Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false)
	private void onTick(TickPhase tickPhase, IPlayerAdapter playerAdapter, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		if (ShipUtils.isLocalPlayerOnShip()) {
			ci.cancel();
		}
	}

	@Inject(method = "handleMovementInputs", at = @At("HEAD"), cancellable = true, remap = false)
	private void onHandleMovementInputs(IMovementInputAdapter movementInputAdapter, TickPhase tickPhase, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		if (ShipUtils.isLocalPlayerOnShip()) {
			ci.cancel();
		}
	}
}

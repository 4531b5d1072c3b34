/*
 * Turns off the Better Third Person custom camera while ShipUtils.isLocalPlayerOnShip() returns
 * true. It does this by injecting at the head of five CustomCameraManager methods. The condition
 * is checked again on every call and nothing is stored, so the library's normal behaviour comes
 * back as soon as the check returns false.
 */
package com.daldelin.airships.client.mixins.btp;

import com.daldelin.airships.client.ships.ShipUtils;

import io.socol.betterthirdperson.api.TickPhase;
import io.socol.betterthirdperson.api.adapter.IMovementInputAdapter;
import io.socol.betterthirdperson.api.adapter.IPlayerAdapter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * The target class is given as a string and remap is false, because these are the library's own
 * class and method names rather than Minecraft names that need mapping.
 */
@Mixin(targets = "io.socol.betterthirdperson.api.CustomCameraManager", remap = false)
public class BTPCameraManagerMixin {

	@Inject(method = "hasCustomCamera", at = @At("HEAD"), cancellable = true, remap = false)
	private void onHasCustomCamera(org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
		if (ShipUtils.isLocalPlayerOnShip()) {
			// Setting a return value also cancels the call, so the original method body never runs
			// and callers see that no custom camera is active.
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "onRenderTickStart", at = @At("HEAD"), cancellable = true, remap = false)
	private void onOnRenderTickStart(IPlayerAdapter playerAdapter, float tickDelta, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		if (ShipUtils.isLocalPlayerOnShip()) {
			// Cancelling at HEAD returns from the void method before any of its body runs; when
			// the check is false the method runs unchanged.
			ci.cancel();
		}
	}

	@Inject(method = "onInputEvents", at = @At("HEAD"), cancellable = true, remap = false)
	private void onOnInputEvents(IPlayerAdapter playerAdapter, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		if (ShipUtils.isLocalPlayerOnShip()) {
			ci.cancel();
		}
	}

	@Inject(method = "onPlayerTick", at = @At("HEAD"), cancellable = true, remap = false)
	private void onPlayerTick(IPlayerAdapter playerAdapter, TickPhase tickPhase, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		if (ShipUtils.isLocalPlayerOnShip()) {
			ci.cancel();
		}
	}

	@Inject(method = "handleMovementInputs", at = @At("HEAD"), cancellable = true, remap = false)
	private void onHandleMovementInputs(IPlayerAdapter playerAdapter, IMovementInputAdapter movementInputAdapter, TickPhase tickPhase, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		if (ShipUtils.isLocalPlayerOnShip()) {
			ci.cancel();
		}
	}
}

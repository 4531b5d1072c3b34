/*
 * Hooks the tick method of class_1309 so that class_742 entities that are not class_746, and whose
 * UUID maps in ShipRegistry.otherPlayersPositions to a cache naming a ship, follow ship data
 * instead of their own movement. At the head of tick two shadowed counters are zeroed. The
 * method_6007 call is skipped while the cache is at most 5000 ms old. At the tail the entity is
 * placed, animated and rotated from the cache and the ship's control point and yaw.
 */
package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.client.ships.ShipUtils;

import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_742;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public class LivingEntityShipMixin {

	@Shadow private int field_6210;
	@Shadow private int field_6265;

	@Inject(method = "tick", at = @At("HEAD"))
	private void suppressVanillaTracking(CallbackInfo ci) {
		class_1309 self = (class_1309)(Object)this;
		if (!(self instanceof class_742)) return;
		if (self instanceof class_746) return;

		class_742 player = (class_742)(Object)this;
		UUID uuid = player.method_5667();
		ShipPacketHandler.PassengerPosCache cache = ShipRegistry.otherPlayersPositions.get(uuid);
		// A cache without a shipId means the player is not on a ship; this hook has no staleness
		// check, so the counters are zeroed even for old data.
		if (cache == null || cache.shipId == null) return;

		field_6210 = 0;
		field_6265 = 0;
	}

	@Redirect(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/LivingEntity;tickMovement()V"))
	private void redirectTickMovement(class_1309 self) {
		if (self instanceof class_742 && !(self instanceof class_746)) {
			UUID uuid = self.method_5667();
			ShipPacketHandler.PassengerPosCache cache = ShipRegistry.otherPlayersPositions.get(uuid);
			if (cache != null && cache.shipId != null) {
				long staleMs = System.currentTimeMillis() - cache.lastUpdateTime;
				// The bound is inclusive: data exactly 5000 ms old still skips the call and 5001
				// ms runs it, matching the tail hook, which returns only above 5000.
				if (staleMs <= 5000) {
					return; // Player is on ship, skip all vanilla AI
				}
			}
		}
		self.method_6007(); // Other entities, the local player, or stale data
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void positionOtherPlayerOnShip(CallbackInfo ci) {
		class_1309 self = (class_1309)(Object)this;
		if (!(self instanceof class_742)) return;
		if (self instanceof class_746) return;

		class_742 player = (class_742)(Object)this;
		UUID uuid = player.method_5667();
		ShipPacketHandler.PassengerPosCache cache = ShipRegistry.otherPlayersPositions.get(uuid);

		if (cache == null || cache.shipId == null) return;

		// Staleness check
		long now = System.currentTimeMillis();
		if (now - cache.lastUpdateTime > 5000) return;

		ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(cache.shipId);
		if (ship == null || ship.controlPoint == null) return;

		// Compute target position
		class_243 relPos = cache.targetRelativePosition;
		// Only the captain falls back to the ship's controlOffset; other players without a
		// relative position are not placed this tick.
		if (relPos == null) {
			if (cache.isCaptain) {
				relPos = ship.controlOffset;
			} else {
				return;
			}
		}

		// Captain stands one block below the stored offset
		if (cache.isCaptain) {
			// For example, a captain offset of (2, 3, 0) becomes (2, 2, 0) before rotation.
			relPos = new class_243(relPos.field_1352, relPos.field_1351 - 1.0, relPos.field_1350);
		}

		// The offset is in ship space, so it is rotated by the ship's yaw and then added to the
		// control point to give the world position.
		class_243 rotated = ShipUtils.rotateVector(relPos, ship.yaw);
		class_243 worldPos = ship.controlPoint.method_1019(rotated);

		// Write position fields directly
		player.method_5814(worldPos.field_1352, worldPos.field_1351, worldPos.field_1350);
		// Each of these x, y, z groups gets the same coordinates passed to method_5814.
		player.field_6014 = worldPos.field_1352;
		player.field_6036 = worldPos.field_1351;
		player.field_5969 = worldPos.field_1350;
		player.field_6038 = worldPos.field_1352;
		player.field_5971 = worldPos.field_1351;
		player.field_5989 = worldPos.field_1350;

		// Walking animation
		if (!cache.isCaptain && cache.isMoving) {
			player.field_42108.method_48568(0.7f, 0.4f);
		} else {
			player.field_42108.method_48567(0.0f);
		}
		player.field_5973 = 0;
		player.field_6039 = 0;

		// Rotation
		float worldYaw = cache.targetYaw + (float)ship.yaw;
		player.field_6241 = worldYaw;
		player.field_6259 = worldYaw;
		player.field_6283 = worldYaw;
		player.field_6220 = worldYaw;
		player.method_36457(cache.targetPitch);
		player.field_6004 = cache.targetPitch;

		player.method_18799(class_243.field_1353);
	}

}

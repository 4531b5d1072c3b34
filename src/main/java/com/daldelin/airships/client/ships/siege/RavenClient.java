/*
 * Keeps a client-side table of raven birds per ship, fed by server state packets and drawn each
 * frame with GeckoLib animation. onState and onClear decode on the calling thread, then queue the
 * table change onto the client thread; each task is dropped if the world or the generation counter
 * changed in between, so clear() also invalidates packets already queued. Between packets each
 * bird interpolates from its last shown pose to the new sample over 100 ms, while perched birds
 * follow their ship's current pose. tick prunes birds silent for over three seconds, render draws
 * the visible ones, and tryHit ray-tests them against the player's look to send an attack request.
 */
package com.daldelin.airships.client.ships.siege;

import com.daldelin.airships.client.network.ShipPayloads;
import com.daldelin.airships.client.ships.ShipBlockRaycast;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.client.ships.ShipRockingPose;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1268;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public final class RavenClient {
	/**
	 * State codes as sent in each bird sample; only PERCHED, ORBIT, RETURN and DEAD change
	 * behaviour here.
	 */
	private static final int ORBIT = 0;
	private static final int APPROACH = 1;
	private static final int PERCHED = 2;
	private static final int CHASE = 3;
	private static final int RETURN = 4;
	private static final int DEAD = 5;
	/**
	 * Birds with no sample for longer than this are hidden by visible() and removed by tick().
	 */
	private static final long STALE_MS = 3_000L;
	private static final double INTERPOLATION_MS = 100D;

	private static final Map<Integer, Raven> ravens = new HashMap<>();
	private static class_638 trackedWorld;
	/**
	 * Bumped by clear(); onState and onClear compare it against the value read when the packet
	 * arrived.
	 */
	private static volatile long generation;

	private RavenClient() {
	}

	/**
	 * One bird: previous* fields hold the pose shown when the latest sample arrived, the plain
	 * fields hold that sample, and fraction() blends between them.
	 */
	public static final class Raven implements GeoAnimatable {
		final int id;
		final String shipId;
		final double wingPhase;
		class_243 previousPosition;
		class_243 position;
		float previousYaw;
		float previousPitch;
		float previousRoll;
		float yaw;
		float pitch;
		float roll;
		float previousLocalYaw;
		float localYaw;
		double localX;
		double localY;
		double localZ;
		int state;
		byte attackSeq;
		byte hurtSeq;
		long receivedAt;
		long attackAt = Long.MIN_VALUE;
		long hurtAt = Long.MIN_VALUE;
		double clock;
		double lastGlobal = Double.NaN;
		double animationSpeed = 1D;
		private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);

		Raven(String shipId, Incoming incoming, long now) {
			this.id = incoming.id;
			this.shipId = shipId;
			// Spreads birds over a 0 to 9.99 tick phase, e.g. id 7 gives 371 / 100 = 3.71; it
			// seeds the animation clock and offsets the flapping loop.
			this.wingPhase = (Math.floorMod(incoming.id * 53L, 1000)) / 100D;
			this.clock = wingPhase;
			this.previousPosition = this.position = incoming.position;
			this.previousYaw = this.yaw = class_3532.method_15393(incoming.yaw);
			this.previousPitch = this.pitch = incoming.pitch;
			this.previousRoll = this.roll = incoming.roll;
			this.previousLocalYaw = this.localYaw = class_3532.method_15393(incoming.localYaw);
			this.attackSeq = incoming.attackSeq;
			this.hurtSeq = incoming.hurtSeq;
			updateFields(incoming, now);
		}

		/**
		 * Time since the last sample over the 100 ms window, clamped to 0..1: 50 ms after receipt
		 * gives 0.5, and anything past 100 ms holds the final pose.
		 */
		private float fraction(long now) {
			return (float) class_3532.method_15350((now - receivedAt) / INTERPOLATION_MS, 0D, 1D);
		}

		/**
		 * A perched bird whose ship is known is placed from its ship-local offset through the
		 * ship's render pose, so it rides the ship's rocking instead of the sampled world
		 * position.
		 */
		class_243 positionAt(long now, float tickDelta) {
			ShipPacketHandler.ActiveShipClient ship = perchShip();
			if (ship != null) {
				return ShipRockingPose.renderPose(ship, tickDelta).toWorld(localX, localY, localZ);
			}
			return previousPosition.method_35590(position, fraction(now));
		}

		float yawAt(long now) {
			return class_3532.method_17821(fraction(now), previousYaw, yaw);
		}

		float pitchAt(long now) {
			return class_3532.method_16439(fraction(now), previousPitch, pitch);
		}

		float rollAt(long now) {
			return class_3532.method_17821(fraction(now), previousRoll, roll);
		}

		float localYawAt(long now) {
			return class_3532.method_17821(fraction(now), previousLocalYaw, localYaw);
		}

		boolean perched() {
			return state == PERCHED;
		}

		/**
		 * Null unless the bird is perched and its ship is registered with a control point; callers
		 * fall back to world-space interpolation in that case.
		 */
		ShipPacketHandler.ActiveShipClient perchShip() {
			if (!perched()) return null;
			ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
			return ship == null || ship.controlPoint == null ? null : ship;
		}

		/**
		 * Birds of an unregistered ship are still shown; only a registered ship that is not
		 * visible hides them.
		 */
		boolean visible(long now) {
			if (now - receivedAt > STALE_MS) return false;
			ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
			return ship == null || ship.visible;
		}

		float hurtAmount(long now) {
			if (hurtAt == Long.MIN_VALUE) return 0F;
			// Fades linearly from 1 at the hit to 0 after 260 ms.
			return 1F - class_3532.method_15363((now - hurtAt) / 260F, 0F, 1F);
		}

		float attackTilt(long now) {
			if (attackAt == Long.MIN_VALUE || perched()) return 0F;
			// A 240 ms half-sine pulse of up to 8 degrees, peaking at 120 ms; zero while perched
			// or outside the window.
			float t = (now - attackAt) / 240F;
			return t < 0F || t >= 1F ? 0F : 8F * (float) Math.sin(t * Math.PI);
		}

		void accept(Incoming incoming, long now, float tickDelta) {
			// The new start pose is whatever was on screen at this moment, so a sample arriving
			// mid-blend continues from there without a jump.
			previousPosition = positionAt(now, tickDelta);
			ShipPacketHandler.ActiveShipClient ship = perchShip();
			// Perched birds are shown at ship yaw plus local yaw, so their start yaw is rebuilt
			// the same way.
			previousYaw = ship == null
					? yawAt(now) : class_3532.method_15393((float) ship.getInterpolatedYaw(tickDelta) + localYawAt(now));
			previousPitch = pitchAt(now);
			previousRoll = rollAt(now);
			previousLocalYaw = perched() ? localYawAt(now) : class_3532.method_15393(incoming.localYaw);
			// Squared distance above 256 means a move over 16 blocks; the bird then snaps instead
			// of sliding across the gap.
			if (previousPosition.method_1025(incoming.position) > 256D) {
				previousPosition = incoming.position;
				previousYaw = class_3532.method_15393(incoming.yaw);
				previousPitch = incoming.pitch;
				previousRoll = incoming.roll;
			}
			// The sequence bytes only need to differ from the last seen value; any change restarts
			// the tilt or hurt timer.
			if (attackSeq != incoming.attackSeq) attackAt = now;
			if (hurtSeq != incoming.hurtSeq) hurtAt = now;
			attackSeq = incoming.attackSeq;
			hurtSeq = incoming.hurtSeq;
			position = incoming.position;
			yaw = class_3532.method_15393(incoming.yaw);
			pitch = incoming.pitch;
			roll = incoming.roll;
			localYaw = class_3532.method_15393(incoming.localYaw);
			updateFields(incoming, now);
		}

		private void updateFields(Incoming incoming, long now) {
			state = incoming.state;
			localX = incoming.localX;
			localY = incoming.localY;
			localZ = incoming.localZ;
			receivedAt = now;
			// Flying birds animate at 0.8 to 1.6 times speed from their sampled speed, times a
			// per-id factor of 0.94 to 1.06; e.g. speed 0.4 and id 7 give 1.1 * 0.94 = 1.034.
			// Perched birds stay at 1.
			animationSpeed = perched() ? 1D : class_3532.method_15350(0.8D + incoming.speed * 0.75D, 0.8D, 1.6D)
					* (0.94D + Math.floorMod(id, 7) * 0.02D);
		}

		@Override
		public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
			controllers.add(new AnimationController<>(this, "main", 3, animationState -> {
				// Orbiting or returning birds with a level pitch glide for the part of each
				// 120-tick cycle above 88, about 31 ticks, with the cycle shifted per id.
				boolean glide = (state == ORBIT || state == RETURN) && Math.abs(pitch) < 14F
						&& Math.floorMod(((long) clock) + id * 17L, 120) > 88;
				String animation = perched() ? "standing" : glide ? "gliding" : "flapping";
				animationState.getController().setAnimation(RawAnimation.begin().thenLoop(animation));
				return PlayState.CONTINUE;
			}) {
				// Offsets the flapping loop per bird so wings do not beat in sync.
				@Override
				protected double adjustTick(double tick) {
					double adjusted = super.adjustTick(tick);
					if (getAnimationState() != State.RUNNING || currentAnimation == null
							|| !"flapping".equals(currentAnimation.animation().name())) return adjusted;
					double length = currentAnimation.animation().length();
					// Only a running flapping loop is shifted; a non-positive length would make
					// the modulo meaningless, so it is left alone.
					return length <= 0D ? adjusted : (adjusted + wingPhase) % length;
				}
			});
		}

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() {
			return cache;
		}

		@Override
		public double getTick(Object object) {
			class_310 client = class_310.method_1551();
			double global = client.field_1687 == null ? 0D
					: client.field_1687.method_8510() + client.method_60646().method_60637(false);
			// The baseline resets on first use, when world time goes backwards, or on a jump over
			// 20 ticks, so such gaps add nothing to the clock instead of a burst.
			if (Double.isNaN(lastGlobal) || global < lastGlobal || global - lastGlobal > 20D) {
				lastGlobal = global;
			}
			// Advancing a private clock by elapsed ticks times animationSpeed lets each bird's
			// animation rate change without a jump in animation position.
			clock += (global - lastGlobal) * animationSpeed;
			lastGlobal = global;
			return clock;
		}
	}

	/**
	 * Flattened copy of one packet bird, made on the receiving thread so the queued task does not
	 * read the packet.
	 */
	private record Incoming(int id, boolean alive, class_243 position, float yaw, float pitch, float roll, float speed,
			int state, byte attackSeq, byte hurtSeq, double localX, double localY, double localZ, float localYaw) {

		private Incoming(RavenStatePacket.Bird bird) {
			this(bird.id(), bird.alive(), new class_243(bird.x(), bird.y(), bird.z()), bird.yaw(), bird.pitch(),
					bird.roll(), bird.speed(), bird.state(), bird.attackSeq(), bird.hurtSeq(),
					bird.localX(), bird.localY(), bird.localZ(), bird.localYaw());
		}
	}

	public static void onState(class_2540 buffer, class_310 client) {
		class_638 packetWorld = client.field_1687;
		long packetGeneration = generation;
		var packet = RavenStatePacket.decode(buffer.nioBuffer());
		if (packet == null) return;
		String shipId = packet.shipId();
		List<Incoming> samples = packet.birds().stream().map(Incoming::new).toList();
		client.execute(() -> {
			// A sample for an old world or from before clear() is discarded.
			if (packetWorld == null || client.field_1687 != packetWorld || generation != packetGeneration) return;
			syncWorld(client);
			long now = now();
			float tickDelta = client.method_60646().method_60637(false);
			Set<Integer> seen = new HashSet<>();
			for (Incoming sample : samples) {
				Raven bird = ravens.get(sample.id);
				if (!sample.alive || sample.state == DEAD) {
					// Only removed when the dead id belongs to this ship, so a packet cannot
					// delete another ship's bird with the same id.
					if (bird != null && bird.shipId.equals(shipId)) ravens.remove(sample.id);
					continue;
				}
				seen.add(sample.id);
				// An id last seen on another ship is replaced, not blended, so it does not slide
				// across from the old ship.
				if (bird == null || !bird.shipId.equals(shipId)) {
					ravens.put(sample.id, new Raven(shipId, sample, now));
				} else {
					bird.accept(sample, now, tickDelta);
				}
			}
			// Each packet is the full roster for its ship: birds of this ship absent from it are
			// dropped.
			ravens.values().removeIf(bird -> bird.shipId.equals(shipId) && !seen.contains(bird.id));
		});
	}

	public static void onClear(class_2540 buffer, class_310 client) {
		class_638 packetWorld = client.field_1687;
		long packetGeneration = generation;
		String shipId = RavenStatePacket.decodeClear(buffer.nioBuffer());
		if (shipId == null) return;
		client.execute(() -> {
			if (client.field_1687 != packetWorld || generation != packetGeneration) return;
			removeShip(shipId);
		});
	}

	public static void clear() {
		ravens.clear();
		trackedWorld = null;
		// Invalidates onState and onClear tasks that were queued before the clear.
		generation++;
	}

	public static void removeShip(String shipId) {
		ravens.values().removeIf(bird -> bird.shipId.equals(shipId));
	}

	public static void tick(class_310 client) {
		syncWorld(client);
		long now = now();
		ravens.values().removeIf(bird -> now - bird.receivedAt > STALE_MS);
	}

	private static void syncWorld(class_310 client) {
		// A world change empties the table, so birds never carry over between worlds.
		if (trackedWorld != client.field_1687) {
			ravens.clear();
			trackedWorld = client.field_1687;
		}
	}

	public static void render(WorldRenderContext context) {
		class_310 client = class_310.method_1551();
		syncWorld(client);
		if (client.field_1687 == null || ravens.isEmpty()) return;
		class_4587 matrices = context.matrixStack();
		if (matrices == null) return;
		class_4597 buffers = client.method_22940().method_23000();
		class_243 camera = context.camera().method_19326();
		float tickDelta = context.tickCounter().method_60637(false);
		long now = now();

		for (Raven bird : ravens.values()) {
			if (!bird.visible(now)) continue;
			class_243 pos = bird.positionAt(now, tickDelta);
			// Birds more than 128 blocks from the camera are skipped; the check uses squared
			// distance.
			if (pos.method_1025(camera) > 128D * 128D) continue;
			// Light is sampled 0.3 above the feet, the same point used as the bird's centre
			// elsewhere.
			int light = class_761.method_23794(client.field_1687,
					class_2338.method_49638(pos.method_1031(0D, 0.3D, 0D)));

			matrices.method_22903();
			try {
				matrices.method_22904(pos.field_1352 - camera.field_1352, pos.field_1351 - camera.field_1351,
						pos.field_1350 - camera.field_1350);
				ShipPacketHandler.ActiveShipClient perchShip = bird.perchShip();
				// A perched bird is turned by ship yaw, rocking pitch and rocking roll, then its
				// local yaw, matching the pose that placed it.
				if (perchShip != null) {
					matrices.method_22907(class_7833.field_40716.rotationDegrees((float) -perchShip.getInterpolatedYaw(tickDelta)));
					matrices.method_22907(class_7833.field_40714.rotationDegrees(perchShip.getRockingPitch(tickDelta)));
					matrices.method_22907(class_7833.field_40718.rotationDegrees(perchShip.getRockingRoll(tickDelta)));
					matrices.method_22907(class_7833.field_40716.rotationDegrees(180F - bird.localYawAt(now)));
				} else {
					matrices.method_22907(class_7833.field_40716.rotationDegrees(180F - bird.yawAt(now)));
					// Pitch, attack tilt and roll pivot about a point 0.3 above the feet, then the
					// offset is undone.
					matrices.method_22904(0D, 0.3D, 0D);
					matrices.method_22907(class_7833.field_40714.rotationDegrees(-bird.pitchAt(now) + bird.attackTilt(now)));
					matrices.method_22907(class_7833.field_40718.rotationDegrees(-bird.rollAt(now)));
					matrices.method_22904(0D, -0.3D, 0D);
				}
				RavenRenderer.draw(matrices, buffers, bird, light, tickDelta);
			} finally {
				// Popping in finally keeps the stack balanced if drawing throws.
				matrices.method_22909();
			}
		}
	}

	public static boolean tryHit(class_310 client) {
		syncWorld(client);
		if (client.field_1687 == null || client.field_1724 == null || client.field_1724.method_7325() || ravens.isEmpty()) return false;
		class_243 eye = client.field_1724.method_33571();
		class_243 look = client.field_1724.method_5828(1F);
		// Reach is 5 blocks when method_7337 holds, otherwise 3.5; closest is then shortened to
		// the nearest block, ship hull or targeted entity, so a bird behind any of them is not
		// hit.
		double closest = client.field_1724.method_7337() ? 5D : 3.5D;
		class_3965 block = client.field_1687.method_17742(new class_3959(eye, eye.method_1019(look.method_1021(closest)),
				class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724));
		if (block.method_17783() != class_239.class_240.field_1333) closest = eye.method_1022(block.method_17784());
		long now = now();
		float tickDelta = client.method_60646().method_60637(false);
		ShipBlockRaycast.Result hull = ShipBlockRaycast.raycastFresh(client, tickDelta);
		if (hull != null) closest = Math.min(closest, eye.method_1022(hull.hitPosition));
		if (client.field_1765 instanceof class_3966 entity) {
			closest = Math.min(closest, eye.method_1022(entity.method_17784()));
		}
		Raven selected = null;
		for (Raven bird : ravens.values()) {
			if (!bird.visible(now)) continue;
			ShipPacketHandler.ActiveShipClient ship = bird.perchShip();
			class_243 center = ship == null ? bird.positionAt(now, tickDelta).method_1031(0D, 0.3D, 0D)
					: ShipRockingPose.renderPose(ship, tickDelta).toWorld(bird.localX, bird.localY + 0.3D, bird.localZ);
			// Each bird is a sphere of radius 0.42 around its centre; the nearest hit within reach
			// wins.
			double hit = raySphere(eye, look, center, 0.42D);
			if (hit >= 0D && hit < closest) {
				closest = hit;
				selected = bird;
			}
		}
		if (selected == null) return false;
		class_2540 packet = new class_2540(Unpooled.buffer());
		// Request is one byte 9 followed by the bird id; the hand swing is played locally right
		// after sending.
		packet.method_52997(9);  // siege attack request
		packet.method_53002(selected.id);
		ShipPayloads.sendSiege(packet);
		client.field_1724.method_6104(class_1268.field_5808);
		return true;
	}

	/** Distance along the ray to the sphere: 0 when the eye is inside, -1 on a miss. */
	private static double raySphere(class_243 eye, class_243 direction, class_243 center, double radius) {
		// Assumes a unit-length direction. Example: eye at the origin looking along +z, centre
		// (0,0,2), radius 0.42: b = -2, c = 4 - 0.1764 = 3.8236, discriminant 0.1764, hit = 2 -
		// 0.42 = 1.58.
		class_243 offset = eye.method_1020(center);
		double b = offset.method_1026(direction);
		double c = offset.method_1027() - radius * radius;
		if (c <= 0D) return 0D;
		double discriminant = b * b - c;
		if (discriminant < 0D) return -1D;
		double hit = -b - Math.sqrt(discriminant);
		// A negative hit means the sphere lies behind the eye, which counts as a miss.
		return hit >= 0D ? hit : -1D;
	}

	static long now() {
		// Milliseconds from the monotonic nanosecond clock, so wall-clock changes do not disturb
		// interpolation or staleness.
		return System.nanoTime() / 1_000_000L;
	}
}

package com.daldelin.airships.client.carriage;

import com.daldelin.airships.carriage.CarriageGeometry;
import com.daldelin.airships.carriage.CarriageLayout;
import com.daldelin.airships.carriage.CarriageMotionWire;
import com.daldelin.airships.carriage.CarriageProfile;
import com.daldelin.airships.carriage.CarriageState;
import com.daldelin.airships.carriage.CarriageWire;
import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.compat.FurnitureCompat;
import com.daldelin.airships.client.ships.ShipBlockRaycast;
import com.daldelin.airships.client.ships.ShipCollisionManager;
import com.daldelin.airships.client.ships.ShipControlHandler;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipPlayerController;
import com.daldelin.airships.client.ships.ShipRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class CarriageClient {
	/**
	 * Snapshots expire after 8 seconds of client time, or after 8 server beats once beats are
	 * arriving.
	 */
	private static final long SNAPSHOT_TTL_MS = 8_000;
	private static final long SNAPSHOT_TTL_BEATS = 8;
	// Counts server beats, at most one per 20 ticks of world age; restarts when world age goes back.
	private static long serverBeats;
	private static long lastBeatAge = Long.MIN_VALUE;
	private static final Map<UUID, Seated> seatsByPlayer = new HashMap<>();
	/**
	 * A reused output buffer with room for 256 boxes of 6 doubles each.
	 */
	private static final double[] supportBoxes = new double[256 * 6];
	private static boolean wasSneak;
	private static String carriedSeatShip;
	private static double carriedSeatYaw;

	private CarriageClient() {
	}

	public static void serverBeat(long worldAge) {
		if (!class_310.method_1551().method_18854()) {
			return;
		}
		// The first beat, or a world age that went backwards, sets a new baseline and counts one
		// beat.
		if (lastBeatAge == Long.MIN_VALUE || worldAge < lastBeatAge) {
			lastBeatAge = worldAge;
			serverBeats++;
			return;
		}
		// Only ages at least 20 ticks past the baseline count, so ages 100, 110 and 120 add beats
		// at 100 and 120 only.
		if (worldAge - lastBeatAge >= 20) {
			lastBeatAge = worldAge;
			serverBeats++;
		}
	}

	// Counts in server beats once any have arrived, otherwise in client wall time.
	private static boolean expired(long beat, long millis, long now) {
		if (serverBeats == 0) {
			return now - millis > SNAPSHOT_TTL_MS;
		}
		// For example, with a snapshot stamped at beat 10, it expires once the count reaches 19.
		return serverBeats - beat > SNAPSHOT_TTL_BEATS;
	}

	public static void clear() {
		seatsByPlayer.clear();
		wasSneak = false;
		carriedSeatShip = null;
		// Resetting to 0 switches expiry back to wall-clock time until beats arrive again.
		serverBeats = 0;
		lastBeatAge = Long.MIN_VALUE;
		CarriageCabinControls.reset();
		CarriageSounds.clear();
	}

	/**
	 * Drops every trace of the carriage: its ship entry, its seats, the passenger caches that
	 * point at it, and control if it was driven. The collision and raycast caches are invalidated
	 * so its boxes stop being used.
	 */
	private static void forget(String id) {
		CarriageSounds.forget(id);
		ShipRegistry.ships.remove(id);
		seatsByPlayer.entrySet().removeIf(e -> id.equals(e.getValue().ship()));
		ShipRegistry.otherPlayersPositions.entrySet().removeIf(e -> id.equals(e.getValue().shipId));
		if (id.equals(ShipRegistry.getControlledShipId())) {
			ShipRegistry.setControlledShipId(null);
			ShipControlHandler.resetState();
		}
		ShipCollisionManager.invalidateCache();
		ShipBlockRaycast.invalidateCache();
	}

	private static void indexSeats(String id, List<CarriageWire.Seat> seats, long now) {
		// Replaces this ship's seats as a whole. A player seated here overwrites any older entry
		// from another ship.
		seatsByPlayer.entrySet().removeIf(e -> id.equals(e.getValue().ship()));
		for (var seat : seats) {
			seatsByPlayer.put(seat.player(), new Seated(id, seat, serverBeats, now));
		}
	}

	public static void register() {
		CarriageAnimationCompat.register();
		CarriageCabinControls.register();
		// Registered in both directions because send() uses the same channel to send actions.
		PayloadTypeRegistry.playC2S().register(Payload.ID, Payload.CODEC);
		PayloadTypeRegistry.playS2C().register(Payload.ID, Payload.CODEC);
		ClientPlayNetworking.registerGlobalReceiver(Payload.ID, (payload, context) ->
			context.client().execute(() -> receive(payload.bytes())));
		PayloadTypeRegistry.playS2C().register(ModelsPayload.ID, ModelsPayload.CODEC);
		// Accepted and discarded. The codec skips the whole body.
		ClientPlayNetworking.registerGlobalReceiver(ModelsPayload.ID, (payload, context) -> { });
		PayloadTypeRegistry.playS2C().register(MotionPayload.ID, MotionPayload.CODEC);
		ClientPlayNetworking.registerGlobalReceiver(MotionPayload.ID, (payload, context) -> context.client().execute(() -> {
			try {
				CarriageMotionWire.Snapshot data = CarriageMotionWire.read(payload.bytes());
				ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(data.id());
				// Motion for an unknown ship or one without a carriage is dropped, not buffered.
				if (ship != null && ship.carriage != null) {
					ship.carriage.acceptRig(data.frame());
				}
			} catch (IOException | IllegalArgumentException e) {
				DaldelinAirshipsClient.LOGGER.warn("Rejected carriage motion: {}", e.getMessage());
			}
		}));
	}

	public static void send(int action, String id, int side) {
		// Actions are silently dropped when the channel is unavailable or encoding fails.
		if (!ClientPlayNetworking.canSend(Payload.ID)) {
			return;
		}
		try {
			ClientPlayNetworking.send(new Payload(CarriageWire.action(action, id, side)));
		} catch (IOException ignored) {
		}
	}

	private static void receive(byte[] bytes) {
		try {
			// Type 1 is a removal action. Everything else must parse as a snapshot.
			if (CarriageWire.type(bytes) == CarriageWire.REMOVE) {
				forget(CarriageWire.readAction(bytes).id());
				return;
			}
			CarriageWire.Snapshot packet = CarriageWire.readSnapshot(bytes);
			// A snapshot can be the first sign of a ship, so an entry with no blocks is created
			// for it.
			ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.computeIfAbsent(packet.id(), id -> {
				ShipPacketHandler.ActiveShipClient active = new ShipPacketHandler.ActiveShipClient();
				active.shipId = id;
				active.blocks = List.of();
				return active;
			});
			boolean fresh = ship.carriage == null;
			if (fresh) {
				ship.carriage = new CarriageVisual();
			}
			CarriageVisual visual = ship.carriage;
			List<CarriageWire.Seat> old = visual.seats;
			// A door change bumps the revision so boxes() rebuilds its cached collision.
			if (visual.state.left != packet.state().left || visual.state.right != packet.state().right) {
				ship.blocksRevision++;
			}
			// The old values are kept for interpolation and must be copied before the state is
			// overwritten.
			visual.previousLeft = visual.state.left;
			visual.previousRight = visual.state.right;
			visual.previousDistance = visual.state.distance;
			visual.state = packet.state();
			visual.seats = packet.seats();
			visual.speed = packet.speed();
			indexSeats(packet.id(), packet.seats(), System.currentTimeMillis());
			visual.received = System.nanoTime();
			visual.updatedBeat = serverBeats;
			visual.updatedMillis = System.currentTimeMillis();
			FurnitureCompat.updateModelParts(packet.id(), 90.0 * visual.state.leftAngleFraction(), -90.0 * visual.state.rightAngleFraction());
			// On a new carriage the previous values equal the current ones, so nothing
			// interpolates from zero defaults.
			if (fresh) {
				visual.previousLeft = visual.state.left;
				visual.previousRight = visual.state.right;
				visual.previousDistance = visual.state.distance;
			}
			ship.previousControlPoint = ship.controlPoint;
			ship.previousYaw = ship.yaw;
			ship.controlPoint = vec(packet.pose().origin);
			ship.yaw = packet.pose().yaw;
			ship.orientation = "SOUTH";
			if (fresh) {
				ship.previousControlPoint = ship.controlPoint;
				ship.previousYaw = ship.yaw;
			}
			ship.acceptServerRocking((float) packet.pose().pitch, (float) packet.pose().roll, 0);
			ship.serverSpeed = packet.speed();
			ship.lastUpdateTime = System.currentTimeMillis();
			ship.visible = true;
			ship.playerHasAccess = packet.access();
			ship.chestsLocked = packet.locked();
			ship.addPositionToBuffer(ship.controlPoint, ship.yaw, System.nanoTime());
			bounds(ship);
			CarriageSounds.snapshot(packet);
			// A rider who left this carriage loses the passenger cache only if it still points
			// here, because they may already be on another ship.
			for (var seat : old) {
				if (packet.seats().stream().noneMatch(s -> s.player().equals(seat.player()))) {
					var cache = ShipRegistry.otherPlayersPositions.get(seat.player());
					if (cache != null && packet.id().equals(cache.shipId)) {
						ShipRegistry.otherPlayersPositions.remove(seat.player());
					}
				}
			}
			for (var seat : packet.seats()) {
				var cache = ShipRegistry.otherPlayersPositions.computeIfAbsent(seat.player(), id -> new ShipPacketHandler.PassengerPosCache());
				boolean newSeat = old.stream().noneMatch(s -> s.player().equals(seat.player()));
				cache.shipId = packet.id();
				cache.isCaptain = seat.driver();
				cache.isMoving = false;
				// Driver targets are lifted by one block.
				cache.targetRelativePosition = vec(seat.feet()).method_1031(0, seat.driver() ? 1 : 0, 0);
				cache.prevTargetRelativePosition = cache.targetRelativePosition;
				cache.lastUpdateTime = System.currentTimeMillis();
				cache.offBlockTicks = 0;
				// A rider who just sat down snaps to the seat instead of sliding from a stale
				// position.
				if (newSeat) {
					cache.displayRelativePosition = cache.targetRelativePosition;
					cache.prevDisplayRelativePosition = cache.targetRelativePosition;
					cache.lastSeenTarget = cache.targetRelativePosition;
					cache.relPosLerpSteps = 0;
				}
			}
		} catch (IOException | IllegalArgumentException error) {
			DaldelinAirshipsClient.LOGGER.warn("Rejected carriage packet: {}", error.getMessage());
		}
	}

	public static class_243 vec(CarriageGeometry.Vec p) {
		return new class_243(p.x(), p.y(), p.z());
	}

	public static CarriageGeometry.Vec vec(class_243 p) {
		return new CarriageGeometry.Vec(p.field_1352, p.field_1351, p.field_1350);
	}

	public static CarriageWire.Seat seat(UUID uuid) {
		var value = seatsByPlayer.get(uuid);
		if (value == null) {
			return null;
		}
		// Stale entries, and entries for ships that are gone, are removed here on lookup.
		if (expired(value.beat, value.millis, System.currentTimeMillis()) || !ShipRegistry.ships.containsKey(value.ship)) {
			seatsByPlayer.remove(uuid);
			return null;
		}
		return value.seat;
	}

	public static boolean seated(UUID uuid) {
		return seat(uuid) != null;
	}

	public static void carrySeated(class_310 client) {
		if (client.field_1724 == null || client.field_1687 == null || !seated(client.field_1724.method_5667())) {
			carriedSeatShip = null;
			return;
		}
		var cache = ShipRegistry.otherPlayersPositions.get(client.field_1724.method_5667());
		ShipPacketHandler.ActiveShipClient ship = cache == null ? null : ShipRegistry.ships.get(cache.shipId);
		if (ship == null) {
			carriedSeatShip = null;
			return;
		}
		// The first call on a ship only records its yaw. Later calls turn the view by the ship's
		// wrapped yaw change, so going from 179 to -179 gives +2, not -358.
		if (ship.shipId.equals(carriedSeatShip)) {
			float delta = (float) class_3532.method_15338(ship.yaw - carriedSeatYaw);
			client.field_1724.method_36456(client.field_1724.method_36454() + delta);
			// The same change goes into the other yaw fields so interpolated frames do not swing
			// back.
			client.field_1724.field_5982 += delta;
			client.field_1724.field_3932 += delta;
			client.field_1724.field_3931 += delta;
		}
		carriedSeatShip = ship.shipId;
		carriedSeatYaw = ship.yaw;
		ShipPlayerController.positionPinnedPassenger(client.field_1724, ship.shipId);
	}

	public static void tick(class_310 client) {
		if (client.field_1724 == null || client.field_1687 == null) {
			clear();
			return;
		}
		long now = System.currentTimeMillis();
		// Iterates over a copy because forget() removes from the map.
		for (var entry : new ArrayList<>(ShipRegistry.ships.entrySet())) {
			var visual = entry.getValue().carriage;
			if (visual != null && expired(visual.updatedBeat, visual.updatedMillis, now)) {
				forget(entry.getKey());
			}
		}
		var seat = seat(client.field_1724.method_5667());
		// Sneak counts only while the camera is the player. It is edge-triggered, so holding it
		// sends one action.
		boolean sneak = client.method_1560() == client.field_1724 && client.field_1690.field_1832.method_1434();
		// Drivers are neither pinned nor able to dismount by sneaking here.
		if (seat != null && !seat.driver()) {
			var cache = ShipRegistry.otherPlayersPositions.get(client.field_1724.method_5667());
			if (cache != null) {
				if (sneak && !wasSneak) {
					send(CarriageWire.STAND, cache.shipId, 0);
				}
				ShipPlayerController.pinPassenger(client.field_1724, cache.shipId);
			}
		}
		wasSneak = sneak;
		CarriageCabinControls.tick(client);
		CarriageSounds.tick(client);
	}

	public static void bounds(ShipPacketHandler.ActiveShipClient ship) {
		CarriageGeometry.Box b = ship.carriage.profile().layout.bounds;
		// Padding is 0.4 horizontally, 0.2 below and 2.0 above. For example, an x span of 0 to 3
		// becomes -0.4 to 3.4.
		ship.aabbMinX = b.minX() - 0.4;
		ship.aabbMaxX = b.maxX() + 0.4;
		ship.aabbMinY = b.minY() - 0.2;
		ship.aabbMaxY = b.maxY() + 2.0;
		ship.aabbMinZ = b.minZ() - 0.4;
		ship.aabbMaxZ = b.maxZ() + 0.4;
		ship.aabbRevision = ship.layoutRevision;
	}

	public static List<class_238> boxes(ShipPacketHandler.ActiveShipClient ship) {
		CarriageVisual visual = ship.carriage;
		// Rebuilt only when the block revision changed, such as after a door moved.
		if (visual.collisionRevision != ship.blocksRevision || visual.collisionBoxes == null) {
			List<class_238> boxes = new ArrayList<>();
			CarriageState s = visual.state;
			for (CarriageGeometry.Box b : visual.profile().layout.collisionBoxes(s.leftAngleFraction(), s.rightAngleFraction())) {
				boxes.add(new class_238(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()));
			}
			visual.collisionBoxes = List.copyOf(boxes);
			visual.collisionRevision = ship.blocksRevision;
		}
		return visual.collisionBoxes;
	}

	public static boolean supported(ShipPacketHandler.ActiveShipClient ship, double x, double y, double z) {
		for (var b : boxes(ship)) {
			// Support allows 0.25 of horizontal slack and y from 0.22 below to 0.65 above the
			// box's field_1325.
			if (x >= b.field_1323 - 0.25 && x <= b.field_1320 + 0.25 && z >= b.field_1321 - 0.25 && z <= b.field_1324 + 0.25
					&& y >= b.field_1325 - 0.22 && y <= b.field_1325 + 0.65) {
				return true;
			}
		}
		double[] out = supportBoxes;
		// Furniture boxes come back as 6 doubles each. Index 4 is tested with the same vertical
		// window.
		int n = FurnitureCompat.collectBoxes(ship.shipId, x + 0.2, y - 0.3, z + 0.2, x + 0.8, y + 0.7, z + 0.8, out);
		for (int i = 0; i < n; i++) {
			if (y >= out[i * 6 + 4] - 0.22 && y <= out[i * 6 + 4] + 0.65) {
				return true;
			}
		}
		return false;
	}

	public static boolean interact(ShipBlockRaycast.Result hit) {
		CarriageLayout.Part part = hit.carriagePart;
		if (part == null) {
			return false;
		}
		// Profiles with interaction roles map parts to actions; otherwise the built-in part names are used.
		var roles = hit.ship != null && hit.ship.carriage != null ? hit.ship.carriage.profile().interact : null;
		// Priority is driver, then seat, then cargo. Any hit part is reported as handled even if
		// nothing is sent.
		if (roles != null) {
			CarriageProfile profile = hit.ship.carriage.profile();
			CarriageGeometry.Vec local = new CarriageGeometry.Vec(
				hit.hitRelative.field_1352 - 0.5, hit.hitRelative.field_1351, hit.hitRelative.field_1350 - 0.5);
			int seat = profile.seatFor(part.name(), local);
			if (part.name().equals(roles.driver())) {
				send(CarriageWire.DRIVE, hit.shipId, 0);
			} else if (seat >= 0) {
				send(CarriageWire.SIT, hit.shipId, seat);
			} else if (roles.cargo().contains(part.name())) {
				send(CarriageWire.CARGO, hit.shipId, 0);
			}
			return true;
		}
		if (part.door() != 0) {
			send(CarriageWire.DOOR, hit.shipId, part.door());
		} else if (part.name().equals("driver_seat_cushion")) {
			send(CarriageWire.DRIVE, hit.shipId, 0);
		} else if (part.name().contains("passenger_cushion") || part.name().contains("passenger_bench")) {
			// Negative x is side 0. Forward parts are row 0 and others row 2, so a rear right hit
			// sends seat 3.
			int side = hit.hitRelative.field_1352 - 0.5 < 0 ? 0 : 1;
			int row = part.name().startsWith("forward") ? 0 : 2;
			send(CarriageWire.SIT, hit.shipId, row + side);
		}
		return true;
	}

	public record Payload(byte[] bytes) implements class_8710 {
		public static final class_8710.class_9154<Payload> ID = new class_8710.class_9154<>(class_2960.method_60654("votivemods:carriage"));
		public static final class_9139<class_2540, Payload> CODEC = class_9139.method_56438(
			(payload, buf) -> buf.method_52983(payload.bytes),
			buf -> {
				int size = buf.readableBytes();
				// The size is capped before allocating, at 4096 bytes here and 128 for motion.
				if (size > CarriageWire.MAX_BYTES) {
					throw new IllegalArgumentException("Carriage packet too large");
				}
				byte[] bytes = new byte[size];
				buf.method_52979(bytes);
				return new Payload(bytes);
			}
		);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return ID;
		}
	}

	public record MotionPayload(byte[] bytes) implements class_8710 {
		public static final class_8710.class_9154<MotionPayload> ID = new class_8710.class_9154<>(class_2960.method_60654("votivemods:carriage_motion"));
		public static final class_9139<class_2540, MotionPayload> CODEC = class_9139.method_56438(
			(payload, buf) -> buf.method_52983(payload.bytes),
			buf -> {
				int size = buf.readableBytes();
				if (size > CarriageMotionWire.MAX_BYTES) {
					throw new IllegalArgumentException("Carriage motion too large");
				}
				byte[] bytes = new byte[size];
				buf.method_52979(bytes);
				return new MotionPayload(bytes);
			}
		);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return ID;
		}
	}

	public record ModelsPayload() implements class_8710 {
		public static final class_8710.class_9154<ModelsPayload> ID = new class_8710.class_9154<>(class_2960.method_60654("votivemods:carriage_models"));
		public static final class_9139<class_2540, ModelsPayload> CODEC = class_9139.method_56438(
				(payload, buf) -> {
				},
				buf -> {
					buf.method_52994(buf.readableBytes());
					return new ModelsPayload();
				}
		);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return ID;
		}
	}

	/**
	 * Beat and millis record when the seat was indexed, for expiry.
	 */
	private record Seated(String ship, CarriageWire.Seat seat, long beat, long millis) {
	}
}

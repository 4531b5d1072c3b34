/*
 * Captures the terrain around a destination point from a separate client world and later loads
 * that copy into the live client world. prepare snapshots serialized chunk data and per-section
 * light arrays for a square of chunks from the world returned by MagicPortalClient.ghost.
 * afterRespawn or injectNow then use that snapshot once and empty it in a finally block, whether
 * or not injection succeeds. afterRespawn injects a 5x5 core at once and leaves the rest for tick.
 * injectNow injects everything at once and queues nearby chunks it did not replace for batched
 * unloading, while ready and suppressLoading report a two-second window after injection.
 */
package com.daldelin.airships.client.magic;

import com.daldelin.airships.client.DaldelinAirshipsClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_2826;
import net.minecraft.class_3532;
import net.minecraft.class_638;

public final class MagicWorldPreload {
	/**
	 * Light arrays of one section, keyed by absolute section y and light type, as returned by
	 * method_12144 at capture time.
	 */
	private record Light(int section, net.minecraft.class_1944 type, net.minecraft.class_2804 values) {
	}

	/**
	 * The bytes are written by class_6603.method_38591 in prepare and read back through
	 * method_16020 in inject.
	 */
	private record Chunk(int x, int z, byte[] sections, List<Light> lights) {
	}

	/**
	 * The center of capture and injection; while null, tick, injectNow and afterRespawn return
	 * early and ready is false.
	 */
	private static class_243 destination;
	private static String targetWorld;
	/**
	 * Full identifier of the source world; inTargetWorld prefers it and falls back to a
	 * case-insensitive path match on targetWorld when prepare found no source world.
	 */
	private static String targetKey;
	/**
	 * Immutable snapshot, emptied after any injection attempt so a capture is used at most once.
	 */
	private static List<Chunk> prepared = List.of();
	/**
	 * bottom and height come from the source world, and injection refuses a live world whose
	 * values differ.
	 */
	private static int bottom;
	private static int height;
	/**
	 * Wall-clock deadline in milliseconds, set to now plus 2000 after an injection.
	 */
	private static long readyUntil;
	/**
	 * Set only by injectNow and reset by clear; while set, tick keeps queued work outside the
	 * target world and skips the final light call.
	 */
	private static boolean stealth;

	/**
	 * Leaves staleQueue, bottom and height untouched.
	 */
	public static void clear() {
		destination = null;
		targetWorld = null;
		targetKey = null;
		prepared = List.of();
		readyUntil = 0L;
		queue.clear();
		stealth = false;
	}

	public static boolean matches(String world) {
		return world.equals(targetWorld);
	}

	public static boolean captured(String world) {
		return matches(world) && !prepared.isEmpty();
	}

	/**
	 * clear runs first, so a capture with no source world leaves destination and targetWorld set
	 * but targetKey null and prepared empty.
	 */
	public static void prepare(String world, class_243 point) {
		clear();
		destination = point;
		targetWorld = world;
		class_638 source = MagicPortalClient.ghost(world);
		if (source == null) {
			DaldelinAirshipsClient.LOGGER.warn("[MagicShip] No prepared portal world for {}", world);
			return;
		}
		targetKey = source.method_27983().method_29177().toString();
		bottom = source.method_31607();
		height = source.method_31605();
		// Floor then shift by 4 gives the chunk coordinate: x = 37.9 floors to 37, 37 >> 4 = 2; x
		// = -0.5 floors to -1, -1 >> 4 = -1.
		int cx = class_3532.method_15357(point.field_1352) >> 4;
		int cz = class_3532.method_15357(point.field_1350) >> 4;
		List<Chunk> chunks = new ArrayList<>();
		long started = System.nanoTime();
		try {
			// A 17x17 square of radius 8; only chunks that pass the presence check are captured,
			// so the snapshot can hold fewer than 289.
			for (int x = cx - 8; x <= cx + 8; x++)
				for (int z = cz - 8; z <= cz + 8; z++)
					if (source.method_2935().method_12123(x, z)) {
						net.minecraft.class_2540 buffer = new net.minecraft.class_2540(
								io.netty.buffer.Unpooled.buffer());
						try {
							net.minecraft.class_2818 chunk = source.method_8497(x, z);
							net.minecraft.class_6603.method_38591(buffer, chunk);
							byte[] data = new byte[buffer.readableBytes()];
							buffer.method_52979(data);
							class_2826[] sections = chunk.method_12006();
							// light is kept for non-empty sections and the section right above each
							boolean[] keep = new boolean[sections.length + 1];
							for (int i = 0; i < sections.length; i++)
								if (!sections[i].method_38292()) {
									keep[i] = true;
									keep[i + 1] = true;
								}
							List<Light> lights = new ArrayList<>();
							var provider = source.method_22336();
							int bottomSection = source.method_32891();
							for (int section = provider.method_31929(); section < provider
									.method_31930(); section++) {
								// Converts the absolute section y from the light provider's range
								// into an index into keep; with bottomSection -4, section -5 gives
								// -1 and is skipped.
								int idx = section - bottomSection;
								if (idx < 0 || idx >= keep.length || !keep[idx])
									continue;
								for (var type : net.minecraft.class_1944.values()) {
									var values = provider.method_15562(type).method_15544(
											net.minecraft.class_4076.method_18676(x, section, z));
									if (values != null)
										lights.add(new Light(section, type, values.method_12144()));
								}
							}
							chunks.add(new Chunk(x, z, data, lights));
						} finally {
							buffer.release();
						}
					}
			prepared = List.copyOf(chunks);
			DaldelinAirshipsClient.LOGGER.info(
					"[MagicShip] Captured {} destination chunks for {} in {} ms",
					prepared.size(), world, (System.nanoTime() - started) / 1_000_000L);
		} catch (RuntimeException e) {
			prepared = List.of();
			DaldelinAirshipsClient.LOGGER.warn("[MagicShip] Could not capture destination terrain", e);
		}
	}

	private static final ArrayDeque<Chunk> queue = new ArrayDeque<>();
	private static final ArrayDeque<Long> staleQueue = new ArrayDeque<>();
	/**
	 * With 300 stale entries, unloading takes three calls: 128, 128, then 44.
	 */
	private static final int STALE_PER_TICK = 128;

	private static void tickStale(net.minecraft.class_310 client) {
		if (staleQueue.isEmpty() || client.field_1687 == null)
			return;
		net.minecraft.class_631 chunkManager = client.field_1687.method_2935();
		int unloaded = 0;
		// Only positions that are still present get unloaded; the count covers this batch only.
		for (int i = 0; i < STALE_PER_TICK && !staleQueue.isEmpty(); i++) {
			long key = staleQueue.poll();
			int x = net.minecraft.class_1923.method_8325(key);
			int z = net.minecraft.class_1923.method_8332(key);
			if (chunkManager.method_12123(x, z)) {
				chunkManager.method_2859(new net.minecraft.class_1923(x, z));
				unloaded++;
			}
		}
		if (staleQueue.isEmpty())
			DaldelinAirshipsClient.LOGGER.info("[MagicShip] чанки покинутого мира выгружены (последняя порция {})", unloaded);
	}

	public static void tick() {
		net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
		tickStale(client);
		if (queue.isEmpty() || client.field_1687 == null || destination == null)
			return;
		// Outside stealth, leaving the target world drops the queue so captured chunks are not
		// written into another world.
		if (!stealth && !inTargetWorld(client)) {
			queue.clear();
			return;
		}
		// Six chunks per call; the 264 chunks left beyond a full 5x5 core take 44 calls.
		for (int i = 0; i < 6 && !queue.isEmpty(); i++)
			inject(client, queue.poll());
		if (!stealth)
			client.field_1687.method_2935().method_12130().method_15516();
	}

	public static void injectNow() {
		net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
		// Unlike afterRespawn, this does not check that the live world is the target world.
		if (destination == null || client.field_1687 == null || prepared.isEmpty())
			return;
		try {
			if (client.field_1687.method_31607() != bottom || client.field_1687.method_31605() != height) {
				DaldelinAirshipsClient.LOGGER.warn(
						"[MagicShip] Destination dimension height differs from portal terrain");
				return;
			}
			int cx = class_3532.method_15357(destination.field_1352) >> 4;
			int cz = class_3532.method_15357(destination.field_1350) >> 4;
			int copied = 0;
			int lights = 0;
			long started = System.nanoTime();
			queue.clear();
			// Clears the old queue first; stealth then keeps tick from dropping work or issuing
			// its light call.
			stealth = true;
			var injected = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
			for (Chunk chunk : prepared)
				if (inject(client, chunk)) {
					copied++;
					lights += chunk.lights().size();
					injected.add(net.minecraft.class_1923.method_8331(chunk.x(), chunk.z()));
				}
			staleQueue.clear();
			// queue loaded chunks around the destination that were not replaced, nearest rings first
			int radius = client.field_1690.method_38521() + 2;
			for (int ring = 0; ring <= radius; ring++)
				for (int dx = -ring; dx <= ring; dx++)
					for (int dz = -ring; dz <= ring; dz++) {
						if (Math.max(Math.abs(dx), Math.abs(dz)) != ring)
							continue;
						int x = cx + dx, z = cz + dz;
						long key = net.minecraft.class_1923.method_8331(x, z);
						// Chunks just injected or not present are skipped.
						if (injected.contains(key) || !client.field_1687.method_2935().method_12123(x, z))
							continue;
						staleQueue.add(key);
					}
			readyUntil = System.currentTimeMillis() + 2_000L;
			DaldelinAirshipsClient.LOGGER.info(
					"[MagicShip] injected {} destination chunks into live world in {} ms, {} light sections, {} stale to unload",
					copied, (System.nanoTime() - started) / 1_000_000L, lights, staleQueue.size());
		} catch (RuntimeException ex) {
			DaldelinAirshipsClient.LOGGER.warn("[MagicShip] Live-world terrain inject failed", ex);
		} finally {
			// Runs even after a height mismatch or failure, so the snapshot is never retried.
			prepared = List.of();
		}
	}

	public static void afterRespawn() {
		net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
		// Acts only while MagicVoyageClient.crossing() is true and a snapshot exists.
		if (!MagicVoyageClient.crossing() || destination == null || client.field_1687 == null
				|| prepared.isEmpty())
			return;
		if (!inTargetWorld(client))
			return;
		try {
			if (client.field_1687.method_31607() != bottom || client.field_1687.method_31605() != height) {
				DaldelinAirshipsClient.LOGGER.warn(
						"[MagicShip] Destination dimension height differs from portal terrain");
				return;
			}
			int cx = class_3532.method_15357(destination.field_1352) >> 4;
			int cz = class_3532.method_15357(destination.field_1350) >> 4;
			net.minecraft.class_631 target = client.field_1687.method_2935();
			target.method_20317(cx, cz);
			int copied = 0;
			long started = System.nanoTime();
			queue.clear();
			// chunks close to the destination go in at once, the rest are spread over later ticks
			for (Chunk chunk : prepared) {
				// Within two chunks on both axes, so up to 25 chunks are injected here and the
				// rest go to tick.
				if (Math.abs(chunk.x() - cx) <= 2 && Math.abs(chunk.z() - cz) <= 2) {
					if (inject(client, chunk))
						copied++;
				} else {
					queue.add(chunk);
				}
			}
			target.method_12130().method_15516();
			readyUntil = System.currentTimeMillis() + 2_000L;
			// When the window is already ready and the current screen is a class_434, the screen
			// is cleared with method_1507(null).
			if (ready() && client.field_1755 instanceof net.minecraft.class_434)
				client.method_1507(null);
			DaldelinAirshipsClient.LOGGER.info(
					"[MagicShip] Preloaded {} destination chunks before world entry in {} ms, {} queued",
					copied, (System.nanoTime() - started) / 1_000_000L, queue.size());
		} catch (RuntimeException ex) {
			DaldelinAirshipsClient.LOGGER.warn(
					"[MagicShip] Terrain preload failed; using normal world loading", ex);
		} finally {
			prepared = List.of();
		}
	}

	/**
	 * Loads the stored bytes into the live chunk manager with an empty class_2487 and a no-op
	 * visitor; a null result returns false before any light or section call.
	 */
	private static boolean inject(net.minecraft.class_310 client, Chunk chunk) {
		net.minecraft.class_631 target = client.field_1687.method_2935();
		net.minecraft.class_2540 buffer = new net.minecraft.class_2540(
				io.netty.buffer.Unpooled.wrappedBuffer(chunk.sections()));
		try {
			var loaded = target.method_16020(chunk.x(), chunk.z(), buffer, new net.minecraft.class_2487(),
					visitor -> {
					});
			if (loaded == null)
				return false;
			var light = target.method_12130();
			light.method_15512(new net.minecraft.class_1923(chunk.x(), chunk.z()), true);
			class_2826[] sections = loaded.method_12006();
			// Each section's index is converted to an absolute y with method_31604, passed with
			// its emptiness flag to the light provider, and handed to method_18113.
			for (int i = 0; i < sections.length; i++) {
				int y = client.field_1687.method_31604(i);
				light.method_15551(net.minecraft.class_4076.method_18676(chunk.x(), y, chunk.z()),
						sections[i].method_38292());
				client.field_1687.method_18113(chunk.x(), y, chunk.z());
			}
			// Captured light arrays are applied after the section pass, then
			// MagicPortalClient.lightingReady is told that the chunk is done.
			for (Light entry : chunk.lights())
				light.method_15558(entry.type(),
						net.minecraft.class_4076.method_18676(chunk.x(), entry.section(), chunk.z()),
						entry.values());
			MagicPortalClient.lightingReady(client.field_1687, chunk.x(), chunk.z());
			return true;
		} finally {
			buffer.release();
		}
	}

	/**
	 * True inside the ready window or at any time during a crossing.
	 */
	public static boolean suppressLoading() {
		return ready() || MagicVoyageClient.crossing();
	}

	public static boolean ready() {
		net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
		// Needs an unexpired deadline, a destination, a live world that is the target world, and
		// the destination chunk present in it.
		return readyUntil > System.currentTimeMillis()
				&& destination != null
				&& client.field_1687 != null
				&& inTargetWorld(client)
				&& client.field_1687.method_2935()
						.method_12123(class_3532.method_15357(destination.field_1352) >> 4,
								class_3532.method_15357(destination.field_1350) >> 4);
	}

	private static boolean inTargetWorld(net.minecraft.class_310 client) {
		if (client.field_1687 == null)
			return false;
		net.minecraft.class_2960 key = client.field_1687.method_27983().method_29177();
		if (targetKey != null)
			return key.toString().equals(targetKey);
		return targetWorld != null && key.method_12832().equalsIgnoreCase(targetWorld);
	}
}

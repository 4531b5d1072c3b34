package com.daldelin.airships.client.ships;

import com.daldelin.airships.client.api.ShipDeckHeightApi;
import com.daldelin.airships.client.carriage.CarriageClient;
import com.daldelin.airships.client.phantom.PhantomClient;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Client-side registry of ships and of player positions on ships.
 */
public class ShipRegistry {

    /** shipId → ActiveShipClient. */
    public static final Map<String, ShipPacketHandler.ActiveShipClient> ships = new ConcurrentHashMap<>();

    /** shipId of the ship controlled by the local player (or null). */
    private static volatile String controlledShipId = null;

    /** Positions of players on ships, keyed by player UUID. */
    public static final Map<UUID, ShipPacketHandler.PassengerPosCache> otherPlayersPositions =
            new ConcurrentHashMap<>();

    /** Players whose head rotation is locked. */
    public static final Set<UUID> headRotationLocked = ConcurrentHashMap.newKeySet();

    public static Map<String, ShipPacketHandler.ActiveShipClient> getShips() {
        return ships;
    }

    public static String getControlledShipId() {
        return controlledShipId;
    }

    public static void setControlledShipId(String id) {
        controlledShipId = id;
    }

    public static Map<UUID, ShipPacketHandler.PassengerPosCache> getOtherPlayersPositions() {
        return otherPlayersPositions;
    }

    private static long lastCleanupTime = 0;
    private static final long CLEANUP_INTERVAL_MS = 1_000;
    private static final long STALE_ENTRY_TTL_MS = 5_000;
    private static final int MAX_CACHE_SIZE = 200;

    /**
     * Removes entries of unknown ships and entries older than 5 s (except the local player),
     * then evicts the oldest entries while the cache exceeds its size cap.
     */
    public static void cleanupOldPositions() {
        // Runs at most once per second.
        long now = System.currentTimeMillis();
        if (now - lastCleanupTime < CLEANUP_INTERVAL_MS) return;
        lastCleanupTime = now;

        class_310 mc = class_310.method_1551();
        UUID localUUID = mc.field_1724 != null ? mc.field_1724.method_5667() : null;
        // Entries of unknown ships go first, even the local player's. An entry without a ship id
        // is kept only while fresh, unless it belongs to the local player.
        otherPlayersPositions.entrySet().removeIf(entry -> {
            ShipPacketHandler.PassengerPosCache cache = entry.getValue();
            if (cache.shipId != null && !ships.containsKey(cache.shipId)) return true;
            // The local player's entry is never removed by age here.
            return !entry.getKey().equals(localUUID) && now - cache.lastUpdateTime > STALE_ENTRY_TTL_MS;
        });

        // Each removal rescans every entry, evicting the one with the smallest lastUpdateTime. The
        // local player's entry can be evicted too.
        while (otherPlayersPositions.size() > MAX_CACHE_SIZE) {
            UUID oldestKey = null;
            long oldestTime = Long.MAX_VALUE;
            for (Map.Entry<UUID, ShipPacketHandler.PassengerPosCache> entry : otherPlayersPositions.entrySet()) {
                if (entry.getValue().lastUpdateTime < oldestTime) {
                    oldestTime = entry.getValue().lastUpdateTime;
                    oldestKey = entry.getKey();
                }
            }
            // Stops the loop when no entry was found, for example when the map was emptied
            // meanwhile.
            if (oldestKey == null) break;
            otherPlayersPositions.remove(oldestKey);
        }
    }

    private static long lastStaleCleanupTime = 0;
    private static final long STALE_CLEANUP_INTERVAL_MS = 5_000;
    private static final long MOVING_STALE_TTL_MS = 5_000;
    private static final double MOVING_SPEED_THRESHOLD = 0.01;
    private static final double VRAM_FREE_MULTIPLIER = 2.0;

    /**
     * Hides ships beyond the render distance, frees mesh memory of ships beyond twice
     * that distance, and stops moving ships that had no update for too long.
     * The controlled ship and the local passenger's ship are skipped.
     */
    public static void cleanupStaleShips() {
        // Runs at most once every 5 s.
        long now = System.currentTimeMillis();
        if (now - lastStaleCleanupTime < STALE_CLEANUP_INTERVAL_MS) return;
        lastStaleCleanupTime = now;

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;

        class_243 playerPos = client.field_1724.method_19538();
        String myShipId = controlledShipId;
        // The setting is multiplied by 16 to give blocks; a value of 12 hides ships beyond 192
        // blocks and frees memory beyond 384.
        double renderDistBlocks = client.field_1690.method_42503().method_41753() * 16.0;
        double hideDistSq = renderDistBlocks * renderDistBlocks;
        double vramFreeDistSq = renderDistBlocks * VRAM_FREE_MULTIPLIER * (renderDistBlocks * VRAM_FREE_MULTIPLIER);

        String localPassengerShipId = null;
        ShipPacketHandler.PassengerPosCache localCache = otherPlayersPositions.get(client.field_1724.method_5667());
        if (localCache != null && localCache.shipId != null) localPassengerShipId = localCache.shipId;

        for (Map.Entry<String, ShipPacketHandler.ActiveShipClient> entry : ships.entrySet()) {
            String shipId = entry.getKey();
            ShipPacketHandler.ActiveShipClient ship = entry.getValue();
            // The ship the player controls or rides is never hidden, freed or stopped.
            if (shipId.equals(myShipId) || shipId.equals(localPassengerShipId)) continue;
            class_243 cp = ship.controlPoint;
            if (cp == null) continue;

            double distSq = playerPos.method_1025(cp);
            long staleMs = now - ship.lastUpdateTime;

            // Far away: release mesh memory and rebuild when it comes back.
            if (distSq > vramFreeDistSq) {
                // Releases only when something is held. meshDirty makes the mesh rebuild once the
                // ship is back in range.
                if (ship.solidVbo != null || ship.cutoutVbo != null || ship.translucentVbo != null
                        || ship.shipLightMap != null || ship.blockMapCache != null
                        || ship.geometryCache != null || ship.specialRenderBlocks != null
                        || ship.blockEntityCache != null) {
                    ShipMeshBuilder.releaseShipMemory(ship);
                    ship.meshDirty = true;
                }
                ship.visible = false;
                continue;
            }

            if (distSq > hideDistSq) {
                ship.visible = false;
                continue;
            }

            // Ship coming back into view starts without velocity.
            if (!ship.visible) {
                ship.visible = true;
                ship.serverSpeed = 0; ship.serverAngularVelocity = 0;
                continue;
            }

            // Moving ship without updates for too long: stop it.
            if (Math.abs(ship.serverSpeed) > MOVING_SPEED_THRESHOLD
                    && staleMs > MOVING_STALE_TTL_MS) {
                ship.serverSpeed = 0; ship.serverAngularVelocity = 0;
            }
        }
    }

    public static boolean isHeadRotationLocked(UUID playerUUID) {
        return headRotationLocked.contains(playerUUID);
    }

    /** Full reset of the client-side ship state. */
    public static void clearAllData() {
        PhantomClient.clearWorld();
        for (ShipPacketHandler.ActiveShipClient ship : ships.values()) {
            ShipMeshBuilder.releaseShipMemory(ship);
        }
        ShipBlockRaycast.invalidateCache();
        ShipDeckHeightApi.clear();
        ShipHullInterior.clear();
        ShipHullRebuildScheduler.clear();
        ShipWaterMask.clear();
        ships.clear();
        CarriageClient.clear();
        otherPlayersPositions.clear();
        headRotationLocked.clear();
        controlledShipId = null;
        ShipCollisionManager.invalidateCache();
    }
}

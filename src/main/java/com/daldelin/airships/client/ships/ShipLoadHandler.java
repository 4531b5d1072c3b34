package com.daldelin.airships.client.ships;

import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.magic.MagicVoyageClient;
import com.daldelin.airships.client.network.ShipPayloads;
import com.daldelin.airships.client.phantom.PhantomClient;
import com.daldelin.airships.client.ships.siege.CannonClient;
import com.daldelin.airships.client.ships.siege.MortarClient;
import com.daldelin.airships.client.ships.siege.RavenClient;
import com.daldelin.airships.client.ships.siege.SharkClient;
import com.daldelin.airships.client.ships.siege.ShipDebris;
import com.daldelin.airships.client.ships.siege.SiegeMountState;
import com.daldelin.airships.client.ships.siege.SiegeProjectilesClient;
import com.daldelin.airships.client.ships.siege.TetherClient;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1923;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShipLoadHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShipLoadHandler.class);
    
    // payload ID
    private static final class_2960 LOAD_ALL_SHIPS = class_2960.method_60655("votivemods", "load_all_ships");
    private static final class_2960 LOAD_CHUNK_SHIPS = class_2960.method_60655("votivemods", "load_chunk_ships");
    
    private static final class_310 client = class_310.method_1551();
    
    // чанки были запрошены (для предотвращения дубликатов + bounded TTL eviction)
    private static final Map<class_1923, Long> requestedChunks = new HashMap<>(); // chunk -> timestamp
    /**
     * Entries older than this are removed by cleanupCache, after which the chunk can be requested
     * again.
     */
    private static final long CHUNK_REQUEST_TTL_MS = 30000;
    /**
     * Once the map holds this many entries, new chunks are not requested until cleanupCache
     * removes old ones.
     */
    private static final int MAX_REQUESTED_CHUNKS = 500;
    
    // однократный повторный запрос через 10с после join, если реестр кораблей пуст
    private static long joinTime = 0;
    private static final long RETRY_DELAY_MS = 10000;
    private static boolean retryDone = false;

    // задержка (в тиках) первого запроса кораблей после join; -1 — запрос не ожидается
    private static int requestDelayTicks = -1;

    // число попыток дождаться готовности канала перед отправкой запроса
    private static final int MAX_RETRIES = 5;

    // трансферы, порция корпуса которых пришла без начала передачи и по которым
    // уже запрашивали корабли заново
    private static final Set<String> orphanTransfers = new HashSet<>();
    private static long lastOrphanRecovery = 0;
    private static final long ORPHAN_RECOVERY_MIN_INTERVAL_MS = 3_000;

    public static void register() {
        // когда игрок заходит → сброс состояния → через пару тиков запрос всех кораблей
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            resetConnectionState();
            joinTime = System.currentTimeMillis();
            retryDone = false;
            orphanTransfers.clear();
            // This is counted down in END_CLIENT_TICK. A value of -1 or 0 means no request is
            // pending.
            requestDelayTicks = 2; // ~0.1с
        });

        // отложенная отправка после join
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (requestDelayTicks > 0) {
                requestDelayTicks--;
                // The counter stops at 0, so this fires exactly once per join.
                if (requestDelayTicks == 0) {
                    requestAllActiveShips();
                }
            }
        });
        
        // при disconnect — сброс состояния
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // The reset runs on the client thread via execute.
            client.execute(() -> {
                resetConnectionState();
                joinTime = 0;
                retryDone = false;
            });
        });
        
        LOGGER.info("Registered - requesting ships on join + periodic reconcile");
    }

    private static void resetConnectionState() {
        requestedChunks.clear();
        ShipPacketHandler.clearAllData();
        ShipControlHandler.resetState();
        ShipBoundaryRenderer.resetState();
        ShipMeshBuilder.clearWorldLightCache();
        if (ShipClientHandler.getInstance() != null) {
            ShipClientHandler.getInstance().resetState();
        }
        SiegeMountState.onServerMountState("", -1);
        SiegeProjectilesClient.clear();
        ShipDebris.clear();
        TetherClient.clear();
        CannonClient.clear();
        SharkClient.clear();
        RavenClient.clear();
        MortarClient.clear();
        DaldelinAirshipsClient.forgetWorldKey();
    }
    
    /**
     * отправить запрос на получение всех активных кораблей с сервера.
     * Если канал ещё не готов — повтор раз в секунду, не больше MAX_RETRIES попыток.
     */
    private static void requestAllActiveShips() {
        requestAllActiveShips(0);
    }

    private static void requestAllActiveShips(int attempt) {
        // attempt starts at 0, so up to MAX_RETRIES + 1 canSend checks happen before giving up.
        if (!ClientPlayNetworking.canSend(ShipPayloads.LoadAllShipsPayload.ID)) {
            if (attempt >= MAX_RETRIES) {
                LOGGER.warn("Failed to send LOAD_ALL_SHIPS after {} attempts", MAX_RETRIES);
                return;
            }
            LOGGER.debug("Channel not ready, retry {}/{} in 1 second...", attempt + 1, MAX_RETRIES);
            // The wait happens off the client thread and the retry is handed back to it. The
            // thread is a daemon so it cannot keep the JVM alive.
            Thread retryThread = new Thread(() -> {
                try {
                    Thread.sleep(1000);
                    // If the condition fails after the wait, the retry chain ends without a log.
                    if (client.field_1724 != null && client.method_22108()) {
                        client.execute(() -> requestAllActiveShips(attempt + 1));
                    }
                } catch (InterruptedException ignored) {}
            });
            retryThread.setDaemon(true);
            retryThread.setName("DaldelinAirships-ShipLoadRetry");
            retryThread.start();
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        ClientPlayNetworking.send(new ShipPayloads.LoadAllShipsPayload(ShipPayloads.toBytes(buf)));
        LOGGER.info("Requested all active ships from server");
    }

    /** Порция корпуса пришла без начала передачи — перезапросить все корабли. */
    public static void recoverOrphanTransfer(String transferId) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        // The id is recorded before the interval check, so an id dropped by the 3 s limit never
        // triggers a request later. The set is cleared only on join.
        if (!orphanTransfers.add(transferId)) return; // по этому трансферу уже запрашивали
        long now = System.currentTimeMillis();
        if (now - lastOrphanRecovery < ORPHAN_RECOVERY_MIN_INTERVAL_MS) return; // не чаще раза в 3с
        lastOrphanRecovery = now;
        LOGGER.warn("[Ships] порция корпуса без начала передачи {} — запрашиваю корабли заново", transferId);
        requestAllActiveShips();
    }

    /** Однократный повторный запрос через 10с после join, если реестр кораблей пуст. */
    public static void tickReconcile() {
        if (client.field_1724 == null) return;
        if (joinTime == 0 || retryDone) return;
        long now = System.currentTimeMillis();
        if (now - joinTime < RETRY_DELAY_MS) return;
        // retryDone is set before the registry check, so the reconcile runs at most once per join
        // or world change.
        retryDone = true;
        if (!ShipRegistry.getShips().isEmpty()) {
            LOGGER.debug("Join retry не нужен — кораблей в реестре {}", ShipRegistry.getShips().size());
            return;
        }
        LOGGER.info("Join retry — реестр пуст, повторный запрос всех кораблей (10с после join)");
        requestAllActiveShips();
    }
    
    /**
     * запросить данные о кораблях в чанке этой позиции.
     * Каждый чанк запрашивается один раз, пока запись не устареет.
     */
    public static void requestShipAtPosition(double x, double z) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        // канал не готов — пропускаем
        if (!ClientPlayNetworking.canSend(ShipPayloads.LoadChunkShipsPayload.ID)) return;
        
        // Flooring before >> 4 handles negative coordinates: x = -0.5 floors to -1, giving chunk
        // -1, where a plain int cast would give chunk 0.
        class_1923 chunkPos = new class_1923((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
        
        // уже были запрошены в последнее время?
        if (requestedChunks.containsKey(chunkPos)) return;
        // кэш запросов заполнен — не запрашиваем
        if (requestedChunks.size() >= MAX_REQUESTED_CHUNKS) return;
        // This timestamp starts the 30 s window that blocks repeat requests for the chunk.
        requestedChunks.put(chunkPos, System.currentTimeMillis());
        
        // request ships in this chunk
        class_2540 buf = new class_2540(Unpooled.buffer());
        // The payload layout is chunk x followed by chunk z, both as ints.
        buf.method_53002(chunkPos.field_9181);
        buf.method_53002(chunkPos.field_9180);
        ClientPlayNetworking.send(new ShipPayloads.LoadChunkShipsPayload(ShipPayloads.toBytes(buf)));
    }
    
    /**
     * смена мира без сброса позиционного конвейера: сбросить данные
     * и заново запросить все корабли.
     */
    public static void onStealthWorldChange() {
        PhantomClient.clearWorld();
        requestedChunks.clear();
        // Unlike onWorldChange, this keeps the position pipeline as it is.
        if (!MagicVoyageClient.preserveOnWorldChange())
            ShipPacketHandler.clearAllData();
        ShipMeshBuilder.clearWorldLightCache();
        // This re-arms the one-time 10 s reconcile for an empty registry.
        joinTime = System.currentTimeMillis();
        retryDone = false;
        requestAllActiveShips();
    }

    /**
     * смена мира: старые данные неактуальны — сбрасываем и запрашиваем все корабли
     * заново, иначе клиент останется без записей.
     */
    public static void onWorldChange() {
        PhantomClient.clearWorld();
        requestedChunks.clear();
        // сброс позиционного конвейера до очистки данных
        ShipPositionPipeline.resetForWorldTeleport();
        if (!MagicVoyageClient.preserveOnWorldChange())
            ShipPacketHandler.clearAllData();
        // свет корпуса собран для старого мира
        ShipMeshBuilder.clearWorldLightCache();
        // тот же запрос, что и при join
        joinTime = System.currentTimeMillis();
        retryDone = false;
        requestAllActiveShips();
    }
    
    /**
     * чистить старые запросы (вызывать
     * периодически — защита от роста requestedChunks на долгих сессиях).
     */
    public static void cleanupCache() {
        long now = System.currentTimeMillis();
        
        // убрать запросы старше TTL
        requestedChunks.entrySet().removeIf(entry -> 
            now - entry.getValue() > CHUNK_REQUEST_TTL_MS);
    }
}

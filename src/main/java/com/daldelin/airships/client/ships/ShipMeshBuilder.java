package com.daldelin.airships.client.ships;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.magic.MagicMeshClip;
import com.daldelin.airships.client.magic.MagicVoyageClient;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.class_1059;
import net.minecraft.class_1087;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_284;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_324;
import net.minecraft.class_3610;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_4696;
import net.minecraft.class_5819;
import net.minecraft.class_5944;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_776;
import net.minecraft.class_777;
import net.minecraft.class_8251;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Every member is static. The scratch fields below carry values from one helper to the next within
 * a single rebuild, so the order of steps inside each rebuild matters as much as the steps
 * themselves.
 */
public class ShipMeshBuilder {
    private static final class_310 client = class_310.method_1551();

    // Минимальный интервал между пересчётами света
    private static final long LIGHT_CHECK_INTERVAL_NS = 250_000_000L;

    // Базовая пауза между повторными попытками пересобрать упавший меш
    private static final long REBUILD_RETRY_INTERVAL_NS = 2_000_000_000L;

    // Минимальный разрыв между полными пересборками
    private static final long FULL_REBUILD_MIN_GAP_NS = 6_000_000L;
    /**
     * End time of the latest full rebuild of any ship. It is shared by all ships, so ships that
     * already have a mesh start at most one full rebuild per 6 ms between them. 0 means no full
     * rebuild has finished yet, and then nothing is throttled.
     */
    private static long lastFullRebuildEndNs = 0L;

    /**
     * Each timestamp limits one kind of timing log line: slow full rebuilds log at most every 2 s,
     * light-only passes every 5 s and partial patches every 2 s.
     */
    private static long lastRebuildReportNs = 0L;
    private static long lastLightReportNs = 0L;
    private static long lastPatchReportNs = 0L;

    /**
     * Shared mutable position for the state lookups in emitBlock, aoLevel, blocksVision,
     * shouldCullFace and sideInvisible. Each caller sets it and reads the map at once, so no
     * caller may keep it across another lookup.
     */
    private static final class_2338.class_2339 LOOKUP = new class_2338.class_2339();
    /**
     * Ship position plus the cosine and sine of its yaw for the rebuild in progress. fullRebuild
     * and lightOnlyRebuild write them before any light is read. worldLight, refreshFluidLight and
     * getBlockTint read them, and between rebuilds they keep the values of the most recent one.
     */
    private static double rbShipX, rbShipY, rbShipZ, rbCos, rbSin;
    /**
     * Sample set that worldLight records into while this is non-null. captureLightSamples sets it,
     * and both rebuilds clear it in finally, so light read outside a rebuild is never recorded.
     */
    private static ShipLightSamples rbLightSamples;
    private static final class_2338.class_2339 WORLD_POS = new class_2338.class_2339();

    /**
     * World light keyed by packed world block position. It is only valid for one ship position and
     * yaw, which is why both rebuilds clear it before reading light. At 10000 entries it is
     * emptied whole rather than trimmed.
     */
    private static final Long2IntOpenHashMap worldLightCache = new Long2IntOpenHashMap(8192);
    private static final int WORLD_LIGHT_CACHE_MAX_SIZE = 10000;
    /**
     * Miss marker for getOrDefault. A stored light value that equals -1 would be fetched from the
     * world again on every read instead of being served from the cache.
     */
    private static final int LIGHT_CACHE_MISS = -1;
    /**
     * Map from local position to block state, reused by fullRebuild and patchRemoved, each of
     * which clears it first. Anything a ship keeps after the call, such as fluidStates, is copied
     * into a map of its own.
     */
    private static final HashMap<class_2338, class_2680> SCRATCH_STATE_CACHE = new HashMap<>(4096);


    /**
     * One cached face of one block. It holds enough to write the face's quads again with new light
     * without asking the model again. lightOnlyRebuild uses it for every face, and
     * buildTranslucent uses it for translucent faces.
     */
    public static class CachedFace {
        boolean solid;
        float offX, offY, offZ;  // позиция блока (origin для transform)
        int lx, ly, lz;         // локальные координаты блока
        int faceId;             // id направления грани
        int luminance;          // светимость блока
        /**
         * Whether each of the face's four side cells, in FACE_NEIGHBORS order, is open.
         * computeFaceLight reuses these flags to decide which corner cells to sample, so relit
         * faces follow the occlusion seen when they were built.
         */
        boolean vis0, vis1, vis2, vis3;
        /**
         * quads, shadedBright, qr, qg and qb share the quad index. shadedBright[i] holds four
         * vertex brightness values (AO average times face shade) and qr/qg/qb hold that quad's
         * tint. All of these are fixed when the face is built.
         */
        class_777[] quads;
        float[][] shadedBright;
        float[] qr, qg, qb;
        int irisId = -1;        // block-ID для шейдеров Iris
        int px, py, pz;         // целочисленная позиция блока для Iris
        boolean translucent;
        int[] light;            // packed light на вершину — задаётся только у translucent-граней
    }

    /** Блок с жидкостью в локальных координатах. */
    public static class CachedFluid {
        /**
         * lx..lz are local cells taken with controlOffset truncated to int and are used as map
         * keys. offX..offZ are exact offsets from controlOffset and are used for placement. The
         * two differ when controlOffset has a fractional part.
         */
        final int lx, ly, lz;
        final float offX, offY, offZ;
        final class_2680 state;

        CachedFluid(int lx, int ly, int lz, float offX, float offY, float offZ, class_2680 state) {
            this.lx = lx; this.ly = ly; this.lz = lz;
            this.offX = offX; this.offY = offY; this.offZ = offZ;
            this.state = state;
        }
    }

    /** Блок с блок-сущностью в локальных координатах. */
    public static class CachedBE {
        public final int lx, ly, lz;
        public final float offX, offY, offZ;
        public final class_2680 state;

        CachedBE(int lx, int ly, int lz, float offX, float offY, float offZ, class_2680 state) {
            this.lx = lx; this.ly = ly; this.lz = lz;
            this.offX = offX; this.offY = offY; this.offZ = offZ;
            this.state = state;
        }
    }

    /**
     * Only a successful patch, a full rebuild or a light pass does real work in any one call; a
     * patch that fails falls through to a full rebuild in the same call. Each change check below
     * sets meshDirty and clears lastFailedRebuildNs, so a real change skips any pending failure
     * wait.
     */
    public static void rebuildIfNeeded(ShipPacketHandler.ActiveShipClient ship, class_243 shipWorldPos, float shipYaw) {
        // The shade tables must be refreshed first: shadeSignature hashes them, and faceShade
        // reads them during any build that follows.
        refreshFaceShade();
        int shadeSig = shadeSignature();
        // A result of 0 (no world, or the AO query threw) leaves the stored signature as it is, so
        // losing the world for one frame does not force a rebuild.
        if (shadeSig != SIGNATURE_UNAVAILABLE && ship.shadeSignature != shadeSig) {
            ship.shadeSignature = shadeSig;
            ship.meshDirty = true;
            ship.lastFailedRebuildNs = 0L;
        }

        // Смена формата вершин Iris — пересобираем меш (-1: формат неизвестен)
        int vertexSig = IrisVertexFormatWatch.signature();
        if (vertexSig != -1 && ship.vertexFormatSignature != vertexSig) {
            // While the ship still holds -1, the first known format is only recorded. A rebuild is
            // queued only when the format changes from one known value to another.
            if (ship.vertexFormatSignature != -1) {
                ship.meshDirty = true;
                ship.lastFailedRebuildNs = 0L;
                DaldelinAirshipsClient.LOGGER.info(
                        "[Ships] формат вершин Iris сменился ({} -> {}), пересобираем корпус",
                        ship.vertexFormatSignature, vertexSig);
            }
            ship.vertexFormatSignature = vertexSig;
        }

        // Перезагрузка ресурсов — пересобираем меш
        int epoch = resourceEpoch;
        // Each ship compares its own copy with the global counter that onResourcesReloaded
        // increments, so one reload reaches every ship the next time it updates.
        if (ship.resourceEpoch != epoch) {
            ship.resourceEpoch = epoch;
            ship.meshDirty = true;
            ship.lastFailedRebuildNs = 0L;
        }

        // Набор Iris-id изменился — запечённые id устарели
        int idsSig = ShipIrisBlocks.signature(ShipIrisBlocks.ids());
        if (ship.irisIdsSignature != idsSig) {
            ship.irisIdsSignature = idsSig;
            ship.meshDirty = true;
            ship.lastFailedRebuildNs = 0L;
        }

        // 1. Удалённые блоки: сначала пробуем частичную пересборку
        if (ship.pendingRemoved != null && !ship.meshDirty) {
            List<class_2338> removed = ship.pendingRemoved;
            // The pending list is taken and cleared before patching, so a patch that returns false
            // or throws is not tried again. The removal then reaches the mesh through the full
            // rebuild further down, in this same call.
            ship.pendingRemoved = null;
            long t0 = System.nanoTime();
            boolean partial = false;
            try {
                // A throwing patch is logged and treated like a false return.
                partial = patchRemoved(ship, removed, shipWorldPos, shipYaw);
            } catch (Throwable t) {
                DaldelinAirshipsClient.LOGGER.warn("[Ships] частичная пересборка корпуса {} не удалась", ship.shipId, t);
            }
            if (partial) {
                long spentNs = System.nanoTime() - t0;
                if (spentNs > 8_000_000L && System.nanoTime() - lastPatchReportNs > 2_000_000_000L) {
                    lastPatchReportNs = System.nanoTime();
                    DaldelinAirshipsClient.LOGGER.info("[Ships][замер] пробоина: {} клеток, частичная пересборка {} мс",
                            removed.size(), spentNs / 1e6);
                }
                // A successful patch already ran lightOnlyRebuild, so the periodic light check is
                // skipped for this frame.
                return;
            }
            // Патч невозможен — полная пересборка
            ship.meshDirty = true;
        }

        if (ship.meshDirty) {
            // Упавший меш не ретраится каждый тик: пауза растёт с числом неудач
            long nowNs = System.nanoTime();
            if (ship.lastFailedRebuildNs != 0L) {
                // wait = 2 s × min(failCount, 15). After 1 failure the wait is 2 s, after 3
                // failures 6 s, and from 15 failures on it stays at 30 s.
                long wait = REBUILD_RETRY_INTERVAL_NS * Math.min(ship.rebuildFailCount, 15);
                if (nowNs - ship.lastFailedRebuildNs < wait) return;
            }
            // The global gap only holds back ships that already show a mesh. A ship with nothing
            // uploaded builds at once, even if another ship rebuilt a moment ago.
            boolean hasAnyMesh = ship.solidVbo != null || ship.cutoutVbo != null;
            if (hasAnyMesh && lastFullRebuildEndNs != 0L
                    && nowNs - lastFullRebuildEndNs < FULL_REBUILD_MIN_GAP_NS)
                return; // догоним на следующем кадре
            destroyMesh(ship); // Удаляем старый меш ПЕРЕД созданием ресурсов нового
            // A ship with no blocks keeps no mesh and clears its dirty flag, so it stops trying to
            // rebuild.
            if (ship.blocks == null || ship.blocks.isEmpty()) {
                ship.meshDirty = false;
                return;
            }
            boolean built = false;
            long rebuildStartNs = System.nanoTime();
            try {
                built = fullRebuild(ship, shipWorldPos, shipYaw);
            } finally {
                // This runs whether fullRebuild returns or throws. Stamping lastLightRebuildNs
                // with the end time puts off the next light check by 250 ms, because light was
                // just computed. A throw still counts toward the backoff and then propagates to
                // the caller.
                ship.lastLightRebuildNs = System.nanoTime();
                long spentNs = ship.lastLightRebuildNs - rebuildStartNs;
                if (spentNs > 8_000_000L && ship.lastLightRebuildNs - lastRebuildReportNs > 2_000_000_000L) {
                    lastRebuildReportNs = ship.lastLightRebuildNs;
                    DaldelinAirshipsClient.LOGGER.info("[Ships][замер] полная пересборка меша: блоков {}, {} мс",
                            ship.blocks.size(), spentNs / 1e6);
                }
                lastFullRebuildEndNs = ship.lastLightRebuildNs;
                if (built) {
                    ship.meshDirty = false;
                    ship.lastFailedRebuildNs = 0L;
                    ship.rebuildFailCount = 0;
                } else {
                    ship.lastFailedRebuildNs = System.nanoTime(); // backoff, без спама в лог
                    ship.rebuildFailCount++;
                }
            }
            return;
        }

        // Magic-корабль в пути мировой свет не пересчитывает
        if (ship.isMagicShip && MagicVoyageClient.route(ship.shipId) != null) return;

        // 2. ДИНАМИЧЕСКОЕ ОСВЕЩЕНИЕ: геометрия цела, но свет в мире мог измениться.
        long now = System.nanoTime();
        // The stamp is updated before the check runs, so a pass that finds no change still waits a
        // full 250 ms before the next one.
        if (now - ship.lastLightRebuildNs > LIGHT_CHECK_INTERVAL_NS) {
            ship.lastLightRebuildNs = now;
            if (ship.geometryCache != null && !ship.geometryCache.isEmpty()) {
                if (worldLightChanged(ship, shipWorldPos, shipYaw)) {
                    lightOnlyRebuild(ship, shipWorldPos, shipYaw);
                }
            }
        }
    }

    /**
     * Reads world light again for each local cell in the sample set. Each cell is mapped into the
     * world with the current position and yaw by the same formula as worldLight, but
     * worldLightCache is bypassed, and the sample set decides whether any value differs from what
     * it recorded.
     */
    private static boolean worldLightChanged(ShipPacketHandler.ActiveShipClient ship, class_243 at, float yaw) {
        if (ship.worldLightSamples == null) return true; // сэмплов ещё нет — пересобираем
        double radians = Math.toRadians(yaw);
        double cos = Math.cos(radians), sin = Math.sin(radians);
        return ship.worldLightSamples.changed(key -> {
            int x = class_2338.method_10061(key), y = class_2338.method_10071(key), z = class_2338.method_10083(key);
            WORLD_POS.method_10103((int) Math.floor(at.field_1352 + x * cos - z * sin),
                    (int) Math.floor(at.field_1351 + y), (int) Math.floor(at.field_1350 + x * sin + z * cos));
            return class_761.method_23794(client.field_1687, WORLD_POS);
        }, 8192);
    }

    /** Ноль означает «сигнатура недоступна». */
    private static final int SIGNATURE_UNAVAILABLE = 0;

    /**
     * Creates the ship's sample set on first use, makes it worldLight's recording target and calls
     * begin. It must run after the rb position fields are set and before the first light read of
     * the rebuild, so every cell that rebuild reads is recorded.
     */
    private static void captureLightSamples(ShipPacketHandler.ActiveShipClient ship) {
        if (ship.worldLightSamples == null) ship.worldLightSamples = new ShipLightSamples();
        rbLightSamples = ship.worldLightSamples;
        rbLightSamples.begin();
    }

    /**
     * Returns the upload result, and false makes rebuildIfNeeded back off. Steps: block map, block
     * states, ship light flood fill, geometry into two builders, upload. The position fields and
     * the sample target are set in between, in the order the light readers need.
     */
    private static boolean fullRebuild(ShipPacketHandler.ActiveShipClient ship, class_243 shipWorldPos, float shipYaw) {
        // 1. Подготовка карты блоков
        if (ship.blockMapCache == null || ship.needsBlockMapRebuild) {
            ship.blockMapCache = new HashMap<>();
            for (ShipPacketHandler.ShipBlock sb : ship.blocks) {
                class_2338 localPos = new class_2338(
                        sb.relativeX - (int) ship.controlOffset.field_1352,
                        sb.relativeY - (int) ship.controlOffset.field_1351,
                        sb.relativeZ - (int) ship.controlOffset.field_1350
                );
                ship.blockMapCache.put(localPos, sb);
            }
            ship.needsBlockMapRebuild = false;
        }

        // 1.1 STATE CACHING
        final HashMap<class_2338, class_2680> stateCache = SCRATCH_STATE_CACHE;
        stateCache.clear();
        // States are decoded once per build. Cells whose state decodes to null are left out, so
        // culling, AO and light treat them as empty.
        for (Map.Entry<class_2338, ShipPacketHandler.ShipBlock> entry : ship.blockMapCache.entrySet()) {
            class_2680 st = ShipUtils.getBlockStateFromData(entry.getValue().material, entry.getValue().blockData);
            if (st != null) {
                stateCache.put(entry.getKey(), st);
            }
        }

        // 2. Настройка освещения мира
        double yawRad = Math.toRadians(shipYaw);
        rbShipX = shipWorldPos.field_1352; rbShipY = shipWorldPos.field_1351; rbShipZ = shipWorldPos.field_1350;
        rbCos = Math.cos(yawRad); rbSin = Math.sin(yawRad);
        // The cache is keyed by world position, and the ship may have moved or turned since the
        // last rebuild.
        worldLightCache.clear();

        // 3. SHIP BLOCK LIGHT MAP — блоки светят не только себе
        Long2IntOpenHashMap shipLightMap = buildShipBlockLightMap(stateCache);
        // Kept on the ship so that patches and light-only passes reuse it without running the
        // flood fill again.
        ship.shipLightMap = shipLightMap;

        // Example: 1000 blocks give 512000 bytes for solid and 128000 for cutout; 3 blocks give
        // the 4096-byte minimum for both.
        int estimatedBytes = Math.max(ship.blocks.size() * 512, 4096);

        // try-with-resources closes both allocators after the upload. finally drops the sample
        // target even when building throws, so later light reads are not recorded into a stale
        // set.
        try (class_9799 solidAlloc = new class_9799(estimatedBytes);
             class_9799 cutoutAlloc = new class_9799(Math.max(estimatedBytes / 4, 4096))) {

            class_287 solidBuilder = new class_287(solidAlloc, class_293.class_5596.field_27382, class_290.field_1590);
            class_287 cutoutBuilder = new class_287(cutoutAlloc, class_293.class_5596.field_27382, class_290.field_1590);

            // At this point the position fields are already set, so every worldLight read during
            // geometry building, including the fluid light, is recorded.
            captureLightSamples(ship);
            buildGeometry(ship, stateCache, shipLightMap, solidBuilder, cutoutBuilder);

            return uploadVBOs(ship, solidBuilder, cutoutBuilder);
        } finally {
            rbLightSamples = null;
        }
    }

    /**
     * Emits every block, then replaces the ship's caches wholesale: faces, translucent faces,
     * fluids with their neighbourhood states and light, and special blocks. Empty translucent and
     * fluid lists are stored as null, which patchRemoved and renderTranslucentMesh test for.
     * blockEntityCache is dropped, and translucentDirty makes the next translucent draw rebuild
     * its buffer.
     */
    private static void buildGeometry(ShipPacketHandler.ActiveShipClient ship, HashMap<class_2338, class_2680> stateCache,
                                      Long2IntOpenHashMap shipLightMap, class_287 solidBuilder, class_287 cutoutBuilder) {
        class_776 blockRenderManager = client.method_1541();
        class_5819 random = class_5819.method_43047();
        Object2IntMap<class_2680> irisIds = ShipIrisBlocks.ids();

        class_4587 blockStack = new class_4587();
        // Scratch arrays reused for every face. Any value kept past one face must be copied, as
        // the cf.light clone does.
        float[] aoBright = new float[4];
        int[] aoLight = new int[4];

        List<CachedFace> cache = new ArrayList<>();
        List<CachedBE> specials = new ArrayList<>();
        List<CachedFace> translucent = new ArrayList<>();
        List<CachedFluid> fluids = new ArrayList<>();

        for (ShipPacketHandler.ShipBlock block : ship.blocks) {
            emitBlock(ship, block, stateCache, shipLightMap, solidBuilder, cutoutBuilder,
                    blockRenderManager, random, irisIds, blockStack, aoBright, aoLight,
                    cache, specials, translucent, fluids);
        }

        ship.geometryCache = cache;
        ship.translucentFaces = translucent.isEmpty() ? null : translucent;
        ship.fluids = fluids.isEmpty() ? null : fluids;
        // The neighbourhood is copied out of stateCache because that is the scratch map the next
        // rebuild clears.
        ship.fluidStates = fluids.isEmpty() ? null : fluidNeighbourhood(fluids, stateCache);
        // refreshFluidLight reads the rb position fields, which fullRebuild set before calling
        // this method.
        refreshFluidLight(ship, shipLightMap);
        ship.translucentDirty = true;

        ship.specialRenderBlocks = specials;

        ship.blockEntityCache = null;
    }

    /**
     * Запекает один блок корпуса. {@code solidBuilder}/{@code cutoutBuilder} — куда писать
     * грани: буферы полной пересборки либо (null, null) в частичной, где грани только кэшируются.
     */
    private static void emitBlock(ShipPacketHandler.ActiveShipClient ship, ShipPacketHandler.ShipBlock block,
                                  HashMap<class_2338, class_2680> stateCache,
                                  Long2IntOpenHashMap shipLightMap,
                                  class_287 solidBuilder, class_287 cutoutBuilder,
                                  class_776 blockRenderManager, class_5819 random,
                                  Object2IntMap<class_2680> irisIds,
                                  class_4587 blockStack, float[] aoBright, int[] aoLight,
                                  List<CachedFace> cache, List<CachedBE> specials,
                                  List<CachedFace> translucent, List<CachedFluid> fluids) {
        // Example with controlOffset.x 2.5 and relativeX 5: lx is 3 (the map key) while offX is
        // 2.5 (placement).
        int lx = block.relativeX - (int) ship.controlOffset.field_1352;
        int ly = block.relativeY - (int) ship.controlOffset.field_1351;
        int lz = block.relativeZ - (int) ship.controlOffset.field_1350;

        LOOKUP.method_10103(lx, ly, lz);
        class_2680 state = stateCache.get(LOOKUP);
        // A cell with no state, or whose block is class_2246.field_10124, produces nothing: no
        // faces, no fluid entry, no special entry.
        if (state == null || state.method_26204() == class_2246.field_10124) return;

        float offX = (float) (block.relativeX - ship.controlOffset.field_1352);
        float offY = (float) (block.relativeY - ship.controlOffset.field_1351);
        float offZ = (float) (block.relativeZ - ship.controlOffset.field_1350);

        // Жидкость рисуется отдельно, в полупрозрачном проходе
        if (translucentEnabled() && !state.method_26227().method_15769()) {
            fluids.add(new CachedFluid(lx, ly, lz, offX, offY, offZ, state));
        }

        // Every class_2343 block is listed for special rendering, and EbeBodies.meshSkips decides
        // whether it also gets baked faces.
        if (state.method_26204() instanceof class_2343) {
            specials.add(new CachedBE(lx, ly, lz, offX, offY, offZ, state));
            if (EbeBodies.meshSkips(state)) return;
        }
        // Only states whose method_26217 result is class_2464.field_11458 are baked here.
        if (state.method_26217() != class_2464.field_11458) return;

        class_1087 model = blockRenderManager.method_3349(state);
        if (model == null) return;

        net.minecraft.class_1921 layer = class_4696.method_23679(state);
        // Three-way choice: the solid layer goes to solidBuilder, the translucent layer goes to
        // the face cache only, and everything else goes to cutoutBuilder. Once translucent is
        // disabled, translucent-layer blocks fall to cutout.
        boolean isSolid = layer == class_1921.method_23577();
        // Полупрозрачные грани не пишутся в буферы, а кэшируются для отдельного прохода
        boolean isTranslucent = !isSolid && layer == class_1921.method_23583() && translucentEnabled();
        class_287 target = isTranslucent ? null : (isSolid ? solidBuilder : cutoutBuilder);

        // Push and translate place the quads at the block's offset. The matching pop at the end of
        // the method must stay paired with this push.
        blockStack.method_22903();
        blockStack.method_46416(offX, offY, offZ);
        class_4587.class_4665 entry = blockStack.method_23760();

        int luminance = state.method_26213();
        int irisId = ShipIrisBlocks.id(irisIds, state);
        // Rounded block position handed to ShipIrisBlocks. For example, offX 2.5 rounds to 3 and
        // -2.5 rounds to -2.
        int px = Math.round(offX), py = Math.round(offY), pz = Math.round(offZ);
        // A group is opened only when writing to a buffer and is closed after the general quads.
        // Patches (null builders) and translucent blocks skip it; buildTranslucent opens groups of
        // its own.
        if (target != null) ShipIrisBlocks.begin(target, irisId, luminance, px, py, pz);

        for (class_2350 dir : class_2350.values()) {
            // Every face is first culled against the neighbour cell. Translucent faces are also
            // dropped when sideInvisible reports the neighbour hides them.
            if (shouldCullFace(lx, ly, lz, dir, stateCache)) continue;
            if (isTranslucent && sideInvisible(state, lx, ly, lz, dir, stateCache)) continue;

            // random is handed the fixed value 42 before each model query. Full builds and patches
            // both go through emitBlock, so a given state receives the same random input either
            // way.
            random.method_43052(42L);
            List<class_777> quads = model.method_4707(state, dir, random);
            if (quads.isEmpty()) continue;

            // Light is built in three steps: AO average, then the block's own luminance, then the
            // ship-light floor. computeFaceLight repeats the same order, so a change here must
            // also be made there or relit faces will differ from freshly built ones.
            int visMask = computeVanillaAO(dir, lx, ly, lz, stateCache, shipLightMap, aoBright, aoLight);
            // Светящийся блок освещает и сам себя
            if (luminance > 0) {
                applyBlockLuminance(aoLight, luminance);
            }
            applyShipLightFloor(aoLight, shipLightMap, lx, ly, lz, dir);

            CachedFace cf = new CachedFace();
            cf.solid = isSolid;
            cf.offX = offX; cf.offY = offY; cf.offZ = offZ;
            cf.lx = lx; cf.ly = ly; cf.lz = lz;
            cf.faceId = dir.method_10146();
            cf.luminance = luminance;
            cf.vis0 = (visMask & 1) != 0; cf.vis1 = (visMask & 2) != 0;
            cf.vis2 = (visMask & 4) != 0; cf.vis3 = (visMask & 8) != 0;
            // The cached face keeps its own array of quads, so later use does not depend on the
            // list the model returned.
            cf.quads = quads.toArray(new class_777[0]);
            cf.shadedBright = new float[quads.size()][];
            cf.qr = new float[quads.size()]; cf.qg = new float[quads.size()]; cf.qb = new float[quads.size()];
            cf.irisId = irisId;
            cf.px = px; cf.py = py; cf.pz = pz;
            cf.translucent = isTranslucent;

            for (int qi = 0; qi < quads.size(); qi++) {
                class_777 quad = quads.get(qi);
                // Face shade scales all four AO values. For example, AO 0.8 with shade 0.6 stores
                // 0.48 for that vertex.
                float shade = faceShade(dir, quad.method_24874());
                float[] sb = cf.shadedBright[qi] = new float[] {
                        aoBright[0] * shade, aoBright[1] * shade, aoBright[2] * shade, aoBright[3] * shade };
                float r = 1f, g = 1f, b = 1f;
                if (quad.method_3360()) {
                    // The colour is split into 8-bit channels from bits 16-23, 8-15 and 0-7. For
                    // example, 0x48B518 gives r = 72/255 ≈ 0.28, g = 181/255 ≈ 0.71, b = 24/255 ≈
                    // 0.09.
                    int tint = getBlockTint(state, quad.method_3359());
                    r = ((tint >> 16) & 0xFF) / 255.0f;
                    g = ((tint >> 8) & 0xFF) / 255.0f;
                    b = (tint & 0xFF) / 255.0f;
                }
                cf.qr[qi] = r; cf.qg[qi] = g; cf.qb[qi] = b;
                // With a null target (a translucent face, or any face during a patch) the quad is
                // only cached.
                if (target != null) target.method_22920(entry, quad, sb, r, g, b, 1.0f, aoLight, class_4608.field_21444, true);
            }
            if (isTranslucent) {
                // Cloned because aoLight is overwritten for the next face.
                cf.light = aoLight.clone();
                translucent.add(cf);
            }
            // Every face goes into the cache, translucent ones included, so lightOnlyRebuild also
            // refreshes translucent light.
            cache.add(cf);
        }

        // General quads
        random.method_43052(42L);
        List<class_777> generalQuads = model.method_4707(state, null, random);
        for (class_777 quad : generalQuads) {
            class_2350 qFace = quad.method_3358();
            int visMask = computeVanillaAO(qFace, lx, ly, lz, stateCache, shipLightMap, aoBright, aoLight);
            if (luminance > 0) {
                applyBlockLuminance(aoLight, luminance);
            }
            applyShipLightFloor(aoLight, shipLightMap, lx, ly, lz, qFace);
            float shade = faceShade(qFace, quad.method_24874());
            float[] sb = new float[] {
                    aoBright[0] * shade, aoBright[1] * shade, aoBright[2] * shade, aoBright[3] * shade };
            float r = 1f, g = 1f, b = 1f;
            if (quad.method_3360()) {
                int tint = getBlockTint(state, quad.method_3359());
                r = ((tint >> 16) & 0xFF) / 255.0f;
                g = ((tint >> 8) & 0xFF) / 255.0f;
                b = (tint & 0xFF) / 255.0f;
            }

            CachedFace cf = new CachedFace();
            cf.solid = isSolid;
            cf.offX = offX; cf.offY = offY; cf.offZ = offZ;
            cf.lx = lx; cf.ly = ly; cf.lz = lz;
            cf.faceId = qFace.method_10146();
            cf.luminance = luminance;
            cf.vis0 = (visMask & 1) != 0; cf.vis1 = (visMask & 2) != 0;
            cf.vis2 = (visMask & 4) != 0; cf.vis3 = (visMask & 8) != 0;
            cf.quads = new class_777[] { quad };
            cf.shadedBright = new float[][] { sb };
            cf.qr = new float[] { r }; cf.qg = new float[] { g }; cf.qb = new float[] { b };
            cf.irisId = irisId;
            cf.px = px; cf.py = py; cf.pz = pz;
            cf.translucent = isTranslucent;
            cache.add(cf);

            // Writing after caching has no effect on the result; the cached face holds the same
            // values that are written.
            if (target != null) target.method_22920(entry, quad, sb, r, g, b, 1.0f, aoLight, class_4608.field_21444, true);
            if (isTranslucent) {
                cf.light = aoLight.clone();
                translucent.add(cf);
            }
        }
        if (target != null) {
            ShipIrisBlocks.end(target);
        }

        blockStack.method_22909();
    }

    /**
     * Частичная пересборка после удаления блоков: перезапекаются только блоки вокруг
     * удалённых клеток. Возвращает false, если патч невозможен и нужна полная пересборка.
     */
    static boolean patchRemoved(ShipPacketHandler.ActiveShipClient ship, List<class_2338> removed,
                                class_243 shipWorldPos, float shipYaw) {
        // A patch needs a previous full build: the face cache, an up-to-date block map, the ship
        // light map and at least one VBO. Any fluid on the ship forces a full rebuild instead, and
        // so does any ship light, since a removed block may change it.
        if (ship.geometryCache == null || ship.blockMapCache == null || ship.needsBlockMapRebuild) return false;
        if (ship.shipLightMap == null || !ship.shipLightMap.isEmpty()
                || (ship.solidVbo == null && ship.cutoutVbo == null)) return false;
        if (ship.fluids != null) return false;

        // Both sets hold packed local positions. affected is the 3×3×3 block around each removed
        // cell, and states is filled from the 5×5×5 around it. Radius 2 is enough: an affected
        // block lies 1 step away, the cell in front of its face 1 step more, and its corner cells
        // 1 step more along the two other axes. For example, with a removed block at the origin,
        // affected (1,1,1) facing +x reads (2,1,1) and, at most, (2,2,2).
        LongOpenHashSet removedKeys = new LongOpenHashSet();
        LongOpenHashSet affected = new LongOpenHashSet();
        // Clearing the shared scratch map here cannot disturb the ship, because full builds copy
        // anything they keep.
        HashMap<class_2338, class_2680> states = SCRATCH_STATE_CACHE;
        states.clear();
        class_2338.class_2339 m = new class_2338.class_2339();
        // Перезапекаем соседей в радиусе 1, состояния берём с радиусом 2 (для AO и отсечения граней)
        for (class_2338 p : removed) {
            removedKeys.add(p.method_10063());
            for (int dx = -2; dx <= 2; dx++)
                for (int dy = -2; dy <= 2; dy++)
                    for (int dz = -2; dz <= 2; dz++) {
                        m.method_10103(p.method_10263() + dx, p.method_10264() + dy, p.method_10260() + dz);
                        if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1 && Math.abs(dz) <= 1) {
                            affected.add(m.method_10063());
                        }
                        ShipPacketHandler.ShipBlock b = ship.blockMapCache.get(m);
                        if (b != null) {
                            class_2680 st = ShipUtils.getBlockStateFromData(b.material, b.blockData);
                            if (st != null) states.put(m.method_10062(), st);
                        }
                    }
        }

        // Рядом появилась жидкость — патч не умеет
        LongIterator it = affected.iterator();
        while (it.hasNext()) {
            long key = it.nextLong();
            class_2680 st = states.get(class_2338.method_10092(key));
            if (st != null && !st.method_26227().method_15769()) return false;
        }

        // Every cached face of an affected block is dropped, not only faces next to the removed
        // cell, because all of that block's faces are emitted again below.
        Predicate<CachedFace> gone = cf -> affected.contains(class_2338.method_10064(cf.lx, cf.ly, cf.lz));
        ship.geometryCache.removeIf(gone);
        if (ship.translucentFaces != null) ship.translucentFaces.removeIf(gone);
        if (ship.specialRenderBlocks != null) {
            ship.specialRenderBlocks.removeIf(be -> affected.contains(class_2338.method_10064(be.lx, be.ly, be.lz)));
        }
        // Block entity entries are dropped only for removed cells, using the same packed key.
        if (ship.blockEntityCache != null) {
            LongIterator removedIt = removedKeys.iterator();
            while (removedIt.hasNext()) {
                long key = removedIt.nextLong();
                ship.blockEntityCache.remove(key);
            }
        }

        class_776 brm = client.method_1541();
        class_5819 random = class_5819.method_43047();
        List<CachedFace> faces = new ArrayList<>();
        List<CachedBE> specials = new ArrayList<>();
        List<CachedFace> translucent = new ArrayList<>();
        List<CachedFluid> fluids = new ArrayList<>();
        class_4587 stack = new class_4587();
        float[] aoBright = new float[4];
        int[] aoLight = new int[4];
        Object2IntMap<class_2680> irisIds = ShipIrisBlocks.ids();

        LongIterator affectedIt = affected.iterator();
        while (affectedIt.hasNext()) {
            long key = affectedIt.nextLong();
            // Removed cells and cells with no block are skipped; everything else in affected is
            // baked again.
            if (removedKeys.contains(key)) continue;
            ShipPacketHandler.ShipBlock b = ship.blockMapCache.get(class_2338.method_10092(key));
            if (b == null) continue;
            // Null builders make emitBlock only cache faces. Because states covers radius 2,
            // culling and AO see the same neighbours a full build would.
            emitBlock(ship, b, states, ship.shipLightMap, null, null, brm, random, irisIds, stack, aoBright,
                    aoLight, faces, specials, translucent, fluids);
        }

        // The new faces are appended at the end. Every face of an affected block was removed and
        // is added back together, so each block's faces stay contiguous, as lightOnlyRebuild's
        // grouping expects.
        ship.geometryCache.addAll(faces);
        if (!translucent.isEmpty()) {
            if (ship.translucentFaces == null) ship.translucentFaces = new ArrayList<>();
            ship.translucentFaces.addAll(translucent);
        }
        if (ship.specialRenderBlocks != null) ship.specialRenderBlocks.addAll(specials);
        ship.translucentDirty = true;
        // Буферы собираются заново из кэша граней
        lightOnlyRebuild(ship, shipWorldPos, shipYaw);
        return true;
    }

    /** Пересчитывает свет кэшированных граней и перезаливает VBO без пересборки геометрии. */
    private static void lightOnlyRebuild(ShipPacketHandler.ActiveShipClient ship, class_243 shipWorldPos, float shipYaw) {
        // Relights every cached face and uploads again without touching geometry. shadedBright and
        // tint stay as baked; only vertex light is recomputed. The buffer estimate is 128 bytes
        // per face, at least 4096.
        long lightStartNs = System.nanoTime();
        double yawRad = Math.toRadians(shipYaw);
        rbShipX = shipWorldPos.field_1352; rbShipY = shipWorldPos.field_1351; rbShipZ = shipWorldPos.field_1350;
        rbCos = Math.cos(yawRad); rbSin = Math.sin(yawRad);
        worldLightCache.clear();

        Long2IntOpenHashMap shipLightMap = ship.shipLightMap;
        int estimatedBytes = Math.max(ship.geometryCache.size() * 128, 4096);

        try (class_9799 solidAlloc = new class_9799(estimatedBytes);
             class_9799 cutoutAlloc = new class_9799(Math.max(estimatedBytes / 4, 4096))) {

            class_287 solidBuilder = new class_287(solidAlloc, class_293.class_5596.field_27382, class_290.field_1590);
            class_287 cutoutBuilder = new class_287(cutoutAlloc, class_293.class_5596.field_27382, class_290.field_1590);
            class_4587 blockStack = new class_4587();
            int[] aoLight = new int[4];
            // Grouping is done only while ShipIrisBlocks.ids() is non-null.
            boolean irisBlocks = ShipIrisBlocks.ids() != null;
            CachedFace open = null; // грань, для блока которой открыта Iris-группа

            captureLightSamples(ship);
            // Translucent faces only get their new light copied into cf.light for buildTranslucent
            // and are skipped here, since they are never in these two buffers.
            for (CachedFace cf : ship.geometryCache) {
                computeFaceLight(cf, shipLightMap, aoLight);
                if (cf.translucent) {
                    if (cf.light == null) cf.light = new int[4];
                    System.arraycopy(aoLight, 0, cf.light, 0, 4);
                    continue;
                }
                class_287 target = cf.solid ? solidBuilder : cutoutBuilder;
                blockStack.method_22903();
                blockStack.method_46416(cf.offX, cf.offY, cf.offZ);
                class_4587.class_4665 entry = blockStack.method_23760();
                // A new group opens whenever the block position or the solid flag changes, and the
                // previous group is closed on its own builder. Because a block's faces are
                // contiguous, each block gets one group per buffer.
                if (irisBlocks && (open == null || open.px != cf.px || open.py != cf.py || open.pz != cf.pz
                        || open.solid != cf.solid)) {
                    if (open != null) ShipIrisBlocks.end(open.solid ? solidBuilder : cutoutBuilder);
                    ShipIrisBlocks.begin(target, cf.irisId, cf.luminance, cf.px, cf.py, cf.pz);
                    open = cf;
                }
                for (int qi = 0; qi < cf.quads.length; qi++) {
                    // The only freshly computed value is aoLight; brightness and tint come from
                    // the cache.
                    target.method_22920(entry, cf.quads[qi], cf.shadedBright[qi], cf.qr[qi], cf.qg[qi], cf.qb[qi], 1.0f,
                            aoLight, class_4608.field_21444, true);
                }
                blockStack.method_22909();
            }
            if (open != null) ShipIrisBlocks.end(open.solid ? solidBuilder : cutoutBuilder);

            refreshFluidLight(ship, shipLightMap);
            // The translucent buffer must be rebuilt so it picks up the new face and fluid light.
            if (ship.translucentFaces != null || ship.fluids != null) ship.translucentDirty = true;
            uploadVBOs(ship, solidBuilder, cutoutBuilder);
        } finally {
            rbLightSamples = null;
        }

        long spentNs = System.nanoTime() - lightStartNs;
        // Logs only passes over 8 ms, at most once every 5 s.
        if (spentNs > 8_000_000L && System.nanoTime() - lastLightReportNs > 5_000_000_000L) {
            lastLightReportNs = System.nanoTime();
            DaldelinAirshipsClient.LOGGER.info("[Ships][замер] пересборка только света: граней {}, {} мс",
                    ship.geometryCache.size(), spentNs / 1e6);
        }
    }

    /** Свет вершин кэшированной грани; видимость углов берётся из сохранённой при сборке маски. */
    private static void computeFaceLight(CachedFace cf, Long2IntOpenHashMap shipLightMap, int[] outLight) {
        class_2350 face = class_2350.method_10143(cf.faceId);
        int[] tr = AO_VERTEX_MAP[cf.faceId];
        int bx = cf.lx + face.method_10148();
        int by = cf.ly + face.method_10164();
        int bz = cf.lz + face.method_10165();
        class_2350[] sides = FACE_NEIGHBORS[cf.faceId];
        int s0dx = sides[0].method_10148(), s0dy = sides[0].method_10164(), s0dz = sides[0].method_10165();
        int s1dx = sides[1].method_10148(), s1dy = sides[1].method_10164(), s1dz = sides[1].method_10165();
        int s2dx = sides[2].method_10148(), s2dy = sides[2].method_10164(), s2dz = sides[2].method_10165();
        int s3dx = sides[3].method_10148(), s3dy = sides[3].method_10164(), s3dz = sides[3].method_10165();

        int centerL = enhanceWithShipLight(worldLight(bx, by, bz), shipLightMap, bx, by, bz);
        int s0L = enhanceWithShipLight(worldLight(bx + s0dx, by + s0dy, bz + s0dz), shipLightMap,
                bx + s0dx, by + s0dy, bz + s0dz);
        int s1L = enhanceWithShipLight(worldLight(bx + s1dx, by + s1dy, bz + s1dz), shipLightMap,
                bx + s1dx, by + s1dy, bz + s1dz);
        int s2L = enhanceWithShipLight(worldLight(bx + s2dx, by + s2dy, bz + s2dz), shipLightMap,
                bx + s2dx, by + s2dy, bz + s2dz);
        int s3L = enhanceWithShipLight(worldLight(bx + s3dx, by + s3dy, bz + s3dz), shipLightMap,
                bx + s3dx, by + s3dy, bz + s3dz);
        int d02L = !cf.vis2 && !cf.vis0 ? s0L
                : enhanceWithShipLight(worldLight(bx + s0dx + s2dx, by + s0dy + s2dy, bz + s0dz + s2dz), shipLightMap,
                bx + s0dx + s2dx, by + s0dy + s2dy, bz + s0dz + s2dz);
        int d03L = !cf.vis3 && !cf.vis0 ? s0L
                : enhanceWithShipLight(worldLight(bx + s0dx + s3dx, by + s0dy + s3dy, bz + s0dz + s3dz), shipLightMap,
                bx + s0dx + s3dx, by + s0dy + s3dy, bz + s0dz + s3dz);
        int d12L = !cf.vis2 && !cf.vis1 ? s1L
                : enhanceWithShipLight(worldLight(bx + s1dx + s2dx, by + s1dy + s2dy, bz + s1dz + s2dz), shipLightMap,
                bx + s1dx + s2dx, by + s1dy + s2dy, bz + s1dz + s2dz);
        int d13L = !cf.vis3 && !cf.vis1 ? s1L
                : enhanceWithShipLight(worldLight(bx + s1dx + s3dx, by + s1dy + s3dy, bz + s1dz + s3dz), shipLightMap,
                bx + s1dx + s3dx, by + s1dy + s3dy, bz + s1dz + s3dz);
        // Corner k combines two side cells and their diagonal: corner 0 uses sides 3 and 0, corner
        // 1 uses 2 and 0, corner 2 uses 2 and 1, corner 3 uses 3 and 1. tr routes each corner to
        // its vertex slot.
        outLight[tr[0]] = avgLight(s3L, s0L, d03L, centerL);
        outLight[tr[1]] = avgLight(s2L, s0L, d02L, centerL);
        outLight[tr[2]] = avgLight(s2L, s1L, d12L, centerL);
        outLight[tr[3]] = avgLight(s3L, s1L, d13L, centerL);
        // Same order as emitBlock: luminance first, then the ship-light floor.
        if (cf.luminance > 0) {
            applyBlockLuminance(outLight, cf.luminance);
        }
        applyShipLightFloor(outLight, shipLightMap, cf.lx, cf.ly, cf.lz, face);
    }

    /**
     * Заливает оба слоя в VBO. При ошибке сломанный VBO закрывается и обнуляется.
     */
    private static boolean uploadVBOs(ShipPacketHandler.ActiveShipClient ship,
                                      class_287 solidBuilder, class_287 cutoutBuilder) {
        boolean ok = true;

        // Solid layer for opaque blocks.
        try {
            // An empty builder gives null, and that layer's VBO is then released.
            class_9801 solidBuilt = solidBuilder.method_60794();
            if (solidBuilt != null) {
                // The buffer is created on first use and reused by later uploads.
                if (ship.solidVbo == null) {
                    ship.solidVbo = new class_291(class_291.class_8555.field_44793);
                }
                try {
                    // Bind and upload, then always unbind in finally, so a failed upload does not
                    // leave the buffer bound for later draws.
                    ship.solidVbo.method_1353();
                    ship.solidVbo.method_1352(solidBuilt);
                } finally {
                    class_291.method_1354();
                }
            } else {
                destroyVbo(ship, true);
            }
        } catch (Exception e) {
            DaldelinAirshipsClient.LOGGER.error("Failed to upload solid VBO", e);
            destroyVbo(ship, true);
            ok = false;
        }

        // Cutout layer for alpha-tested blocks.
        try {
            class_9801 cutoutBuilt = cutoutBuilder.method_60794();
            if (cutoutBuilt != null) {
                if (ship.cutoutVbo == null) {
                    ship.cutoutVbo = new class_291(class_291.class_8555.field_44793);
                }
                try {
                    ship.cutoutVbo.method_1353();
                    ship.cutoutVbo.method_1352(cutoutBuilt);
                } finally {
                    class_291.method_1354();
                }
            } else {
                destroyVbo(ship, false);
            }
        } catch (Exception e) {
            DaldelinAirshipsClient.LOGGER.error("Failed to upload cutout VBO", e);
            destroyVbo(ship, false);
            ok = false;
        }

        // Запоминаем формат вершин, под который собран меш
        ship.meshVertexSignature = IrisVertexFormatWatch.signature();

        return ok;
    }

    /**
     * The field is cleared even when close throws, so a broken buffer is neither drawn nor closed
     * a second time.
     */
    private static void destroyVbo(ShipPacketHandler.ActiveShipClient ship, boolean solid) {
        try {
            if (solid && ship.solidVbo != null) {
                ship.solidVbo.close();
                ship.solidVbo = null;
            } else if (!solid && ship.cutoutVbo != null) {
                ship.cutoutVbo.close();
                ship.cutoutVbo = null;
            }
        } catch (Exception ignored) {
            if (solid) ship.solidVbo = null;
            else ship.cutoutVbo = null;
        }
    }

    // ── Render ──────────────────────────────────────────────────────────────────

    public static void renderShipMesh(ShipPacketHandler.ActiveShipClient ship, class_4587 matrices, Matrix4f viewMatrix) {
        // Returns before touching any render state when nothing is uploaded.
        if (ship.solidVbo == null && ship.cutoutVbo == null) return;

        // modelView is the view matrix times the pose stack's current model matrix.
        Matrix4f modelView = new Matrix4f(viewMatrix).mul(matrices.method_23760().method_23761());
        Matrix4f projection = RenderSystem.getProjectionMatrix();

        RenderSystem.setShaderTexture(0, class_1059.field_5275);
        client.field_1773.method_22974().method_3316();

        // Magic-корабль: явно привязываем атлас блоков к нулевому юниту
        if (ship.isMagicShip) {
            // The atlas is bound both through raw GL and through GlStateManager, so the actual
            // binding and GlStateManager's record of it agree.
            int atlas = client.method_1531().method_4619(class_1059.field_5275).method_4624();
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, atlas);
            GlStateManager._bindTexture(atlas);
        }

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        // Solid and cutout are each drawn with their own shader supplier. MagicMeshClip.shader may
        // substitute the shader, and resetChunkOffset zeroes ChunkOffset so a value left by
        // another draw does not shift the ship.
        if (ship.solidVbo != null) {
            RenderSystem.setShader(class_757::method_34495);
            class_5944 s = MagicMeshClip.shader(RenderSystem.getShader());
            resetChunkOffset(s);
            ship.solidVbo.method_1353();
            ship.solidVbo.method_34427(modelView, projection, s);
            class_291.method_1354();
        }
        if (ship.cutoutVbo != null) {
            RenderSystem.setShader(class_757::method_34497);
            class_5944 s = MagicMeshClip.shader(RenderSystem.getShader());
            resetChunkOffset(s);
            ship.cutoutVbo.method_1353();
            ship.cutoutVbo.method_34427(modelView, projection, s);
            class_291.method_1354();
        }
    }

    // ── Полупрозрачный проход (стекло/лёд + жидкость) ───────────

    private static final float TRANSLUCENT_RESORT_SQ = 0.25f; // пересортировка при смещении камеры на 0.5 блока
    /** Полупрозрачный слой отключён после сбоя до конца сеанса. */
    private static volatile boolean translucentBroken = false;
    /** Счётчик перезагрузок ресурсов. */
    private static volatile int resourceEpoch = 0;

    /**
     * Once false it stays false for the rest of the session; disableTranslucent is the only place
     * that changes it.
     */
    static boolean translucentEnabled() { return !translucentBroken; }

    /**
     * Acts only on the first call. Every ship is marked dirty with its backoff cleared, so all
     * ships rebuild at once with translucent-layer blocks moved into cutout and fluids no longer
     * collected.
     */
    static void disableTranslucent(Throwable t) {
        if (translucentBroken) return;
        translucentBroken = true;
        DaldelinAirshipsClient.LOGGER.error(
                "[Ships] полупрозрачный слой кораблей отключён до конца сеанса — стекло снова в cutout", t);
        for (ShipPacketHandler.ActiveShipClient s : ShipPacketHandler.getShips().values()) {
            s.meshDirty = true;
            s.lastFailedRebuildNs = 0L;
        }
    }

    /** Перезагрузка ресурсов: все корабли пересоберут меш. */
    public static void onResourcesReloaded() {
        // Only the counter changes here; each ship notices the new value in rebuildIfNeeded and
        // rebuilds there.
        resourceEpoch++;
    }

    /**
     * External eviction of ship light caches.
     */
    public static void clearWorldLightCache() {
        rbLightSamples = null;
        worldLightCache.clear();
    }

    /**
     * Рисует полупрозрачные грани и жидкость. VBO пересортируется при смещении камеры.
     */
    public static void renderTranslucentMesh(ShipPacketHandler.ActiveShipClient ship, class_4587 matrices, Matrix4f viewMatrix) {
        boolean hasFaces = ship.translucentFaces != null && !ship.translucentFaces.isEmpty();
        boolean hasFluids = ship.fluids != null && !ship.fluids.isEmpty();
        if (!hasFaces && !hasFluids) return;

        Matrix4f model = matrices.method_23760().method_23761();
        // Inverting the model matrix and transforming the origin gives the mesh-space point that
        // the model maps to the origin. Resorting and distance checks use this point.
        Vector3f cam = new Matrix4f(model).invert().transformPosition(new Vector3f());

        // The buffer is rebuilt when dirty, missing, never sorted, or when cam has moved more than
        // 0.5 blocks. For example, a move of 0.4 gives 0.16 < 0.25 and keeps the buffer, while 0.6
        // gives 0.36 and rebuilds it.
        if (ship.translucentDirty || ship.translucentVbo == null
                || ship.translucentSortCam == null
                || cam.distanceSquared(ship.translucentSortCam) > TRANSLUCENT_RESORT_SQ) {
            buildTranslucent(ship, cam);
        }
        // buildTranslucent leaves no buffer when nothing was written.
        if (ship.translucentVbo == null) return;

        Matrix4f modelView = new Matrix4f(viewMatrix).mul(model);
        Matrix4f projection = RenderSystem.getProjectionMatrix();

        RenderSystem.setShaderTexture(0, class_1059.field_5275);
        client.field_1773.method_22974().method_3316();

        if (ship.isMagicShip) {
            int atlas = client.method_1531().method_4619(class_1059.field_5275).method_4624();
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, atlas);
            GlStateManager._bindTexture(atlas);
        }

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Colour is blended source-alpha over destination, while alpha uses ONE and
        // ONE_MINUS_SRC_ALPHA. Depth writes stay on during the pass.
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA,
                GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();

        class_5944 s = null;
        try {
            RenderSystem.setShader(class_757::method_34498);
            s = MagicMeshClip.shader(RenderSystem.getShader());
            resetChunkOffset(s);
            ship.translucentVbo.method_1353();
            ship.translucentVbo.method_34427(modelView, projection, s);
        } finally {
            class_291.method_1354();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    /**
     * Rebuilds the translucent buffer from the cached faces and fluids, ordered against cam. The
     * dirty flag and sort position are updated first, so a build that throws is not retried until
     * something marks the ship dirty again or the camera moves.
     */
    private static void buildTranslucent(ShipPacketHandler.ActiveShipClient ship, Vector3f cam) {
        ship.translucentDirty = false;
        if (ship.translucentSortCam == null) ship.translucentSortCam = new Vector3f();
        ship.translucentSortCam.set(cam);

        List<CachedFace> faces = ship.translucentFaces;
        List<CachedFluid> fluids = ship.fluids;
        // Quad estimate: 2 per face and 12 per fluid, at 4 vertices of 40 bytes each. For example,
        // 100 faces and 3 fluids give 236 quads, or 37760 bytes.
        int quads = (faces == null ? 0 : faces.size()) * 2
                + (fluids == null ? 0 : fluids.size()) * 12;
        try (class_9799 alloc = new class_9799(Math.max(4096, quads * 4 * 40))) {
            class_287 b = new class_287(alloc, class_293.class_5596.field_27382, class_290.field_1590);
            Object2IntMap<class_2680> ids = ShipIrisBlocks.ids();

            // Полупрозрачные грани блоков
            if (faces != null) {
                class_4587 stack = new class_4587();
                for (CachedFace cf : faces) {
                    // Faces that never got light fall back to FULL_LIGHT.
                    int[] light = cf.light != null ? cf.light : FULL_LIGHT;
                    stack.method_22903();
                    stack.method_46416(cf.offX, cf.offY, cf.offZ);
                    // Here each face gets its own group, unlike the solid passes, which group by
                    // block.
                    ShipIrisBlocks.begin(b, cf.irisId, cf.luminance, cf.px, cf.py, cf.pz);
                    for (int qi = 0; qi < cf.quads.length; qi++) {
                        b.method_22920(stack.method_23760(), cf.quads[qi], cf.shadedBright[qi],
                                cf.qr[qi], cf.qg[qi], cf.qb[qi], 1.0f, light, class_4608.field_21444, true);
                    }
                    ShipIrisBlocks.end(b);
                    stack.method_22909();
                }
            }

            // Жидкость: ванильный рендерер жидкости через ShipFluidView + OffsetConsumer
            if (fluids != null && client.field_1687 != null) {
                ShipFluidView view = new ShipFluidView(client.field_1687, ship.fluidStates,
                        ship.fluidLight, ship.fluidBiomePos != null ? ship.fluidBiomePos : class_2338.field_10980);
                class_776 brm = client.method_1541();
                class_2338.class_2339 pos = new class_2338.class_2339();
                for (CachedFluid f : fluids) {
                    class_3610 fluid = f.state.method_26227();
                    if (fluid.method_15769()) continue;
                    pos.method_10103(f.lx, f.ly, f.lz);
                    // Рендерер жидкости пишет координаты внутри секции 16³ — сдвигаем их на позицию блока
                    OffsetConsumer out = new OffsetConsumer(b,
                            f.offX - (f.lx & 15), f.offY - (f.ly & 15), f.offZ - (f.lz & 15));
                    // The group is closed in finally, so a throwing renderer does not leave it
                    // open on the shared builder.
                    ShipIrisBlocks.begin(b, ShipIrisBlocks.id(ids, fluid.method_15759()),
                            (byte) 1, f.state.method_26213(), Math.round(f.offX), Math.round(f.offY), Math.round(f.offZ));
                    try {
                        brm.method_3352(pos, view, out, f.state, fluid);
                    } finally {
                        ShipIrisBlocks.end(b);
                    }
                }
            }

            class_9801 built = b.method_60794();
            // Nothing written: the old buffer is closed and cleared, and renderTranslucentMesh
            // then returns without drawing.
            if (built == null) {
                class_291 old = ship.translucentVbo;
                ship.translucentVbo = null;
                if (old != null) old.close();
                return;
            }
            // The built quads are ordered against cam before upload, which is what makes the
            // 0.5-block resort threshold matter.
            built.method_60819(alloc, class_8251.method_49906(cam.x, cam.y, cam.z));
            if (ship.translucentVbo == null) {
                ship.translucentVbo = new class_291(class_291.class_8555.field_44794);
            }
            try {
                ship.translucentVbo.method_1353();
                ship.translucentVbo.method_1352(built);
            } finally {
                class_291.method_1354();
            }
        }
    }

    /** Состояния блоков в окрестности 3×3×3 вокруг клеток с жидкостью. */
    private static Map<class_2338, class_2680> fluidNeighbourhood(List<CachedFluid> fluids,
                                                                  Map<class_2338, class_2680> stateCache) {
        HashMap<class_2338, class_2680> out = new HashMap<>();
        class_2338.class_2339 m = new class_2338.class_2339();
        for (CachedFluid f : fluids) {
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        m.method_10103(f.lx + dx, f.ly + dy, f.lz + dz);
                        class_2680 s = stateCache.get(m);
                        // Overlapping neighbourhoods hold the same state, so keeping the first is
                        // enough; cells without a state are left out.
                        if (s != null) out.putIfAbsent(m.method_10062(), s);
                    }
        }
        return out;
    }

    /** Packed-свет жидкости в её клетке и клетке над ней. */
    private static void refreshFluidLight(ShipPacketHandler.ActiveShipClient ship,
                                          Long2IntOpenHashMap shipLightMap) {
        if (ship.fluids == null) {
            ship.fluidLight = null;
            return;
        }
        Long2IntOpenHashMap m = new Long2IntOpenHashMap(ship.fluids.size() * 2);
        for (CachedFluid f : ship.fluids) {
            for (int dy = 0; dy <= 1; dy++) {
                int y = f.ly + dy;
                m.put(class_2338.method_10064(f.lx, y, f.lz),
                        enhanceWithShipLight(worldLight(f.lx, y, f.lz), shipLightMap, f.lx, y, f.lz));
            }
        }
        ship.fluidLight = m;
        ship.fluidBiomePos = class_2338.method_49637(rbShipX, rbShipY, rbShipZ);
    }

    /**
     * Полупрозрачная грань скрыта, если соседний блок её перекрывает.
     */
    private static boolean sideInvisible(class_2680 state, int x, int y, int z, class_2350 dir,
                                         Map<class_2338, class_2680> stateCache) {
        // A missing neighbour never hides the face.
        LOOKUP.method_10103(x + dir.method_10148(), y + dir.method_10164(), z + dir.method_10165());
        class_2680 neighbour = stateCache.get(LOOKUP);
        return neighbour != null && state.method_26187(neighbour, dir);
    }

    /** Вершинный приёмник, сдвигающий позиции на заданное смещение. */
    private static final class OffsetConsumer implements class_4588 {
        private final class_4588 out;
        private final float ox, oy, oz;

        OffsetConsumer(class_4588 out, float ox, float oy, float oz) {
            this.out = out; this.ox = ox; this.oy = oy; this.oz = oz;
        }

        @Override public class_4588 method_22912(float x, float y, float z) {
            out.method_22912(x + ox, y + oy, z + oz);
            return this;
        }

        @Override public class_4588 method_1336(int r, int g, int b, int a) { out.method_1336(r, g, b, a); return this; }
        @Override public class_4588 method_22913(float u, float v) { out.method_22913(u, v); return this; }
        @Override public class_4588 method_60796(int u, int v) { out.method_60796(u, v); return this; }
        @Override public class_4588 method_22921(int u, int v) { out.method_22921(u, v); return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { out.method_22914(x, y, z); return this; }
    }

    // ──────────────────────────────────────────────────────────────────────────

    static void renderShadowMesh(ShipPacketHandler.ActiveShipClient ship, Matrix4f model,
                                  Matrix4f shadowView, Matrix4f shadowProjection) {
        if (ship.solidVbo == null && ship.cutoutVbo == null) return;

        Matrix4f modelView = new Matrix4f(shadowView).mul(model);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        RenderSystem.setShaderTexture(0, class_1059.field_5275);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        try {
            if (ship.solidVbo != null) {
                RenderSystem.setShader(class_757::method_34495);
                drawShadowVbo(ship.solidVbo, RenderSystem.getShader(), modelView, shadowProjection);
            }
            if (ship.cutoutVbo != null) {
                RenderSystem.setShader(class_757::method_34497);
                drawShadowVbo(ship.cutoutVbo, RenderSystem.getShader(), modelView, shadowProjection);
            }
        } finally {
            RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull();
        }
    }

    /**
     * A null shader skips the draw. finally unbinds and calls method_34585 on the shader even if
     * the draw throws.
     */
    private static void drawShadowVbo(class_291 vbo, class_5944 shader, Matrix4f modelView, Matrix4f projection) {
        if (shader == null) return;
        resetChunkOffset(shader);
        try {
            vbo.method_1353();
            vbo.method_34427(modelView, projection, shader);
        } finally {
            class_291.method_1354();
            shader.method_34585();
        }
    }

    /**
     * Shaders without a ChunkOffset uniform are left alone.
     */
    private static void resetChunkOffset(class_5944 shader) {
        if (shader == null) return;
        class_284 chunkOffset = shader.method_34582("ChunkOffset");
        if (chunkOffset != null) {
            chunkOffset.method_1249(0.0f, 0.0f, 0.0f);
        }
    }

    /**
     * Drops the buffers and every per-build cache but keeps blockMapCache and shipLightMap.
     * translucentDirty is set so a later translucent draw builds fresh.
     */
    public static void destroyMesh(ShipPacketHandler.ActiveShipClient ship) {
        destroyMeshVBOs(ship);
        ship.geometryCache = null;
        ship.translucentFaces = null;
        ship.fluids = null;
        ship.fluidStates = null;
        ship.fluidLight = null;
        ship.translucentDirty = true;
        ship.specialRenderBlocks = null;
        ship.blockEntityCache = null;
    }

    /** Освобождает меш и все кэши корабля. */
    public static void releaseShipMemory(ShipPacketHandler.ActiveShipClient ship) {
        destroyMesh(ship);
        ship.blockMapCache = null;
        ship.needsBlockMapRebuild = true;
        ship.shipLightMap = null;
        ship.worldLightSamples = null;
        ship.lightBoundsMapRef = null;
        ship.lightBoundsMapSize = -1;
    }

    /**
     * The fields are cleared before closing, so render code stops using the buffers at once.
     * Closing happens right away on the render thread; otherwise it is handed to client.execute.
     */
    private static void destroyMeshVBOs(ShipPacketHandler.ActiveShipClient ship) {
        class_291 solid = ship.solidVbo;
        class_291 cutout = ship.cutoutVbo;
        class_291 translucent = ship.translucentVbo;
        ship.solidVbo = null;
        ship.cutoutVbo = null;
        ship.translucentVbo = null;

        if (solid == null && cutout == null && translucent == null) return;

        // VBO закрываются только на render-потоке
        if (RenderSystem.isOnRenderThread()) {
            closeVbos(solid, cutout, translucent);
        } else {
            client.execute(() -> closeVbos(solid, cutout, translucent));
        }
    }

    /**
     * Each close has its own try, so one failure does not keep the other buffers open.
     */
    private static void closeVbos(class_291 solid, class_291 cutout, class_291 translucent) {
        try { if (translucent != null) translucent.close(); }
        catch (Exception e) { DaldelinAirshipsClient.LOGGER.error("Failed to close translucent VBO", e); }
        try { if (solid != null) solid.close(); }
        catch (Exception e) { DaldelinAirshipsClient.LOGGER.error("Failed to close solid VBO", e); }
        try { if (cutout != null) cutout.close(); }
        catch (Exception e) { DaldelinAirshipsClient.LOGGER.error("Failed to close cutout VBO", e); }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    private static final class_2350[][] FACE_NEIGHBORS;

    static {
        FACE_NEIGHBORS = new class_2350[6][];
        FACE_NEIGHBORS[class_2350.field_11033.method_10146()] = new class_2350[] { class_2350.field_11039, class_2350.field_11034, class_2350.field_11043, class_2350.field_11035 };
        FACE_NEIGHBORS[class_2350.field_11036.method_10146()] = new class_2350[] { class_2350.field_11034, class_2350.field_11039, class_2350.field_11043, class_2350.field_11035 };
        FACE_NEIGHBORS[class_2350.field_11043.method_10146()] = new class_2350[] { class_2350.field_11036, class_2350.field_11033, class_2350.field_11034, class_2350.field_11039 };
        FACE_NEIGHBORS[class_2350.field_11035.method_10146()] = new class_2350[] { class_2350.field_11039, class_2350.field_11034, class_2350.field_11033, class_2350.field_11036 };
        FACE_NEIGHBORS[class_2350.field_11039.method_10146()]  = new class_2350[] { class_2350.field_11036, class_2350.field_11033, class_2350.field_11043, class_2350.field_11035 };
        FACE_NEIGHBORS[class_2350.field_11034.method_10146()]  = new class_2350[] { class_2350.field_11033, class_2350.field_11036, class_2350.field_11043, class_2350.field_11035 };
    }

    /**
     * tr[k] is the output vertex slot for corner k. Each row is a permutation of 0..3, so every
     * vertex receives exactly one corner.
     */
    private static final int[][] AO_VERTEX_MAP;

    static {
        AO_VERTEX_MAP = new int[6][];
        AO_VERTEX_MAP[class_2350.field_11033.method_10146()] = new int[] { 0, 1, 2, 3 };
        AO_VERTEX_MAP[class_2350.field_11036.method_10146()]   = new int[] { 2, 3, 0, 1 };
        AO_VERTEX_MAP[class_2350.field_11043.method_10146()]  = new int[] { 3, 0, 1, 2 };
        AO_VERTEX_MAP[class_2350.field_11035.method_10146()]  = new int[] { 0, 1, 2, 3 };
        AO_VERTEX_MAP[class_2350.field_11039.method_10146()]  = new int[] { 3, 0, 1, 2 };
        AO_VERTEX_MAP[class_2350.field_11034.method_10146()]  = new int[] { 1, 2, 3, 0 };
    }

    // Полный блочный и небесный свет
    private static final int[] FULL_LIGHT = { 0x00F000F0, 0x00F000F0, 0x00F000F0, 0x00F000F0 };

    private static final int LIGHT_BFS_MARGIN = 15; // Свет корабля распространяется не дальше 15 блоков от его границ.

    /** Ванильный AO для грани: яркость и свет четырёх вершин. Возвращает маску видимости сторон. */
    private static int computeVanillaAO(class_2350 face, int px, int py, int pz, Map<class_2338, class_2680> stateCache,
                                        Long2IntOpenHashMap shipLightMap, float[] outBright, int[] outLight) {
        int bx = px + face.method_10148();
        int by = py + face.method_10164();
        int bz = pz + face.method_10165();
        class_2350[] sides = FACE_NEIGHBORS[face.method_10146()];
        int[] tr = AO_VERTEX_MAP[face.method_10146()];
        int s0dx = sides[0].method_10148(), s0dy = sides[0].method_10164(), s0dz = sides[0].method_10165();
        int s1dx = sides[1].method_10148(), s1dy = sides[1].method_10164(), s1dz = sides[1].method_10165();
        int s2dx = sides[2].method_10148(), s2dy = sides[2].method_10164(), s2dz = sides[2].method_10165();
        int s3dx = sides[3].method_10148(), s3dy = sides[3].method_10164(), s3dz = sides[3].method_10165();

        float s0ao = aoLevel(bx + s0dx, by + s0dy, bz + s0dz, stateCache);
        float s1ao = aoLevel(bx + s1dx, by + s1dy, bz + s1dz, stateCache);
        float s2ao = aoLevel(bx + s2dx, by + s2dy, bz + s2dz, stateCache);
        float s3ao = aoLevel(bx + s3dx, by + s3dy, bz + s3dz, stateCache);
        // blocksVision is true when the cell occludes, so the vis flags mean "not occluding". Bit i of
        // the returned mask is vis i.
        boolean vis0 = !blocksVision(bx + s0dx, by + s0dy, bz + s0dz, stateCache);
        boolean vis1 = !blocksVision(bx + s1dx, by + s1dy, bz + s1dz, stateCache);
        boolean vis2 = !blocksVision(bx + s2dx, by + s2dy, bz + s2dz, stateCache);
        boolean vis3 = !blocksVision(bx + s3dx, by + s3dy, bz + s3dz, stateCache);
        // Угол, закрытый обеими сторонами, берёт значение соседней стороны
        float d02 = !vis2 && !vis0 ? s0ao : aoLevel(bx + s0dx + s2dx, by + s0dy + s2dy, bz + s0dz + s2dz, stateCache);
        float d03 = !vis3 && !vis0 ? s0ao : aoLevel(bx + s0dx + s3dx, by + s0dy + s3dy, bz + s0dz + s3dz, stateCache);
        float d12 = !vis2 && !vis1 ? s1ao : aoLevel(bx + s1dx + s2dx, by + s1dy + s2dy, bz + s1dz + s2dz, stateCache);
        float d13 = !vis3 && !vis1 ? s1ao : aoLevel(bx + s1dx + s3dx, by + s1dy + s3dy, bz + s1dz + s3dz, stateCache);
        float center = aoLevel(bx, by, bz, stateCache);
        // Example: s3 0.2 with s0, d03 and center all 1 gives (0.2 + 1 + 1 + 1) × 0.25 = 0.8 for
        // that vertex.
        outBright[tr[0]] = (s3ao + s0ao + d03 + center) * 0.25f;
        outBright[tr[1]] = (s2ao + s0ao + d02 + center) * 0.25f;
        outBright[tr[2]] = (s2ao + s1ao + d12 + center) * 0.25f;
        outBright[tr[3]] = (s3ao + s1ao + d13 + center) * 0.25f;

        // This half must stay in step with computeFaceLight, which relights cached faces the same
        // way.
        int centerL = enhanceWithShipLight(worldLight(bx, by, bz), shipLightMap, bx, by, bz);
        int s0L = enhanceWithShipLight(worldLight(bx + s0dx, by + s0dy, bz + s0dz), shipLightMap,
                bx + s0dx, by + s0dy, bz + s0dz);
        int s1L = enhanceWithShipLight(worldLight(bx + s1dx, by + s1dy, bz + s1dz), shipLightMap,
                bx + s1dx, by + s1dy, bz + s1dz);
        int s2L = enhanceWithShipLight(worldLight(bx + s2dx, by + s2dy, bz + s2dz), shipLightMap,
                bx + s2dx, by + s2dy, bz + s2dz);
        int s3L = enhanceWithShipLight(worldLight(bx + s3dx, by + s3dy, bz + s3dz), shipLightMap,
                bx + s3dx, by + s3dy, bz + s3dz);
        int d02L = !vis2 && !vis0 ? s0L
                : enhanceWithShipLight(worldLight(bx + s0dx + s2dx, by + s0dy + s2dy, bz + s0dz + s2dz), shipLightMap,
                bx + s0dx + s2dx, by + s0dy + s2dy, bz + s0dz + s2dz);
        int d03L = !vis3 && !vis0 ? s0L
                : enhanceWithShipLight(worldLight(bx + s0dx + s3dx, by + s0dy + s3dy, bz + s0dz + s3dz), shipLightMap,
                bx + s0dx + s3dx, by + s0dy + s3dy, bz + s0dz + s3dz);
        int d12L = !vis2 && !vis1 ? s1L
                : enhanceWithShipLight(worldLight(bx + s1dx + s2dx, by + s1dy + s2dy, bz + s1dz + s2dz), shipLightMap,
                bx + s1dx + s2dx, by + s1dy + s2dy, bz + s1dz + s2dz);
        int d13L = !vis3 && !vis1 ? s1L
                : enhanceWithShipLight(worldLight(bx + s1dx + s3dx, by + s1dy + s3dy, bz + s1dz + s3dz), shipLightMap,
                bx + s1dx + s3dx, by + s1dy + s3dy, bz + s1dz + s3dz);
        outLight[tr[0]] = avgLight(s3L, s0L, d03L, centerL);
        outLight[tr[1]] = avgLight(s2L, s0L, d02L, centerL);
        outLight[tr[2]] = avgLight(s2L, s1L, d12L, centerL);
        outLight[tr[3]] = avgLight(s3L, s1L, d13L, centerL);
        return (vis0 ? 1 : 0) | (vis1 ? 2 : 0) | (vis2 ? 4 : 0) | (vis3 ? 8 : 0);
    }

    /**
     * An empty or unknown cell counts as fully bright (1). The state is queried in the client
     * world at the fixed position class_2338.field_10980, not at the cell, and any exception also
     * yields 1.
     */
    private static float aoLevel(int x, int y, int z, Map<class_2338, class_2680> stateCache) {
        LOOKUP.method_10103(x, y, z);
        class_2680 state = stateCache.get(LOOKUP);
        if (state == null) return 1f;
        try { return state.method_26210(client.field_1687, class_2338.field_10980); }
        catch (Exception e) { return 1f; }
    }

    /** true, если блок загораживает свет (полный куб и непрозрачен). */
    private static boolean blocksVision(int x, int y, int z, Map<class_2338, class_2680> stateCache) {
        // Empty cells and exceptions count as open. Both queries use the client world at the fixed
        // position class_2338.field_10980.
        LOOKUP.method_10103(x, y, z);
        class_2680 state = stateCache.get(LOOKUP);
        if (state == null) return false;
        try {
            return state.method_26230(client.field_1687, class_2338.field_10980)
                    && state.method_26193(client.field_1687, class_2338.field_10980) != 0;
        } catch (Exception e) { return false; }
    }

    /** Свет мира в точке, куда локальная клетка попадает с учётом позиции и поворота корабля. */
    private static int worldLight(int lx, int ly, int lz) {
        // Rotates the local cell by yaw around the ship position and floors the result. For
        // example, at yaw 90 (cos 0, sin 1) local (2, 0, 0) maps to ship position plus 2 on z.
        double wx = rbShipX + lx * rbCos - lz * rbSin;
        double wy = rbShipY + ly;
        double wz = rbShipZ + lx * rbSin + lz * rbCos;
        int bx = (int) Math.floor(wx);
        int by = (int) Math.floor(wy);
        int bz = (int) Math.floor(wz);
        long key = class_2338.method_10064(bx, by, bz);
        int cached = worldLightCache.getOrDefault(key, LIGHT_CACHE_MISS);
        if (cached != LIGHT_CACHE_MISS) {
            // The sample is recorded under the local key on both a hit and a miss, so the set
            // covers every cell read.
            if (rbLightSamples != null) rbLightSamples.record(class_2338.method_10064(lx, ly, lz), cached);
            return cached;
        }
        int light = class_761.method_23794(client.field_1687, WORLD_POS.method_10103(bx, by, bz));
        // The whole map is emptied once it reaches the cap, then refilled.
        if (worldLightCache.size() >= WORLD_LIGHT_CACHE_MAX_SIZE) worldLightCache.clear();
        worldLightCache.put(key, light);
        if (rbLightSamples != null) rbLightSamples.record(class_2338.method_10064(lx, ly, lz), light);
        return light;
    }

    /** Среднее packed-света; нулевые значения заменяются центральным. */
    private static int avgLight(int a, int b, int c, int d) {
        // Zero values are treated as unknown and replaced by the centre value. The two 16-bit
        // halves average independently, and the mask keeps 8 bits of each. For example, a=0,
        // b=c=0x00F00010, d=0x00F00050 sums to 0x03C000C0, which shifts down to 0x00F00030.
        if (a == 0) a = d;
        if (b == 0) b = d;
        if (c == 0) c = d;
        return (a + b + c + d) >> 2 & 0xFF00FF;
    }

    /** BFS блочного света от светящихся блоков корабля в пределах его габаритов плюс запас. */
    private static Long2IntOpenHashMap buildShipBlockLightMap(Map<class_2338, class_2680> stateCache) {
        Long2IntOpenHashMap lightMap = new Long2IntOpenHashMap(2048);
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        class_2338.class_2339 bfsLookup = new class_2338.class_2339();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Map.Entry<class_2338, class_2680> entry : stateCache.entrySet()) {
            class_2338 pos = entry.getKey();
            int px = pos.method_10263(), py = pos.method_10264(), pz = pos.method_10260();
            if (px < minX) minX = px;
            if (px > maxX) maxX = px;
            if (py < minY) minY = py;
            if (py > maxY) maxY = py;
            if (pz < minZ) minZ = pz;
            if (pz > maxZ) maxZ = pz;
            int luminance = entry.getValue().method_26213();
            if (luminance > 0) {
                lightMap.put(class_2338.method_10064(px, py, pz), luminance);
                queue.add(new int[] { px, py, pz, luminance });
            }
        }
        if (queue.isEmpty()) return lightMap;

        minX -= LIGHT_BFS_MARGIN; minY -= LIGHT_BFS_MARGIN; minZ -= LIGHT_BFS_MARGIN;
        maxX += LIGHT_BFS_MARGIN; maxY += LIGHT_BFS_MARGIN; maxZ += LIGHT_BFS_MARGIN;

        while (!queue.isEmpty()) {
            int[] current = queue.poll();
            int cx = current[0], cy = current[1], cz = current[2];
            int light = current[3];
            // A value of 1 would hand 0 to its neighbours, so spreading stops there.
            if (light <= 1) continue;
            int newLight = light - 1;
            for (class_2350 dir : class_2350.values()) {
                int nx = cx + dir.method_10148();
                int ny = cy + dir.method_10164();
                int nz = cz + dir.method_10165();
                if (nx < minX || nx > maxX || ny < minY || ny > maxY || nz < minZ || nz > maxZ) continue;
                long nKey = class_2338.method_10064(nx, ny, nz);
                // A missing key reads as 0, so an unvisited cell always takes positive light. A
                // cell already at least as bright is skipped, while a brighter path can overwrite
                // it and queue it again.
                if (lightMap.get(nKey) >= newLight) continue;
                bfsLookup.method_10103(nx, ny, nz);
                class_2680 neighborState = stateCache.get(bfsLookup);
                // Непрозрачные блоки свет не пропускают
                if (neighborState == null || !neighborState.method_26225()) {
                    lightMap.put(nKey, newLight);
                    queue.add(new int[] { nx, ny, nz, newLight });
                }
            }
        }
        return lightMap;
    }

    /** Блочная часть packed-света — максимум из света мира и света корабля. */
    private static int enhanceWithShipLight(int worldLightVal, Long2IntOpenHashMap shipLightMap, int lx, int ly, int lz) {
        // Only the block half changes. For example, world 0x00F00030 with ship light 10 (0xA0)
        // gives 0x00F000A0, while ship light 2 (0x20) leaves the world value.
        if (shipLightMap == null || shipLightMap.isEmpty()) return worldLightVal;
        int shipLight = shipLightMap.get(class_2338.method_10064(lx, ly, lz));
        if (shipLight == 0) return worldLightVal;
        int shipBlockLight = shipLight << 4;
        int worldBlockLight = worldLightVal & 0xFFFF;
        int skyLight = worldLightVal & ~0xFFFF;
        return skyLight | Math.max(worldBlockLight, shipBlockLight);
    }

    /** Поднимает блочный свет вершин грани не ниже света корабля в клетке перед гранью. */
    private static void applyShipLightFloor(int[] outLight, Long2IntOpenHashMap shipLightMap, int lx, int ly, int lz,
                                            class_2350 face) {
        // Uses the ship light in the cell in front of the face. For example, a floor of 8 (0x80)
        // lifts a vertex with block light 0x30 to 0x80 and keeps its sky half.
        if (shipLightMap == null || shipLightMap.isEmpty()) return;
        int floorLevel = shipLightMap.get(class_2338.method_10064(lx + face.method_10148(),
                ly + face.method_10164(), lz + face.method_10165()));
        if (floorLevel <= 0) return;
        int minBlockLight = floorLevel << 4;
        for (int i = 0; i < 4; i++) {
            int currentBlock = outLight[i] & 0xFFFF;
            if (currentBlock < minBlockLight) {
                int sky = outLight[i] & ~0xFFFF;
                outLight[i] = sky | minBlockLight;
            }
        }
    }

    /**
     * For example, luminance 15 gives 0xF0, raising every vertex's block half to at least that;
     * the sky half is kept.
     */
    private static void applyBlockLuminance(int[] outLight, int luminance) {
        int selfBlockLight = luminance << 4;
        for (int i = 0; i < 4; i++) {
            int blockLight = outLight[i] & 0xFFFF;
            int skyLight = outLight[i] & ~0xFFFF;
            outLight[i] = skyLight | Math.max(blockLight, selfBlockLight);
        }
    }

    // Затенение граней по направлению (с shade и без), обновляется из мира
    private static final float[] SHADE_ON  = new float[6];
    private static final float[] SHADE_OFF = new float[6];

    /**
     * Without a world every shade is 1. Both tables are indexed by direction id and read by
     * faceShade.
     */
    private static void refreshFaceShade() {
        class_638 world = client.field_1687;
        for (class_2350 dir : class_2350.values()) {
            SHADE_ON[dir.method_10146()]  = world == null ? 1f : world.method_24852(dir, true);
            SHADE_OFF[dir.method_10146()] = world == null ? 1f : world.method_24852(dir, false);
        }
    }

    private static float faceShade(class_2350 dir, boolean shaded) {
        return (shaded ? SHADE_ON : SHADE_OFF)[dir.method_10146()];
    }

    /**
     * Подпись текущего затенения граней и AO. Без мира или при ошибке — {@link #SIGNATURE_UNAVAILABLE}.
     */
    private static int shadeSignature() {
        if (client.field_1687 == null) return SIGNATURE_UNAVAILABLE;
        float ao;
        try { ao = class_2246.field_10340.method_9564().method_26210(client.field_1687, class_2338.field_10980); }
        catch (Exception e) { return SIGNATURE_UNAVAILABLE; }
        int sig = Float.floatToRawIntBits(SHADE_ON[class_2350.field_11033.method_10146()]) * 31
                + Float.floatToRawIntBits(SHADE_ON[class_2350.field_11034.method_10146()]) * 7
                + Float.floatToRawIntBits(SHADE_OFF[class_2350.field_11036.method_10146()]) * 3
                + Float.floatToRawIntBits(ao);
        return sig == SIGNATURE_UNAVAILABLE ? 1 : sig; // не путать живую подпись с «недоступна»
    }

    /**
     * A face is culled only when the neighbour cell has a state and both queries are true. An
     * exception keeps the face.
     */
    private static boolean shouldCullFace(int x, int y, int z, class_2350 direction, Map<class_2338, class_2680> stateCache) {
        LOOKUP.method_10103(x + direction.method_10148(), y + direction.method_10164(), z + direction.method_10165());
        class_2680 neighborState = stateCache.get(LOOKUP);
        if (neighborState == null) {
            return false; // без соседа грань всегда нужна
        } else {
            try {
                return neighborState.method_26225() &&
                        neighborState.method_26234(client.field_1687, class_2338.field_10980);
            } catch (Exception e) { return false; }
        }
    }

    /**
     * A negative tint index gives white. The colour map is sampled at the floored ship position
     * from the rb fields, which during a patch still hold the latest rebuild's values. A mapped
     * result of -1 falls through to the fixed colours below.
     */
    private static int getBlockTint(class_2680 state, int tintIndex) {
        if (tintIndex < 0) return 0xFFFFFF;
        class_2248 block = state.method_26204();
        // Цвет берём из цветовой карты мира в точке, где стоит корабль
        if (client.field_1687 != null) {
            class_324 colors = client.method_1505();
            int wx = (int)Math.floor(rbShipX);
            int wy = (int)Math.floor(rbShipY);
            int wz = (int)Math.floor(rbShipZ);
            WORLD_POS.method_10103(wx, wy, wz);
            int mapped = colors.method_1697(state, client.field_1687, WORLD_POS, tintIndex);
            if (mapped != -1) return mapped;
        }
        // Запасные цвета по умолчанию
        if (block == class_2246.field_10382 || block == class_2246.field_27097) return 0x3F76E4;
        if (block instanceof class_2397 || block == class_2246.field_10597) return 0x48B518;
        if (block == class_2246.field_10219 || block == class_2246.field_10479 ||
                block == class_2246.field_10214 || block == class_2246.field_10112 ||
                block == class_2246.field_10313 || block == class_2246.field_10128 ||
                block == class_2246.field_10424)
            return 0x91BD59;
        return 0xFFFFFF;
    }
}

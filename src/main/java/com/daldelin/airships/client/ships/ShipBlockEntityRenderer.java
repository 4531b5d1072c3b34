/*
 * Draws the block entities of a ship's blocks each frame by running the game's own renderer for
 * each entity type at the block's place on the moving ship. render walks ship.specialRenderBlocks,
 * builds or reuses a detached entity per block through createFakeEntity, rotates the block's local
 * position by the ship's interpolated yaw to get a world point for the distance cull and lightAt,
 * and then calls the type's renderer on a private copy of the caller's top matrix. Built entities
 * are kept in ship.blockEntityCache, where a block that cannot or must not be drawn is marked
 * NOTHING_TO_DRAW and skipped in later frames. noteFailure counts render failures per type, and a
 * type that reaches FAILS_TO_BLACKLIST is skipped on every ship.
 */
package com.daldelin.airships.client.ships;

import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.phantom.PhantomMorph;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_243;
import net.minecraft.class_2480;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_7923;
import net.minecraft.class_824;
import net.minecraft.class_827;

/**
 * Рендерит BlockEntity блоков на корабле.
 *
 * <p>Для каждого блока лениво создаётся фейковый BlockEntity, который затем
 * рисуется штатным BE-рендерером в координатах корабля.
 */
public final class ShipBlockEntityRenderer {
    private ShipBlockEntityRenderer() {}

    private static final class_310 client = class_310.method_1551();
    /**
     * Sentinel in the per-ship cache, compared by identity and never passed to a renderer; it
     * keeps "do not draw" apart from a missing entry, which means "not tried yet".
     */
    private static final Object NOTHING_TO_DRAW = new Object();

    // Анти-краш: тип BE, чей рендер упал FAILS_TO_BLACKLIST раз, попадает в чёрный список для всех кораблей.
    private static final Map<class_2591<?>, Integer> FAIL_COUNT = new HashMap<>();
    /**
     * Static and shared by all ships; no code here ever removes a type, so a listed type stays off
     * for the rest of the session.
     */
    private static final Set<class_2591<?>> BLACKLIST = new HashSet<>();
    /**
     * With 2, a type's first failure logs a warning and its second puts it on the blacklist with
     * an error log.
     */
    private static final int FAILS_TO_BLACKLIST = 2;

    // Переиспользуемая позиция вместо new BlockPos на каждый BE каждый кадр.
    private static final class_2338.class_2339 LIGHT_POS = new class_2338.class_2339();

    /**
     * Returns true when at least one renderer call finished, i.e. when something was written to
     * vertexConsumers.
     */
    public static boolean render(
            ShipPacketHandler.ActiveShipClient ship,
            class_4587 matrices,
            class_4597 vertexConsumers,
            float tickDelta) {

        List<ShipMeshBuilder.CachedBE> blocks = ship.specialRenderBlocks;
        if (blocks == null || blocks.isEmpty()) return false;

        class_638 world = client.field_1687;
        if (world == null) return false;

        class_824 dispatcher = client.method_31975();
        if (dispatcher == null) return false;

        Long2ObjectOpenHashMap<Object> entityCache = ship.blockEntityCache;
        if (entityCache == null) {
            // Created on the first render, sized to the block count with a minimum of 8, and
            // stored on the ship so it lasts across frames.
            entityCache = new Long2ObjectOpenHashMap<>(Math.max(blocks.size(), 8));
            ship.blockEntityCache = entityCache;
        }

        class_243 shipPosition = ship.getInterpolatedPosition(tickDelta);
        // Converted once per call; the same sine and cosine serve every block of this ship.
        double yawRad = Math.toRadians(ship.getInterpolatedYaw(tickDelta));
        double cosY = Math.cos(yawRad);
        double sinY = Math.sin(yawRad);

        Long2IntOpenHashMap shipLightMap = ship.shipLightMap;
        // Позиция камеры для отсечения по дальности рендера BE
        class_243 camPos = (client.field_1773 != null && client.field_1773.method_19418() != null)
            ? client.field_1773.method_19418().method_19326() : null;

        // Отдельный стек с копией верхней матрицы исходного стека
        class_4587 transformed = copyTop(matrices);

        boolean wroteImmediate = false;
        for (int i = 0; i < blocks.size(); i++) {
            ShipMeshBuilder.CachedBE cached = blocks.get(i);
            // Скрытые фантомом BE не рендерим.
            if (!PhantomMorph.visibleBlockEntity(cached.lx, cached.ly, cached.lz)) continue;
            // The key packs the local coordinates, so entries stay valid however the ship moves or
            // turns.
            long key = class_2338.method_10064(cached.lx, cached.ly, cached.lz);

            // Фейковый BE создаётся лениво и кэшируется; блоки без отрисовки помечаются NOTHING_TO_DRAW.
            Object cachedAnswer = entityCache.get(key);
            if (cachedAnswer == NOTHING_TO_DRAW) continue;

            class_2586 fakeBe = (class_2586) cachedAnswer;
            // Null means not tried yet; a null result from createFakeEntity is cached as
            // NOTHING_TO_DRAW so the creation is not retried every frame.
            if (fakeBe == null) {
                fakeBe = createFakeEntity(cached, world);
                if (fakeBe == null) {
                    entityCache.put(key, NOTHING_TO_DRAW);
                    continue;
                }
                entityCache.put(key, fakeBe);
            }

            // Also catches entities built before their type was blacklisted by a failure
            // elsewhere, including on another ship.
            if (BLACKLIST.contains(fakeBe.method_11017())) {
                entityCache.put(key, NOTHING_TO_DRAW);
                continue;
            }

            class_827<class_2586> renderer = dispatcher.method_3550(fakeBe);
            if (renderer == null) {
                entityCache.put(key, NOTHING_TO_DRAW);
                continue;
            }

            // Blocks whose state EbeBodies.rendererSkips accepts are dropped for good on this
            // ship, even though an entity was already built.
            if (EbeBodies.rendererSkips(cached.state)) {
                entityCache.put(key, NOTHING_TO_DRAW);
                continue;
            }

            // Локальные координаты → world относительно корабля
            double worldX = shipPosition.field_1352 + cached.lx * cosY - cached.lz * sinY;
            double worldY = shipPosition.field_1351 + cached.ly;
            double worldZ = shipPosition.field_1350 + cached.lx * sinY + cached.lz * cosY;

            if (camPos != null) {
                // The renderer's own distance value is squared and compared with method_1028 from
                // the camera to the block centre, offset by 0.5 on each axis.
                double maxDistSq = renderer.method_33893();
                if (camPos.method_1028(worldX + 0.5, worldY + 0.5, worldZ + 0.5) > maxDistSq * maxDistSq) {
                    // A culled block is only skipped for this frame; its cache entry is kept.
                    continue;
                }
            }

            int combinedLight = lightAt(world, worldX, worldY, worldZ, cached, shipLightMap);

            transformed.method_22903();
            // Placement comes only from the caller's matrix plus these cached offsets; the
            // computed world point serves just the cull and the light lookup.
            transformed.method_46416(cached.offX, cached.offY, cached.offZ);

            // Шалкеры поворачиваем по их FACING вокруг центра блока
            if (cached.state.method_26204() instanceof class_2480) {
                // Rotates about the block centre, the 0.5 pivot, so the box turns in place instead
                // of swinging around its corner.
                transformed.method_49278(
                    cached.state.method_11654(class_2480.field_11496).method_23224(),
                    0.5f, 0.5f, 0.5f);
            }

            try {
                renderer.method_3569(fakeBe, tickDelta, transformed, vertexConsumers, combinedLight, class_4608.field_21444);
                wroteImmediate = true;
                // Pop runs only on success; a renderer that throws may leave extra pushes, so the
                // catch builds a new stack instead of popping.
                transformed.method_22909();
            } catch (Throwable t) {
                noteFailure(fakeBe.method_11017(), t);
                // The failing block is disabled on this ship after one failure, while the type as
                // a whole is blacklisted only at the second.
                entityCache.put(key, NOTHING_TO_DRAW);
                // после ошибки рендерер мог оставить стек в полу-разобранном состоянии — пересоздаём чистый
                transformed = copyTop(matrices);
            }
        }

        return wroteImmediate;
    }

    /**
     * Only the top entry is copied, so pushes and pops in render never touch the caller's stack.
     */
    private static class_4587 copyTop(class_4587 source) {
        class_4587 local = new class_4587();
        class_4587.class_4665 src = source.method_23760();
        local.method_23760().method_23761().set(src.method_23761());
        local.method_23760().method_23762().set(src.method_23762());
        return local;
    }

    private static class_2586 createFakeEntity(ShipMeshBuilder.CachedBE cached, class_638 world) {
        try {
            // Blocks not implementing class_2343 produce no entity; returning null makes render
            // store NOTHING_TO_DRAW for them.
            if (!(cached.state.method_26204() instanceof class_2343 provider)) return null;
            // Built at a fixed constant position rather than at the block's place; the world and
            // cached state are attached afterwards so renderers that read them see the ship
            // block's state.
            class_2586 be = provider.method_10123(class_2338.field_10980, cached.state);
            if (be == null) return null;
            be.method_31662(world);
            be.method_31664(cached.state);
            return be;
        } catch (Throwable t) {
            // A null type means the failure is logged but counted toward no blacklist.
            noteFailure(null, t);
            return null;
        }
    }

    /** Свет мира в точке, усиленный светом блоков корабля. */
    private static int lightAt(class_638 world, double worldX, double worldY, double worldZ,
                               ShipMeshBuilder.CachedBE cached, Long2IntOpenHashMap shipLightMap) {
        // Each coordinate is floored, so -0.5 falls in block -1.
        LIGHT_POS.method_10103(class_3532.method_15357(worldX), class_3532.method_15357(worldY), class_3532.method_15357(worldZ));
        int combinedLight = class_761.method_23794(world, LIGHT_POS);
        if (shipLightMap != null && !shipLightMap.isEmpty()) {
            // Looked up by the same packed local key as the entity cache; with no map or an empty
            // map the plain world light is used.
            int shipLightLevel = shipLightMap.get(class_2338.method_10064(cached.lx, cached.ly, cached.lz));
            combinedLight = ShipEntityLight.enhanceLightmap(combinedLight, shipLightLevel);
        }
        return combinedLight;
    }

    private static void noteFailure(class_2591<?> type, Throwable t) {
        if (type == null) {
            DaldelinAirshipsClient.LOGGER.error("[Ships] не удалось создать BlockEntity для блока корабля", t);
            return;
        }
        // merge stores 1 for a type's first failure and adds 1 for each later one.
        int total = FAIL_COUNT.merge(type, 1, Integer::sum);
        String id = String.valueOf(class_7923.field_41181.method_10221(type));
        if (total >= FAILS_TO_BLACKLIST) {
            // add returns false if the type is already listed, so the blacklist error is logged
            // once per type.
            if (BLACKLIST.add(type)) {
                DaldelinAirshipsClient.LOGGER.error(
                        "[Ships] BlockEntity {} упал {} раз — больше не рисуем его на кораблях",
                        id, total, t);
            }
        } else {
            DaldelinAirshipsClient.LOGGER.warn("[Ships] BlockEntity {} упал при рендере на корабле", id, t);
        }
    }
}

/*
 * Draws a helm model at item frames near the camera whose item passes isHelmFrame, meaning a
 * specific item carrying one of the HELM_CMDS values. register hooks three events: the
 * start-of-frame hook retries model loading, the after-entities hook runs renderHelms, and
 * disconnect clears the cache. renderHelms keeps a list of matching frames, rebuilt at most about
 * once a second and reset when the world object changes, and passes each frame within 64 blocks to
 * renderHelm. renderHelm uses the first of three models that has loaded, or a fence-block
 * fallback. The frame list and its timestamp are plain static state shared by these methods, while
 * the three volatile models are assigned only inside the synchronized loadModelOnce.
 */
package com.daldelin.airships.client.ships;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1087;
import net.minecraft.class_1533;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_776;
import net.minecraft.class_7833;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/**
 * Рендерер для отображения штурвала на корабле в клиентском мире.
 * Модель штурвала рисуется на месте рамок, содержащих предмет-штурвал.
 */
public class HelmRenderer {
    /**
     * Read once at class load; every method reaches the world, player, camera and model manager
     * through this instance.
     */
    private static final class_310 client = class_310.method_1551();

    /**
     * Assigned only in loadModelOnce, once a lookup returns something other than the missing
     * model; no code here sets it back to null.
     */
    private static volatile class_1087 helmModel;
    private static volatile class_1087 helmBaseModel;
    private static volatile class_1087 helmWheelModel;
    /**
     * Becomes true only when all three models are found; while it is false, both the start hook
     * and renderHelm keep calling loadModelOnce, whose 500 ms throttle limits the real lookups.
     */
    private static volatile boolean modelsLoaded = false;

    // Поддерживаемые CMD модели для штурвалов корабля (все варианты скинов)
    private static final Set<Integer> HELM_CMDS = Set.of(
            564342,
            4356231,
            4356233
    );

    // ОПТИМИЗАЦИЯ: кеш рамок штурвалов, обновляется не каждый кадр
    private static final List<class_1533> helmFrameCache = new ArrayList<>();
    /**
     * A value of 0 makes the next rendered frame rebuild the list, since the current time minus 0
     * is far above the interval.
     */
    private static long lastCacheUpdate = 0;
    private static final long CACHE_UPDATE_INTERVAL = 1000; // 1 секунда

    // Регистрация рендерера
    public static void register() {
        // Each call to register adds another set of listeners, so calling it twice would draw
        // every helm twice per frame.
        WorldRenderEvents.AFTER_ENTITIES.register(HelmRenderer::renderHelms);
        WorldRenderEvents.START.register(context -> {
            if (!modelsLoaded) loadModelOnce();
        });
        // ОПТИМИЗАЦИЯ: очищаем кеш при отключении от сервера
        ClientPlayConnectionEvents.DISCONNECT.register((handler, cl) -> clearCache());
    }

    /** Сбросить кеш штурвалов (вызывается при отключении от сервера). */
    public static void clearCache() {
        helmFrameCache.clear();
        // An empty reference never equals a live world, so the next renderHelms also takes its
        // world-change branch.
        cacheWorld = new WeakReference<>(null);
        lastCacheUpdate = 0;
    }
    
    // Основной метод отрисовки штурвалов
    // draw() вызывается только если что-то было записано в буфер
    private static void renderHelms(WorldRenderContext context) {
        // Returning here, before the world check, leaves the cache untouched while no world or
        // player exists.
        if (client.field_1687 == null || client.field_1724 == null) return;

        // Если кеш принадлежит другому миру — очищаем.
        if (cacheWorld.get() != client.field_1687) {
            // Resetting lastCacheUpdate to 0 makes the refresh below run in this same frame, so
            // the new world's helms appear at once instead of up to a second later.
            helmFrameCache.clear();
            cacheWorld = new WeakReference<>(client.field_1687);
            lastCacheUpdate = 0;
        }

        class_4587 matrices = context.matrixStack();
        class_4597.class_4598 vertexConsumers =
                client.method_22940().method_23000();
        class_243 cameraPos = context.camera().method_19326();
        float tickDelta = context.tickCounter().method_60637(false);

        long now = System.currentTimeMillis();
        // Example: after a refresh at 10 000 ms, a frame at 10 900 ms reuses the list and the
        // first frame after 11 000 ms rebuilds it, so added or removed frames show up to a second
        // late.
        if (now - lastCacheUpdate > CACHE_UPDATE_INTERVAL) {
            updateHelmFrameCache();
            lastCacheUpdate = now;
        }
        if (helmFrameCache.isEmpty()) return;

        boolean wroteImmediate = false;
        for (class_1533 frame : helmFrameCache) {
            // The list can be up to a second old, so each cached frame is rechecked here before it
            // is drawn.
            if (frame.method_31481()) continue;
            class_243 framePos = frame.method_30950(tickDelta);
            double distance = framePos.method_1022(cameraPos);
            // The list covers 88 blocks around the camera but only frames within 64 are drawn; the
            // 24-block margin keeps nearby frames in the list while the camera moves between
            // refreshes.
            if (distance > MAX_RENDER_DISTANCE) continue;

            // Frame value 0 gives SOUTH, 2 WEST, 4 NORTH, 6 EAST, and every other value SOUTH;
            // getYawFromOrientation then turns the name into degrees, e.g. 2 → "WEST" → 90.
            String orientation = switch (frame.method_6934()) {
                case 0 -> "SOUTH";
                case 2 -> "WEST";
                case 4 -> "NORTH";
                case 6 -> "EAST";
                default -> "SOUTH";
            };

            renderHelm(matrices, vertexConsumers, frame, orientation, cameraPos, tickDelta);
            // Set even when renderHelm had to use the fence fallback, since that path writes to
            // the same buffers.
            wroteImmediate = true;
        }

        if (wroteImmediate) {
            vertexConsumers.method_22993();
        }
    }
    
    // Параметры кэша (вынесены как константы)
    private static final double MAX_RENDER_DISTANCE = 64.0;
    private static final double CACHE_QUERY_MARGIN = 24.0;
    /**
     * Upper bound on the list length; with more matches the list is sorted and cut in
     * updateHelmFrameCache.
     */
    private static final int MAX_CACHED_FRAMES = 256;
    // Кэш привязан к миру: иначе при смене измерения без отключения остались бы рамки от старого мира.
    private static WeakReference<class_638> cacheWorld =
            new WeakReference<>(null);

    /** Обновить кеш рамок штурвалов */
    private static void updateHelmFrameCache() {
        // Clearing first means that an early return below leaves an empty list, so nothing is
        // drawn until the next successful refresh.
        helmFrameCache.clear();
        if (client.field_1687 == null || client.field_1724 == null) return;

        // Радиус поиска = дальность отрисовки штурвала + запас
        double radius = MAX_RENDER_DISTANCE + CACHE_QUERY_MARGIN;
        // Centered on the camera rather than the player, matching the distance test in
        // renderHelms.
        class_243 center = client.field_1773.method_19418().method_19326();

        // A cube of side 176 (radius 88 = 64 + 24); its corners lie beyond 88 blocks, but
        // renderHelms still cuts everything past 64.
        class_238 searchBox = new class_238(
            center.field_1352 - radius, center.field_1351 - radius, center.field_1350 - radius,
            center.field_1352 + radius, center.field_1351 + radius, center.field_1350 + radius);

        // Рамки фильтруются предикатом прямо в запросе
        helmFrameCache.addAll(client.field_1687.method_8390(class_1533.class, searchBox, HelmRenderer::isHelmFrame));

        // ОПТИМИЗАЦИЯ: жёсткий cap + сортировка по дистанции — берём только MAX_CACHED_FRAMES ближайших
        if (helmFrameCache.size() > MAX_CACHED_FRAMES) {
            // Example: 300 matches are sorted by method_5707 to the camera point and the 44
            // farthest are removed, leaving 256; with 256 or fewer no sort runs.
            helmFrameCache.sort(Comparator.comparingDouble(f -> f.method_5707(center)));
            helmFrameCache.subList(MAX_CACHED_FRAMES, helmFrameCache.size()).clear();
        }
    }
    
    /** Проверка: эта рамка содержит наш штурвал? */
    private static boolean isHelmFrame(class_1533 frame) {
        class_1799 item = frame.method_6940();
        // An empty stack or a different item fails at once, before the CMD component is read.
        if (item.method_7960() || !item.method_31574(class_1802.field_8145)) return false;
        class_9280 cmd = item.method_57824(class_9334.field_49637);
        // A frame holding the right item but with no CMD value, or a value outside HELM_CMDS,
        // counts as an ordinary frame.
        return cmd != null && HELM_CMDS.contains(cmd.comp_2382());
    }

    // Отрисовка штурвала на предмете в рамке
    private static void renderHelm(
        class_4587 matrices,
        class_4597 vertexConsumers,
        class_1533 frame,
        String orientation,
        class_243 cameraPos,
        float tickDelta
    ) {
        // Interpolated with the same tickDelta as the distance test, so the model moves in step
        // with the frame between ticks.
        class_243 framePos = frame.method_30950(tickDelta);

        // Scopes the translate, rotate and scale below to this helm; the matching pop at the end
        // runs after the model path and after the fallback, because both catch their exceptions.
        matrices.method_22903();

        // Смещение к позиции рамки относительно камеры
        double translateX = framePos.field_1352 - cameraPos.field_1352;
        double translateY = framePos.field_1351 - cameraPos.field_1351;
        double translateZ = framePos.field_1350 - cameraPos.field_1350;
        // The stack is placed relative to the camera, so the frame position minus the camera
        // position puts the model in place; e.g. a frame at x 105.5 with the camera at x 100 moves
        // by 5.5.
        matrices.method_22904(translateX, translateY, translateZ);

        // Поворот по ориентации рамки. Угол берётся со знаком минус,
        // т.к. rotationDegrees вокруг +Y вращает в обратную сторону.
        float yaw = getYawFromOrientation(orientation);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-yaw));

        // Смещение к центру рамки
        matrices.method_22904(-0.5, 0.75, -0.5);

        // Уменьшить размер штурвала (базовый масштаб)
        matrices.method_22905(0.8f, 0.8f, 0.8f);

        // Лениво загрузим модель штурвала при первом рендере
        if (!modelsLoaded) loadModelOnce();

        class_776 blockRenderer = client.method_1541();

        // Попробовать рисовать полноценную модель штурвала, иначе fallback
        class_1087 modelToRender = helmModel != null ? helmModel : (helmBaseModel != null ? helmBaseModel : helmWheelModel);
        if (modelToRender != null) {
            try {
                // Floor keeps negative coordinates in the right block, e.g. -0.3 → -1, where a
                // plain int cast would give 0.
                class_2338 blockPos = new class_2338((int)Math.floor(framePos.field_1352), (int)Math.floor(framePos.field_1351), (int)Math.floor(framePos.field_1350));
                int light = class_761.method_23794(client.field_1687, blockPos);
                int shipLightLevel = ShipEntityLight.getShipLightAtWorldPos(framePos.field_1352, framePos.field_1351, framePos.field_1350, 0.0f);
                // World light at the frame's block is combined with the ship's own light level at
                // the same point.
                light = ShipEntityLight.enhanceLightmap(light, shipLightLevel);

                // Color factors of 1.0 draw the model untinted, into the buffer for the layer
                // returned by method_23581.
                blockRenderer.method_3350().method_3367(matrices.method_23760(), vertexConsumers.getBuffer(class_1921.method_23581()), null, modelToRender, 1.0f, 1.0f, 1.0f, light, class_4608.field_21444);
            } catch (Exception ignored) {
                // при ошибке отрисовки модели — fallback
                renderFallback(matrices, vertexConsumers, blockRenderer);
            }
        } else {
            renderFallback(matrices, vertexConsumers, blockRenderer);
        }

        matrices.method_22909();
    }
    
    // Получить yaw из ориентации предмета
    private static float getYawFromOrientation(String orientation) {
        // Turns the names chosen in renderHelms into degrees; an unknown name gives 0, the same as
        // SOUTH.
        return switch (orientation) {
            case "SOUTH" -> 0f;
            case "EAST" -> 270f;
            case "NORTH" -> 180f;
            case "WEST" -> 90f;
            default -> 0f;
        };
    }

    // Попытки загрузки моделей штурвалов: не чаще раза в HELM_LOAD_RETRY_MS.
    // Отсутствующая модель распознаётся сравнением с missing-моделью.
    private static long helmLastLoadAttempt = 0;
    private static final long HELM_LOAD_RETRY_MS = 500;
    private static final class_2960 ID_HELM =
            class_2960.method_60655("votiveairships", "item/helm");
    private static final class_2960 ID_HELM_BASE =
            class_2960.method_60655("votiveairships", "item/helm_base");
    private static final class_2960 ID_HELM_WHEEL =
            class_2960.method_60655("votiveairships", "item/helm_wheel");

    private static synchronized void loadModelOnce() {
        if (helmModel != null && helmBaseModel != null && helmWheelModel != null) {
            modelsLoaded = true;
            return;
        }
        long now = System.currentTimeMillis();
        // Example: after an attempt at 1000 ms, calls before 1500 ms return at once; the timestamp
        // is stored before the lookup, so an attempt that fails or throws also waits the full 500
        // ms.
        if (now - helmLastLoadAttempt < HELM_LOAD_RETRY_MS) return;
        helmLastLoadAttempt = now;

        try {
            // Returning here still counts as an attempt, since the timestamp is already stored.
            if (client.method_1554() == null) return;
            FabricBakedModelManager modelManager = client.method_1554();
            class_1087 missing = client.method_1554().method_4744();

            // Each model is looked up only while it is still null, so a model found earlier is
            // kept while the others are retried.
            if (helmModel == null) {
                class_1087 m = modelManager.getModel(ID_HELM);
                if (m != null && m != missing) helmModel = m;
            }
            if (helmBaseModel == null) {
                class_1087 m = modelManager.getModel(ID_HELM_BASE);
                if (m != null && m != missing) helmBaseModel = m;
            }
            if (helmWheelModel == null) {
                class_1087 m = modelManager.getModel(ID_HELM_WHEEL);
                if (m != null && m != missing) helmWheelModel = m;
            }

            if (helmModel != null && helmBaseModel != null && helmWheelModel != null) {
                modelsLoaded = true;
            }
        } catch (Exception e) {
            // Errors are printed and dropped; the next try comes after the throttle.
            e.printStackTrace();
        }
    }
    
    // Fallback-рендер (fence), если основной рендер не удался
    private static void renderFallback(class_4587 matrices, class_4597 vertexConsumers, class_776 blockRenderer) {
        try {
            // Draws the default state of a fence block with a fixed light value, not the world and
            // ship light used for the real model.
            class_2680 fenceState = class_2246.field_10620.method_9564();
            // A failed fallback draws nothing and does not propagate, so renderHelm's pop still
            // runs.
            blockRenderer.method_3353(fenceState, matrices, vertexConsumers, 0xF000F0, class_4608.field_21444);
        } catch (Exception ignored) {}
    }
}

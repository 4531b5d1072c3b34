/*
 * Draws a sky cube with a custom core shader for realm worlds and portal scenes, and offers public
 * helpers derived from the player's position along the current ship route. The route is found from
 * the controlled ship, or else from the passenger cache for the local player. depth feeds
 * intensityTunnel and realmReveal; ownsAtmosphere and realm tell whether this effect paints the
 * sky. register captures the shader program when core shaders load, and renderSky returns early
 * until that has happened. Static state keeps the last travel yaw, the last intensity and its time
 * for fading, and when the sky was last drawn.
 */
package com.daldelin.airships.client.magic;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.magic.MagicTransitGeometry;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5636;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.joml.Matrix4f;

public final class MagicTransitEffect {
    /**
     * Set by the registration callback; while it is null, renderSky returns at once.
     */
    private static class_5944 program;
    // SkyView хранит только вращение, без переноса, как и ванильное небо
    private static final Matrix4f view = new Matrix4f();
    // время (nanoTime) последней отрисовки неба эффектом
    private static long lastSkyDraw;
    /**
     * Last route-based intensity and the time it was taken, the starting point of the fade once
     * the route is lost.
     */
    private static float lastAmount;
    private static long lastAmountNs;
    /**
     * Last travel yaw in radians, reused when no route is found.
     */
    private static double lastYaw;
    private static final float FADE_SECONDS = 1.4F;

    private MagicTransitEffect() {
    }

    /**
     * Положение игрока на маршруте корабля: в мире назначения - расстояние
     * от выхода, иначе - минус расстояние до входа. NaN, если маршрута нет.
     */
    public static double depth() {
        // In the destination world, 10 blocks past the exit gives 10; elsewhere, 5 blocks before
        // the entry gives -5.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return Double.NaN;
        ShipPacketHandler.PassengerPosCache cache =
                ShipRegistry.otherPlayersPositions.get(mc.field_1724.method_5667());
        String shipId = ShipRegistry.getControlledShipId();
        if (shipId == null && cache != null) shipId = cache.shipId;
        MagicVoyageClient.Route route = shipId == null ? null : MagicVoyageClient.route(shipId);
        if (route == null) return Double.NaN;

        class_243 p = mc.field_1724.method_19538();
        MagicTransitGeometry.Vec vp = new MagicTransitGeometry.Vec(p.field_1352, p.field_1351, p.field_1350);
        return MagicVoyageClient.world.equals(route.destination())
                ? route.plan().exit().distance(vp)
                : -route.plan().entry().distance(vp);
    }

    /**
     * Сила пелены перехода; сейчас эффект выключен.
     */
    public static float intensity() {
        // With 0 here, renderSky always passes Amount 0, and realmReveal without a route returns
        // 1.
        return 0;
    }

    /**
     * Сила пелены по положению на маршруте; после потери маршрута
     * плавно гаснет за FADE_SECONDS.
     */
    private static float intensityTunnel() {
        double depth = depth();
        long now = System.nanoTime();
        if (Double.isNaN(depth)) {
            // маршрута больше нет: гасим последнее значение
            if (lastAmount <= 0f) return 0f;
            // The fade is quadratic: 0.7 seconds after the route vanished, t is 0.5 and the result
            // is lastAmount * 0.25.
            float t = (now - lastAmountNs) / 1_000_000_000f / FADE_SECONDS;
            return t >= 1f ? 0f : lastAmount * (1f - t) * (1f - t);
        }
        // Rises from 0 at depth -8 to 1 at depth 0, then falls between 8 and 24; at depth 16,
        // smooth(8, 24, 16) is 0.5, so the result is 0.5.
        float a = (float) (smooth(-8, 0, depth) * (1 - smooth(8, 24, depth)));
        lastAmount = a;
        lastAmountNs = now;
        return a;
    }

    private static double smooth(double a, double b, double x) {
        // Clamps the position between a and b to [0, 1], then applies 3t² - 2t³, so the slope is
        // zero at both ends; callers pass distinct bounds.
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    /**
     * Время (nanoTime) последней отрисовки неба эффектом.
     */
    public static long lastSkyDraw() {
        return lastSkyDraw;
    }

    public static void register() {
        // Registers the shader in the votiveairships namespace with the same vertex format that
        // renderSky uses for its buffer.
        CoreShaderRegistrationCallback.EVENT.register(registry ->
                registry.register(class_2960.method_60655("votiveairships", "magic_transit"),
                        class_290.field_1592, shader -> program = shader)
        );
    }

    /**
     * Является ли миром-царством мир сцены портала, если она открыта,
     * иначе текущий мир.
     */
    public static boolean realm() {
        String scene = MagicPortalClient.scene();
        return MagicVoyageClient.realmWorld(scene == null ? MagicVoyageClient.world : scene);
    }

    /**
     * Рисует ли небо этот эффект: в мире-царстве, в сцене портала при
     * наличии маршрутов или при заметной пелене.
     */
    public static boolean ownsAtmosphere() {
        if (realm()) return true;
        // && binds tighter than ||, so this reads (portal scene and routes exist) or intensity
        // above 0.001.
        return MagicPortalClient.scene() != null
                && MagicVoyageClient.hasRoutes()
                || intensity() > 0.001f;
    }

    /**
     * Степень проявления мира-царства: полностью в сцене портала,
     * иначе по положению на маршруте.
     */
    public static float realmReveal() {
        if (MagicPortalClient.scene() != null) return 1f;
        double d = depth();
        // With a route, this ramps from 0 at depth 6 to 1 at depth 24; depth 15 gives 0.5.
        return Double.isNaN(d) ? 1f - intensity() : (float) smooth(6, 24, d);
    }

    public static void renderSky(Matrix4f cubeTransform, Matrix4f projection, class_4184 camera) {
        if (
                program == null || MagicIrisCompat.shadowPass()
                        || camera.method_19334() != class_5636.field_27888
        ) return;
        boolean here = MagicPortalClient.scene() != null;
        boolean ours = realm();
        // Inside a portal scene the veil amount is forced to 0; outside a realm, the cube is drawn
        // only when the veil is noticeable.
        float a = here ? 0f : intensity();
        if (!ours && a < 0.001f) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        ShipPacketHandler.PassengerPosCache cache =
                ShipRegistry.otherPlayersPositions.get(mc.field_1724.method_5667());
        String shipId = ShipRegistry.getControlledShipId();
        if (shipId == null && cache != null) shipId = cache.shipId;
        MagicVoyageClient.Route route = shipId == null ? null : MagicVoyageClient.route(shipId);
        // без маршрута держим последнее направление движения
        double yaw = route == null
                ? lastYaw
                : Math.toRadians(MagicVoyageClient.world.equals(route.destination())
                ? route.plan().destinationYaw() : route.plan().sourceYaw());
        lastYaw = yaw;

        program.method_34582("Amount").method_1251(a);
        program.method_34582("Realm").method_1251(ours ? 1f : 0f);
        // nanoTime modulo 1e12 ns, so the shader's Time runs from 0 to 1000 seconds and then
        // wraps.
        program.method_34582("Time").method_1251((System.nanoTime() % 1_000_000_000_000L) / 1e9f);
        // Horizontal forward vector: yaw 0 gives (0, 0, 1) and yaw 90 degrees gives (-1, 0, 0).
        program.method_34582("TravelDirection").method_1249((float) -Math.sin(yaw), 0f, (float) Math.cos(yaw));
        program.method_34582("SkyView").method_1250(view.set(cubeTransform).m30(0).m31(0).m32(0));
        program.method_34582("SkyProjection").method_1250(projection);

        class_5944 anchor = class_757.method_34539();
        RenderSystem.disableCull();
        // небо рисуется позади всего: без теста и записи глубины
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        try {
            if (anchor != null) anchor.method_34586();
            RenderSystem.setShader(() -> program);

            // Six quads of a cube around the camera, one per face; the view matrix has no
            // translation, so the cube stays centred on the eye.
            class_289 tess = class_289.method_1348();
            class_287 buf = tess.method_60827(
                    class_293.class_5596.field_27382, class_290.field_1592
            );
            face(buf, -1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1, -1); // north
            face(buf, 1, -1, 1, -1, -1, 1, -1, 1, 1, 1, 1, 1);  // south
            face(buf, -1, -1, 1, -1, -1, -1, -1, 1, -1, -1, 1, 1);   // west
            face(buf, 1, -1, -1, 1, -1, 1, 1, 1, 1, 1, 1, -1);  // east
            face(buf, -1, 1, -1, 1, 1, -1, 1, 1, 1, -1, 1, 1);  // up
            face(buf, -1, -1, 1, 1, -1, 1, 1, -1, -1, -1, -1, -1); // down
            class_286.method_43433(buf.method_60800());
            // Only draws outside a portal scene update the timestamp that lastSkyDraw reports.
            if (!here) lastSkyDraw = System.nanoTime();
        } finally {
            // Runs even if drawing throws: turns depth writes, the depth test and culling back on
            // and turns blending off.
            if (anchor != null) anchor.method_34585();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Appends four corners as one quad in the given order; culling is off during the draw, so
     * either winding is visible.
     */
    private static void face(
            class_287 buf,
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz,
            float dx, float dy, float dz
    ) {
        buf.method_22912(ax, ay, az);
        buf.method_22912(bx, by, bz);
        buf.method_22912(cx, cy, cz);
        buf.method_22912(dx, dy, dz);
    }
}

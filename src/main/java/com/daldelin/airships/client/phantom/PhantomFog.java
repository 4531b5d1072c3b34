/*
 * Draws phantom fog and wake volumes as full-screen shader passes that rebuild positions from
 * scene depth. After translucent geometry, `capture` picks up to eight volumes near the camera,
 * stores the camera and the inverted view-projection, and copies the depth buffer into its own
 * texture unless an optional weather pipeline reports a fresh copy. `render` then uses that
 * capture once, drawing one quad per volume from farthest to nearest. The depth texture is freed
 * by `clearWorld` on disconnect, always on the render thread.
 */
package com.daldelin.airships.client.phantom;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.airships.client.magic.MagicIrisCompat;
import com.daldelin.airships.client.magic.MagicPortalClient;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.phantom.PhantomRules;

import java.lang.reflect.Method;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5944;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public final class PhantomFog {
    /**
     * Set by the core shader callback; `render` does nothing while it is null.
     */
    private static class_5944 shader;
    private static final Matrix4f inverse = new Matrix4f();
    private static class_243 camera = class_243.field_1353;
    /**
     * The nanoTime of the last usable capture; 0 means nothing is pending, and `render` resets it
     * so each capture is drawn at most once.
     */
    private static long captured;
    /**
     * `ownDepth` is a GL texture name, 0 meaning none; `width` and `height` give its allocated
     * size.
     */
    private static int ownDepth, width, height;
    /**
     * Reflective handles into an optional weather pipeline, looked up once and both null when it
     * is absent.
     */
    private static Method weatherDepth, weatherFresh;
    private static boolean searched;
    private static final long started = System.nanoTime();
    /**
     * Holds at most eight entries once `collect` has run.
     */
    private static final List<Volume> visible = new java.util.ArrayList<>(8);

    /**
     * A wake volume sits at the phantom's wake point and always carries zero mist.
     */
    private record Volume(PhantomClient.State state, class_243 anchor, float density, float mist, boolean wake){}

    private PhantomFog() {}

    public static void register() {
        CoreShaderRegistrationCallback.EVENT.register(c -> c.register(class_2960.method_60655("votiveairships", "phantom_fog"), class_290.field_1592, p -> shader = p));
        WorldRenderEvents.AFTER_TRANSLUCENT.register(PhantomFog::capture);
        ClientPlayConnectionEvents.DISCONNECT.register((h,c) -> clearWorld());
    }

    public static void clearWorld() {
        // GL objects may only be deleted on the render thread, so calls from other threads
        // re-queue themselves on the client.
        if (!RenderSystem.isOnRenderThread()) { class_310.method_1551().execute(PhantomFog::clearWorld); return; }
        captured = 0; visible.clear();
        if (ownDepth != 0) { GL11.glDeleteTextures(ownDepth); ownDepth = 0; }
    }

    private static void weather() {
        // If the class or either method is missing, both handles end up null, so later checks test
        // only `weatherDepth`.
        if (searched) return; searched = true;
        try {
            var type = Class.forName("com.daldelin.weather.client.render.WeatherRenderPipeline");
            weatherDepth = type.getMethod("getSavedDepthTexture");
            weatherFresh = type.getMethod("isDepthCopyFresh");
        } catch (ReflectiveOperationException ignored) { weatherFresh = null; weatherDepth = null; }
    }

    /**
     * Uses the weather pipeline's texture while it reports a fresh copy; otherwise, or on a
     * reflective failure, uses `ownDepth`, which may be 0.
     */
    private static int savedDepth() {
        weather();
        if (weatherDepth != null) {
            try { if ((Boolean) weatherFresh.invoke(null)) return (Integer) weatherDepth.invoke(null); }
            catch (ReflectiveOperationException ignored) { }
        }
        return ownDepth;
    }

    private static void capture(WorldRenderContext c) {
        captured = 0; visible.clear();
        // `captured` stays 0 on the early returns, so `render` skips the frame.
        if (PhantomClient.states.isEmpty() || MagicIrisCompat.shadowPass() || MagicPortalClient.scene() != null) return;
        camera = c.camera().method_19326();
        collect(net.minecraft.class_310.method_1551());
        if (visible.isEmpty()) return;
        // Inverts projection times position matrix so the shader can map clip coordinates plus
        // depth back to positions.
        inverse.set(c.projectionMatrix()).mul(c.positionMatrix()).invert();
        captured = System.nanoTime();

        // When the external copy is fresh, the frame's own copy is skipped; `savedDepth` will pick
        // the external one.
        weather(); if (weatherDepth != null) { try { if ((Boolean) weatherFresh.invoke(null)) return; } catch (ReflectiveOperationException ignored) { } }
        var mc = net.minecraft.class_310.method_1551();
        int w = mc.method_1522().field_1482, h = mc.method_1522().field_1481;
        // The active unit and the bound texture are saved and restored in `finally` because this
        // GL state is shared with the rest of rendering.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            // A new texture resets the stored size, which forces the allocating copy below.
            if (ownDepth == 0) { ownDepth = GL11.glGenTextures(); width = 0; height = 0; }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, ownDepth);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            // Comparison is turned off so the shader reads raw depth values.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, 0);
            // At an unchanged size the copy reuses the storage; otherwise it reallocates a 32-bit
            // float depth image from the bound read framebuffer.
            if (width == w && height == h) GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
            else { GL11.glCopyTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, 0, 0, w, h, 0); width = w; height = h; }
        } finally { GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous); GL13.glActiveTexture(active); }
    }

    private static void collect(net.minecraft.class_310 c) {
        for (var s : PhantomClient.states.values()) {
            // Follow the ship's interpolated position when it is known; otherwise use the phantom's own position.
            float density = (float) s.density(), mist = (float) s.mistAmount();
            var ship = ShipRegistry.ships.get(s.id);
            var at = ship != null && ship.controlPoint != null
                    ? ship.getInterpolatedPosition(c.method_60646().method_60637(false))
                    : s.at;
            // Range is compared squared; with a hull radius of 60 the limit is (60 + 340)² =
            // 160000.
            if ((density > .00001 || mist > .001) && at.method_1025(camera) < Math.pow(s.hull.radius() + 340, 2))
                visible.add(new Volume(s, at, density, mist, false));
            if (s.wake != null && s.wake.method_1025(camera) < Math.pow(s.hull.radius() + 340, 2)) {
                // Wake age in ticks is the stored age plus elapsed time at 50 ms per tick, so 10
                // ticks plus 0.5 s gives 20, divided by `WAKE_TICKS` before `dissolve`.
                float wake = (float) PhantomRules.dissolve((s.wakeAge + (System.nanoTime() - s.received) / 50_000_000.0) / PhantomRules.WAKE_TICKS);
                if (wake > .00001) visible.add(new Volume(s, s.wake, wake, 0, true));
            }
        }
        // The first sort puts dense body volumes of ships the player is aboard ahead of the rest,
        // nearest first, so truncation to eight keeps them.
        visible.sort(java.util.Comparator
                .comparingInt((Volume v) -> v.wake || !PhantomClient.aboard(c, v.state) || !(v.density > .00001) ? 1 : 0)
                .thenComparingDouble(v -> v.anchor.method_1025(camera)));
        if (visible.size() > 8) visible.subList(8, visible.size()).clear();
        // The survivors are re-sorted farthest first so nearer fog blends over farther fog.
        visible.sort(java.util.Comparator.comparingDouble((Volume v) -> v.anchor.method_1025(camera)).reversed());
    }

    public static void render() {
        // The checks come before `captured` is reset, so a skipped portal or shadow call leaves
        // the capture for the main call.
        if (shader == null || captured == 0 || MagicPortalClient.scene() != null || MagicIrisCompat.shadowPass()) return;
        captured = 0;
        var c = net.minecraft.class_310.method_1551();
        if (c.field_1687 == null || visible.isEmpty()) return;
        // Without any depth texture there is nothing for the shader to test against.
        int saved = savedDepth(); if (saved == 0) return;

        var old = RenderSystem.getShader();
        c.method_1522().method_1235(false);
        RenderSystem.enableBlend(); RenderSystem.blendFuncSeparate(1, 771, 1, 771);
        // Depth test, depth writes and culling are off because the quad covers the screen and the
        // shader does occlusion from sampled depth.
        RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull();
        try {
            shader.method_34583("DepthSampler", saved);
            shader.method_34582("InverseViewProjection").method_1250(inverse);
            shader.method_34582("Time").method_1251((System.nanoTime() - started) / 1_000_000_000.0f);
            float light = c.field_1687.method_30274(1);
            // For example, a light value of 0 gives cos 0 × .65 + .35 = 1, and 0.5 gives −.3,
            // which is raised to the .16 floor.
            float sun = (float) Math.max(0.16, Math.cos(light * Math.PI * 2) * .65 + .35);
            shader.method_34582("Daylight").method_1251(sun);
            for (var v : visible) {
                var s = v.state; var b = s.fogBounds();
                // The bounds centre is in ship-local space, so it is turned by yaw, moved to the
                // anchor and made camera-relative.
                var localCenter = b.center().rotate(s.yaw);
                var center = v.anchor.method_1031(localCenter.x(), localCenter.y(), localCenter.z()).method_1020(camera);
                shader.method_34582("Center").method_1249((float) center.field_1352, (float) center.field_1351, (float) center.field_1350);
                shader.method_34582("HalfSize").method_1249(
                        (float) (b.maxX() - b.minX()) / 2, (float) (b.maxY() - b.minY()) / 2, (float) (b.maxZ() - b.minZ()) / 2);
                shader.method_34582("Yaw").method_1251((float) Math.toRadians(s.yaw));
                shader.method_34582("Density").method_1251(v.density);
                shader.method_34582("Mist").method_1251(v.mist);
                // Water height is passed relative to the box centre's local height.
                shader.method_34582("WaterLevel").method_1251((float) (s.waterY - b.center().y()));
                shader.method_34582("Wake").method_1251(v.wake ? 1 : 0);
                shader.method_34582("Transform").method_1251(0.0f);
                RenderSystem.setShader(() -> shader);
                var out = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1592);
                // Full-screen quad in clip space; the shader reconstructs world positions from depth.
                out.method_22912(-1, -1, 0);
                out.method_22912(1, -1, 0);
                out.method_22912(1, 1, 0);
                out.method_22912(-1, 1, 0);
                class_286.method_43433(out.method_60800());
                // Counts frames in which a body volume was drawn at density above .999.
                if (!v.wake && s.density() > .999) s.coveredFrames++;
            }
        } finally {
            // Restored in `finally` so a failing uniform upload cannot leave depth, blend, cull or
            // the shader changed.
            RenderSystem.depthMask(true); RenderSystem.enableDepthTest(); RenderSystem.enableCull();
            RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc();
            if (old != null) RenderSystem.setShader(() -> old);
        }
    }
}

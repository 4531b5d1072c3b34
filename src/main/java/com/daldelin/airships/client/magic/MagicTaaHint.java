/*
 * Writes a per-frame hint about a nearby airship into the shader pack's colortex7 texture, but
 * only when Iris is loaded and the active pack name contains "taa" or "vanillaa". At the end of
 * each world render, upload asks colortex7 for the texture id. That method looks up Iris internals
 * by reflection once and re-reads the pack and texture only when the pipeline object changes.
 * upload then picks the ship the player is on, or the nearest visible one within 48 blocks, and
 * packs its camera-relative centre, yaw cosine and sine, padded half-extents and per-frame
 * displacement into sixteen floats. write stores them as four RGBA texels on the middle row of the
 * texture. The static fields are shared render-thread state: reflection handles, the last pipeline
 * with its texture size, and the last ship position used to derive velocity.
 */
package com.daldelin.airships.client.magic;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

public final class MagicTaaHint {
    /**
     * Checked once at class load; when Iris is absent, register installs nothing and no other
     * method runs from the render event.
     */
    private static final boolean IRIS = FabricLoader.getInstance().isModLoaded("iris");
    /**
     * Reused direct buffer of 16 floats: enough for one texel repeated over a 2x2 pixel block, the
     * largest block write ever uploads.
     */
    private static final FloatBuffer BUF = BufferUtils.createFloatBuffer(16);

    /**
     * Reflection handles filled by resolve; they stay null if any lookup fails.
     */
    private static Method mPipelineManager;
    private static Method mPipelineNullable;
    private static Method mRtGet;
    private static Method mMainTex;
    private static Method mPackName;
    private static Field rtField;
    /**
     * resolved makes resolve run once even after a failure; ok is true only when every lookup
     * succeeded and is cleared when a later call throws; warned limits that warning to one log
     * line.
     */
    private static boolean resolved;
    private static boolean ok;
    private static boolean warned;

    /**
     * Per-pipeline cache: texture id, whether the pack name qualified, and texture size, where 0
     * means the size has not been queried yet.
     */
    private static Object lastPipeline;
    private static int lastTex, texW, texH;
    private static boolean lastAllowed;

    /**
     * Previous frame's ship position and id, used to derive velocity; cleared whenever no ship
     * hint is written.
     */
    private static class_243 lastPos;
    private static String lastShip;
    private static long lastPackCheck;
    private static String lastPack;

    private MagicTaaHint() {
    }

    public static void register() {
        if (!IRIS) return;
        WorldRenderEvents.LAST.register(MagicTaaHint::upload);
    }

    private static void resolve() {
        if (resolved) return;
        // Set before the lookups so a failure is not retried every frame.
        resolved = true;
        // Any Throwable here, such as a missing class or renamed member, leaves ok false, so
        // colortex7 returns 0 for the rest of the session.
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            mPipelineManager = iris.getMethod("getPipelineManager");
            mPackName = iris.getMethod("getCurrentPackName");

            Class<?> pm = Class.forName("net.irisshaders.iris.pipeline.PipelineManager");
            mPipelineNullable = pm.getMethod("getPipelineNullable");

            Class<?> rp = Class.forName("net.irisshaders.iris.pipeline.IrisRenderingPipeline");
            rtField = rp.getDeclaredField("renderTargets");
            rtField.setAccessible(true);

            Class<?> rts = Class.forName("net.irisshaders.iris.targets.RenderTargets");
            mRtGet = rts.getMethod("get", int.class);

            Class<?> rt = Class.forName("net.irisshaders.iris.targets.RenderTarget");
            mMainTex = rt.getMethod("getMainTexture");

            ok = true;
        } catch (Throwable t) {
            log().warn("[taa] подсказка TAA недоступна (внутренности Iris изменились): {}", t.toString());
        }
    }

    // текущая colortex7, только для пака с TAA в названии, иначе 0.
    private static int colortex7() {
        resolve();
        if (!ok) return 0;
        try {
            Object manager = mPipelineManager.invoke(null);
            Object pipeline = manager == null ? null : mPipelineNullable.invoke(manager);
            // No pipeline, or one that is not an IrisRenderingPipeline, clears the cache so the
            // next real pipeline is examined afresh.
            if (pipeline == null || !rtField.getDeclaringClass().isInstance(pipeline)) {
                lastPipeline = null;
                return 0;
            }
            // Compared by identity, so the pack name and texture are read only when a different
            // pipeline object appears; a pack named "MyTAA_v2" lowercases to "mytaa_v2" and
            // passes.
            if (pipeline != lastPipeline) {
                lastPipeline = pipeline;
                String pack = String.valueOf(mPackName.invoke(null)).toLowerCase(Locale.ROOT);
                lastAllowed = pack.contains("taa") || pack.contains("vanillaa");
                // Render target 7 is fetched only for allowed packs; otherwise lastTex stays 0 and
                // this pipeline is skipped until it changes.
                Object rt = lastAllowed ? mRtGet.invoke(rtField.get(pipeline), 7) : null;
                lastTex = rt == null ? 0 : (int) mMainTex.invoke(rt);
                // Resetting the size makes write query the dimensions of the new texture.
                texW = texH = 0;
                if (lastTex != 0)
                    log().info("[taa] подсказка TAA включена: пак {}, colortex7={}", pack, lastTex);
            }
            return lastTex;
        } catch (Throwable t) {
            if (!warned) {
                warned = true;
                log().warn("[taa] подсказка TAA отключена: {}", t.toString());
            }
            // Any reflective failure disables the hint for good: with ok false, later calls return
            // 0 straight away.
            ok = false;
            return 0;
        }
    }

    /*
     * Корабль, на котором находится игрок; если такого нет - ближайший
     * видимый корабль в радиусе 48 блоков от камеры.
     */
    private static ShipPacketHandler.ActiveShipClient shipUnderCamera(class_310 mc, class_243 cam) {
        // The ship this client controls wins, then the ship the passenger cache places the local
        // player on; an id missing from ships falls through to the distance search.
        String id = ShipRegistry.getControlledShipId();
        if (id == null && mc.field_1724 != null) {
            ShipPacketHandler.PassengerPosCache cache =
                    ShipRegistry.otherPlayersPositions.get(mc.field_1724.method_5667());
            if (cache != null) id = cache.shipId;
        }
        ShipPacketHandler.ActiveShipClient ship =
                id == null ? null : ShipRegistry.ships.get(id);
        if (ship != null) return ship;

        // иначе ближайший видимый корабль, не дальше 48 блоков
        double r2 = 48.0 * 48.0;
        ShipPacketHandler.ActiveShipClient best = null;
        for (ShipPacketHandler.ActiveShipClient s : ShipRegistry.ships.values()) {
            if (s.controlPoint == null || !s.visible) continue;
            double d = s.controlPoint.method_1025(cam);
            if (d < r2) {
                r2 = d;
                best = s;
            }
        }
        return best;
    }

    private static void upload(WorldRenderContext ctx) {
        // пока показывается сцена портала, подсказку не пишем
        if (MagicPortalClient.scene() != null) return;

        // Zero means no qualifying pack or texture; lastPos is cleared so velocity does not jump
        // when the hint resumes.
        int tex = colortex7();
        if (tex == 0) {
            lastPos = null;
            return;
        }
        class_310 mc = class_310.method_1551();
        class_243 cam = ctx.camera().method_19326();
        float delta = ctx.tickCounter().method_60637(false);

        // All sixteen floats stay zero without a ship pose; indices 12 to 15 are never set, so the
        // fourth texel is always zero.
        float[] v = new float[16];

        // без корабля рядом пишем нули
        ShipPacketHandler.ActiveShipClient ship = shipUnderCamera(mc, cam);
        MagicVoyageClient.RenderPose pose = ship == null ? null : MagicVoyageClient.renderPose(ship, delta);
        if (pose == null) {
            lastPos = null;
        } else {
            class_243 pos = pose.position();

            // смещение корабля за кадр; скачок больше 2 блоков (телепорт) обнуляем
            class_243 vel = class_243.field_1353;
            // Velocity is measured only against the same ship's previous position, so switching
            // ships gives zero for one frame.
            if (lastPos != null && ship.shipId.equals(lastShip))
                vel = pos.method_1020(lastPos);
            // The check uses squared length: a move of (1.5, 0, 1.5) has 4.5 > 4 and is zeroed
            // even though no single axis moved 2 blocks.
            if (vel.method_1027() > 4.0) vel = class_243.field_1353;
            lastPos = pos;
            lastShip = ship.shipId;

            // центр AABB корабля, повёрнутый по рысканию, в мировых координатах
            double mdx = (ship.aabbMinX + ship.aabbMaxX) / 2.0;
            double mdy = (ship.aabbMinY + ship.aabbMaxY) / 2.0;
            double mdz = (ship.aabbMinZ + ship.aabbMaxZ) / 2.0;
            // Rotation by yaw: with yaw 90, cs is 0 and sn is 1, so a centre offset of (2, _, 0)
            // lands at (pos.x, pos.z + 2).
            double yr = Math.toRadians(pose.yaw());
            double cs = Math.cos(yr), sn = Math.sin(yr);
            double cx = pos.field_1352 + mdx * cs - mdz * sn;
            // Y is not rotated; it only gains the rocking offset for this partial tick.
            double cy = pos.field_1351 + mdy + ship.getRockingY(delta);
            double cz = pos.field_1350 + mdx * sn + mdz * cs;

            // Texel 0 holds the centre relative to the camera, with v[3] = 1 marking that a ship
            // is present; texel 1 holds cos, sin and the X and Z half-extents padded by 1.5; texel
            // 2 holds the Y half-extent padded by 2.5 and the velocity.
            v[0] = (float) (cx - cam.field_1352);
            v[1] = (float) (cy - cam.field_1351);
            v[2] = (float) (cz - cam.field_1350);
            v[3] = 1f;
            v[4] = (float) cs;
            v[5] = (float) sn;
            v[6] = (float) ((ship.aabbMaxX - ship.aabbMinX) / 2.0 + 1.5);
            v[7] = (float) ((ship.aabbMaxZ - ship.aabbMinZ) / 2.0 + 1.5);
            v[8] = (float) ((ship.aabbMaxY - ship.aabbMinY) / 2.0 + 2.5);
            v[9] = (float) vel.field_1352;
            v[10] = (float) vel.field_1351;
            v[11] = (float) vel.field_1350;
        }

        write(tex, v);
    }

    // четыре RGBA-текселя в средней строке colortex7, в точках (i + 0.5) / 8 ширины
    private static void write(int tex, float[] v) {
        // Binds GL textures, so it must run on the render thread.
        RenderSystem.assertOnRenderThread();
        // The previous 2D binding is restored in finally, even on the early return when the size
        // is unusable.
        int prev = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        try {
            // размер текстуры запрашиваем один раз на пайплайн
            if (texW == 0) {
                texW = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
                texH = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
                // A non-positive size is reset to 0 so the query is retried next frame, and
                // nothing is written this frame.
                if (texW <= 0 || texH <= 0) {
                    texW = texH = 0;
                    return;
                }
            }
            // Resets unpack state so each upload reads the floats from the start of BUF with
            // tightly packed rows.
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);

            // если точка выборки попадает между пикселями, заполняем и соседние,
            // чтобы при билинейной выборке получилось то же значение
            double y = 0.5 * texH - 0.5;
            int y0 = (int) Math.floor(y);
            int nr = y - y0 > 1e-6 && y0 + 1 < texH ? 2 : 1;
            if (y0 < 0) {
                y0 = 0;
                nr = 1;
            }
            for (int i = 0; i < 4; i++) {
                // With a width of 1920, texel 0 samples x = 119.5, so columns 119 and 120 are both
                // filled with the same value.
                double x = (i + 0.5) * texW / 8.0 - 0.5;
                int x0 = (int) Math.floor(x);
                int nc = x - x0 > 1e-6 && x0 + 1 < texW ? 2 : 1;
                if (x0 < 0) {
                    x0 = 0;
                    nc = 1;
                }
                BUF.clear();
                // Repeats the same four floats once per covered pixel; a 2x2 block needs 16
                // floats, which is all of BUF.
                for (int p = 0; p < nr * nc; p++) BUF.put(v, i * 4, 4);
                BUF.flip();
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, x0, y0, nc, nr,
                        GL11.GL_RGBA, GL11.GL_FLOAT, BUF);
            }
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prev);
        }
    }

    private static org.slf4j.Logger log() {
        return DaldelinAirshipsClient.LOGGER;
    }
}

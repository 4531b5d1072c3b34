/*
 * Turns the server's cannon layout for a ship into client-side aiming aids and fire requests.
 * onCannons and onReload fill the per-ship gun table and the per-side reload deadlines, applying
 * them on the client thread. tick runs each client tick: it toggles aim mode, rebuilds the
 * predicted trajectories for one side, and drops dust rings at their impact points; render then
 * draws those trajectories as ribbons that face the camera. While aiming, onLook and onScroll
 * steer the shared aim fields, aimCamera places the view at the guns, and tryFire or tryMortar
 * build siege packets from that state; clear wipes all of it.
 */
package com.daldelin.airships.client.ships.siege;

import com.daldelin.airships.client.network.ShipPayloads;
import com.daldelin.airships.client.ships.ShipBlockRaycast;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.client.ships.ShipRockingPose;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1268;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Осадные орудия на клиенте: дуги выстрела для борта, прицел с камерой
 * у орудий, отметка точки попадания и отправка залпа и цели мортиры.
 */
public final class CannonClient {
    /**
     * All members are static, so the class is never instantiated.
     */
    private CannonClient() {}

    /** Текстура ленты дуги. */
    private static final class_2960 ARC_TEX = class_2960.method_60655(
            "votiveairships", "textures/entity/siege/cannon_arc.png");

    /** Код действия «залп борта» в осадном пакете. */
    private static final byte ACT_BROADSIDE = 7;

    /** Предел шагов симуляции дуги. */
    private static final int MAX_STEPS = 140;

    /**
     * Корабль для показа дуг без штурвала: {@code -Ddaldelin.cannon.preview=<id>}.
     */
    private static final String PREVIEW_SHIP = System.getProperty("daldelin.cannon.preview");

    /**
     * Ballistics and gun layout for one ship. speed is the distance moved in the first simulation
     * step, drag multiplies the velocity every step, gravity is subtracted from vertical speed
     * every step, and minElev/maxElev bound elevation in degrees.
     */
    private static final class Guns {
        float speed;
        float gravity;
        float drag;
        float minElev;
        float maxElev;
        float reload;
        /** {@code {x, y, z, борт}}; борт: 0 — Z+, 1 — X+, 2 — Z-, 3 — X-. */
        final List<float[]> points = new ArrayList<>();
        /** Предел поворота ствола по азимуту, ±градусы. */
        float traverse;
        /** Точка камеры прицела для каждого борта, {@code [x, y, z]} в системе корабля; может отсутствовать. */
        final float[][] cams = new float[4][];
    }

    /** Орудия по id корабля, как их прислал сервер. */
    private static final Map<String, Guns> byShip = new HashMap<>();

    /**
     * Когда каждый борт снова заряжен ({@code currentTimeMillis}); относится
     * к кораблю {@code readyShip}.
     */
    private static final long[] readyAt = new long[4];
    /**
     * Ship that readyAt belongs to; reloading reports false for any other ship id.
     */
    private static String readyShip;

    /** Борт, для которого посчитаны дуги; {@code -1} — нет. */
    private static int activeSide = -1;

    /**
     * Ship whose arcs were built this tick; render looks it up again in ShipRegistry.
     */
    private static String arcShip;

    /**
     * Дуга одной пушки; {@code lx/ly/lz} — положение пушки в системе корабля.
     */
    private record Arc(class_243[] pts, double lx, double ly, double lz, boolean hit) {
    }

    /**
     * Rebuilt from scratch every tick by tick and read by render, so stale arcs never outlive one
     * tick.
     */
    private static final List<Arc> arcs = new ArrayList<>();
    /** Клавиша входа в прицел и выхода из него. */
    public static class_304 AIM_KEY;
    /**
     * Aim-mode flag; tick, tryFire, onLook, onScroll and aimCamera all branch on it.
     */
    private static boolean aim;

    /**
     * Fields are read in the server's order: ship id, six floats, a short gun count, then x, y, z
     * and side byte per gun. The data is only published to byShip inside client.execute, so the
     * map is touched on the client thread.
     */
    public static void onCannons(class_2540 buf, class_310 client) {
        String shipId = readString(buf);
        Guns g = new Guns();
        g.speed = buf.readFloat();
        g.gravity = buf.readFloat();
        g.drag = buf.readFloat();
        g.minElev = buf.readFloat();
        g.maxElev = buf.readFloat();
        g.reload = buf.readFloat();
        int n = buf.readShort();
        for (int i = 0; i < n; i++) {
            // The side byte is stored as a float in slot 3, and callers cast it back with (int)
            // p[3].
            g.points.add(new float[]{buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readByte()});
        }
        // Предел наводки и точки камер могут отсутствовать.
        if (buf.readableBytes() >= 5) {
            // Five bytes is one float for traverse plus one byte for the camera count. A negative
            // traverse becomes 0, which pins aimAz to 0 in onLook.
            g.traverse = Math.max(0, buf.readFloat());
            int nc = buf.readByte();
            // Each camera entry is 13 bytes (side byte plus three floats). The loop stops early if
            // the buffer runs short, even when nc promises more entries.
            for (int i = 0; i < nc && buf.readableBytes() >= 13; i++) {
                int side = buf.readByte();
                float[] c = {buf.readFloat(), buf.readFloat(), buf.readFloat()};
                // Entries for a side outside 0..3 are still read, so later entries stay aligned,
                // but they are discarded.
                if (side >= 0 && side < 4) {
                    g.cams[side] = c;
                }
            }
        }
        client.execute(() -> {
            // An empty gun list removes the ship, so tick and tryFire then treat it as having no
            // cannons.
            if (g.points.isEmpty()) {
                byShip.remove(shipId);
            } else {
                byShip.put(shipId, g);
            }
        });
    }

    /**
     * The server sends the remaining reload time, and it is turned into an absolute deadline. For
     * example, millis = 4000 marks the side ready 4 s after the packet is handled.
     */
    public static void onReload(class_2540 buf, class_310 client) {
        String shipId = readString(buf);
        int side = buf.readByte();
        int millis = buf.readInt();
        client.execute(() -> {
            if (side < 0 || side > 3) {
                return;
            }
            // Другой корабль: таймеры прежнего сбрасываются.
            if (!shipId.equals(readyShip)) {
                // Only one ship's timers are kept, so switching ship zeroes every side before the
                // new deadline is stored.
                Arrays.fill(readyAt, 0);
            }
            readyShip = shipId;
            readyAt[side] = System.currentTimeMillis() + millis;
        });
    }

    /**
     * Drops all gun data, arcs, aim state and reload timers.
     */
    public static void clear() {
        aim = false;
        byShip.clear();
        arcs.clear();
        activeSide = -1;
        readyShip = null;
        Arrays.fill(readyAt, 0);
    }

    /**
     * A side counts as reloading only for the ship in readyShip and only until its deadline. A
     * zero deadline means ready.
     */
    private static boolean reloading(String shipId, int side) {
        return shipId.equals(readyShip) && System.currentTimeMillis() < readyAt[side];
    }

    /**
     * Called once per client tick. The arc list, activeSide and arcShip are reset first, so any
     * early return leaves render with nothing to draw.
     */
    public static void tick(class_310 client) {
        arcs.clear();
        activeSide = -1;
        arcShip = null;

        // Каждое нажатие переключает прицел; пара нажатий за тик гасит друг друга.
        boolean toggle = false;
        // Queued presses are drained even when the player or world is missing. Three presses in
        // one tick still toggle once, and two cancel out.
        while (AIM_KEY != null && AIM_KEY.method_1436()) {
            toggle = !toggle;
        }

        if (client.field_1724 == null || client.field_1687 == null) {
            aim = false;
            return;
        }

        // With no controlled ship, captainShip falls back to the preview ship. Such a ship is
        // never atHelm, so arcs can be shown but aim mode cannot be entered.
        String shipId = captainShip();
        Guns g = shipId == null ? null : byShip.get(shipId);
        ShipPacketHandler.ActiveShipClient ship = shipId == null ? null : ShipRegistry.ships.get(shipId);
        if (g == null || ship == null || ship.controlPoint == null) {
            aim = false;
            return;
        }

        // За штурвалом — если мы управляем этим кораблём и carriage не задан.
        boolean atHelm = shipId.equals(ShipPacketHandler.getControlledShipId())
                         && ship.carriage == null;
        // The pose at partial tick 1.0 is used for simulation; render later shifts the arcs to the
        // frame's partial tick.
        ShipRockingPose.Pose pose = ShipRockingPose.renderPose(ship, 1.0f);

        // Прицел снимается, если отошли от штурвала, сменили корабль или на
        // выбранном борту не осталось орудий.
        if (aim && (!atHelm || !shipId.equals(aimShip) || !hasGuns(g, aimSide))) {
            aim = false;
        }

        // Toggling is ignored away from the helm, and enterAim may still leave aim off if no side
        // has guns.
        if (toggle && atHelm) {
            if (aim) {
                aim = false;
            } else {
                enterAim(client, g, pose, shipId);
            }
        }

        // В прицеле дуги строятся по наводке прицела, иначе — по взгляду игрока.
        int side = aim ? aimSide : sideOfLook(client, pose);
        activeSide = side;
        arcShip = shipId;

        // Outside aim mode the azimuth is always 0, so the guns are assumed to fire straight out
        // along the side normal.
        double elev = aim ? aimElev : elevation(client, g);
        double az = aim ? aimAz : 0;

        for (float[] p : g.points) {
            // Only guns on the chosen side get an arc, one Arc per gun, in g.points order.
            if ((int) p[3] != side) {
                continue;
            }
            arcs.add(simulate(client.field_1687, pose, g, p, elev, az));
        }

        // Раз в два тика — кольцо пыли в точке попадания каждой дуги.
        if ((++markTick & 1) == 0) {
            for (Arc a : arcs) {
                if (!a.hit || a.pts.length == 0) {
                    continue;
                }
                class_243 end = a.pts[a.pts.length - 1];
                // The same reload check that dims the ribbons turns the ring grey instead of
                // orange-red.
                boolean dim = reloading(shipId, side);
                class_2390 dust = new class_2390(dim
                        ? new Vector3f(0.6f, 0.6f, 0.6f)
                        : new Vector3f(1.0f, 0.32f, 0.18f), 1.1f);
                // Eight particles sit 45 degrees apart on a ring of radius 0.9 blocks, 0.2 above
                // the impact point. The ring rotates 0.08 rad per markTick step.
                for (int k = 0; k < 8; k++) {
                    double t = k * Math.PI / 4 + markTick * 0.08;
                    client.field_1687.method_8406(dust,
                            end.field_1352 + Math.cos(t) * 0.9, end.field_1351 + 0.2,
                            end.field_1350 + Math.sin(t) * 0.9, 0, 0, 0);
                }
            }
        }
    }

    // ── Прицел ─────────────────────────────────────────────────────────────

    /** Борт под прицелом; {@code -1} — не выбран. */
    private static int aimSide = -1;

    /**
     * Наводка в градусах относительно борта, в пределах орудий; уходит в
     * пакет залпа.
     */
    private static float aimAz;
    /**
     * Elevation counterpart of aimAz, kept within g.minElev..g.maxElev by onLook.
     */
    private static float aimElev;

    /** Направление камеры прицела без пределов орудий. */
    private static float camAz;
    /**
     * Unclamped elevation of the camera, limited to ±85 degrees in onLook.
     */
    private static float camElev;
    /**
     * Ship the aim was entered on; tick drops aim if the captain ship id changes.
     */
    private static String aimShip;

    /** Счётчик тиков для кольца пыли. */
    private static int markTick;

    /**
     * The side normal (sx, 0, sz) is rotated by the azimuth around the vertical, then split into
     * horizontal and vertical parts by elevation, giving a unit vector in ship space. For example,
     * side 1 with az 0 and elev 30 gives (0.866, 0.5, 0); with az 90 the horizontal part turns to
     * +Z.
     */
    private static double[] aimDir(double sx, double sz, double elevDeg, double azDeg) {
        double e = Math.toRadians(elevDeg);
        double a = Math.toRadians(azDeg);
        // Нормаль борта поворачивается на азимут вокруг вертикали.
        double hx = sx * Math.cos(a) - sz * Math.sin(a);
        double hz = sx * Math.sin(a) + sz * Math.cos(a);
        return new double[]{hx * Math.cos(e), Math.sin(e), hz * Math.cos(e)};
    }

    /**
     * Registers the aim toggle under the mod's key category with the default key code 82.
     */
    public static void registerKeys() {
        AIM_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.votiveairships.cannon_aim", class_3675.class_307.field_1668, 82,
                "category.votiveairships"));
    }

    public static boolean isAiming() {
        return aim;
    }

    /**
     * Returns true if any gun's side byte equals side; a negative side never matches.
     */
    private static boolean hasGuns(Guns g, int side) {
        if (side < 0) {
            return false;
        }
        for (float[] p : g.points) {
            if ((int) p[3] == side) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from tick only at the helm. If the looked-at side has no guns, sides 0 to 3 are tried
     * in order and the first armed one is chosen.
     */
    private static void enterAim(class_310 client, Guns g, ShipRockingPose.Pose pose, String shipId) {
        int side = sideOfLook(client, pose);
        if (!hasGuns(g, side)) {
            // На этом борту орудий нет — берём первый борт с орудиями.
            side = -1;
            for (int s = 0; s < 4 && side < 0; s++) {
                if (hasGuns(g, s)) {
                    side = s;
                }
            }
        }
        if (side < 0) {
            return;
        }
        aimSide = side;
        aimShip = shipId;
        // Начинаем прямо по борту, с высотой от взгляда игрока.
        aimAz = 0;
        // Aim starts at the player's clamped elevation so the view does not jump, and the camera
        // elevation starts equal to it.
        aimElev = (float) elevation(client, g);
        camAz = 0;
        camElev = aimElev;
        aim = true;
        client.field_1724.method_7353(class_2561.method_43470(
                "§7Прицел: мышь — наводка, колесо — борт, §fЛКМ§7 — залп, §f"
                + AIM_KEY.method_16007().getString() + "§7 — выход"), true);
    }

    /** Движение мыши в прицеле наводит орудия; {@code true} — движение поглощено. */
    public static boolean onLook(double dx, double dy) {
        // Returning false lets the caller apply normal mouse look.
        if (!aim) {
            return false;
        }
        Guns g = byShip.get(aimShip);
        if (g == null) {
            return false;
        }
        // Each mouse unit turns the camera 0.15 degrees. The gun azimuth and elevation follow the
        // camera but are clamped to the gun limits, so the view can look past where the guns can
        // point.
        camAz = class_3532.method_15393(camAz + (float) dx * 0.15f);
        camElev = class_3532.method_15363(camElev - (float) dy * 0.15f, -85, 85);
        aimAz = class_3532.method_15363(camAz, -g.traverse, g.traverse);
        aimElev = class_3532.method_15363(camElev, g.minElev, g.maxElev);
        return true;
    }

    /**
     * Колесо в прицеле переключает на следующий борт с орудиями.
     */
    public static boolean onScroll(double vertical) {
        if (!aim || vertical == 0) {
            return false;
        }
        Guns g = byShip.get(aimShip);
        if (g == null) {
            return false;
        }
        // A step of 3 mod 4 moves one side backward. For example, from side 0 scrolling down tries
        // 3, 2, 1, 0, and the first side with guns wins.
        int step = vertical > 0 ? 1 : 3;
        for (int i = 1; i <= 4; i++) {
            int s = (aimSide + step * i) % 4;
            if (!hasGuns(g, s)) {
                continue;
            }
            // If no other side has guns the loop wraps back to the current side, and nothing
            // changes except that the scroll is consumed.
            if (s != aimSide) {
                aimSide = s;
                // Новый борт — азимут с нуля.
                aimAz = 0;
                camAz = 0;
            }
            return true;
        }
        // Not reached when aimSide still has guns; otherwise the scroll is still consumed.
        return true;
    }

    /**
     * Положение и углы камеры прицела: {@code [x, y, z, yaw, pitch]};
     * {@code null}, если прицела нет.
     */
    public static double[] aimCamera(float tickDelta) {
        // Uses the live partial-tick pose so the camera follows the rocking ship smoothly.
        if (!aim) {
            return null;
        }
        Guns g = byShip.get(aimShip);
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(aimShip);
        if (g == null || ship == null || ship.controlPoint == null) {
            return null;
        }
        ShipRockingPose.Pose pose = ShipRockingPose.renderPose(ship, tickDelta);
        // Maps the side index to its outward normal: 0 gives +Z, 1 gives +X, 2 gives -Z, 3 gives
        // -X.
        double sx = aimSide == 1 ? 1 : aimSide == 3 ? -1 : 0;
        double sz = aimSide == 0 ? 1 : aimSide == 2 ? -1 : 0;
        float[] c = g.cams[aimSide];
        double lx;
        double ly;
        double lz;
        if (c != null) {
            lx = c[0];
            ly = c[1];
            lz = c[2];
        } else {
            // Без точки камеры: среднее по орудиям борта, чуть внутрь и выше.
            double ax = 0;
            double ay = 0;
            double az = 0;
            int n = 0;
            for (float[] p : g.points) {
                if ((int) p[3] == aimSide) {
                    ax += p[0];
                    ay += p[1];
                    az += p[2];
                    n++;
                }
            }
            if (n == 0) {
                return null;
            }
            // The camera sits 3 blocks inboard and 2.2 up from the guns' centroid. For example,
            // side 0 guns at z 4 and 6 give a camera at z = 5 - 3 = 2.
            lx = ax / n - sx * 3;
            ly = ay / n + 2.2;
            lz = az / n - sz * 3;
        }
        class_243 at = pose.toWorld(lx, ly, lz);
        double[] ld = aimDir(sx, sz, camElev, camAz);
        class_243 d = pose.dirToWorld(ld[0], ld[1], ld[2]);
        // A world direction of +Z gives yaw 0 and +X gives yaw -90. Pitch is negated so that
        // looking up is negative, matching the player's pitch sign.
        double yaw = Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
        double pitch = -Math.toDegrees(Math.asin(class_3532.method_15350(
                d.field_1351 / Math.max(1e-9, d.method_1033()), -1, 1)));
        return new double[]{at.field_1352, at.field_1351, at.field_1350, yaw, pitch};
    }

    /**
     * Назначает ближайшей к камере прицела мортире цель — блок под прицелом.
     */
    public static void tryMortar(class_310 client) {
        if (!aim || client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(aimShip);
        // Reuses the aim camera position and its yaw/pitch, so the mortar target is whatever block
        // sits at the centre of the aim view.
        double[] cam = aimCamera(1.0f);
        if (ship == null || cam == null || ship.siegeWeapons == null) {
            return;
        }
        ShipRockingPose.Pose pose = ShipRockingPose.renderPose(ship, 1.0f);
        class_243 from = new class_243(cam[0], cam[1], cam[2]);

        // best indexes ship.siegeWeapons as a whole, not the list of mortars only, and is sent as
        // such. Distances are squared, which is enough for picking the nearest.
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < ship.siegeWeapons.size(); i++) {
            SiegeWeaponClient w = ship.siegeWeapons.get(i);
            if (!"WOWSArtilleryMortar".equals(w.mythicType)) {
                continue;
            }
            // Weapon offsets are shifted by controlOffset before going through the pose, so they
            // land in the same frame the pose expects.
            class_243 at = pose.toWorld(w.offsetX - ship.controlOffset.field_1352,
                    w.offsetY - ship.controlOffset.field_1351,
                    w.offsetZ - ship.controlOffset.field_1350);
            double d = at.method_1025(from);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        if (best < 0) {
            client.field_1724.method_7353(
                    class_2561.method_43470("§7На корабле нет мортир"), true);
            return;
        }

        double yaw = Math.toRadians(cam[3]);
        double pitch = Math.toRadians(cam[4]);
        // Rebuilds the view direction from the yaw and pitch returned by aimCamera, inverting the
        // formulas there, so the ray follows the camera's line of sight.
        class_243 dir = new class_243(
                -Math.sin(yaw) * Math.cos(pitch),
                -Math.sin(pitch),
                Math.cos(yaw) * Math.cos(pitch));
        // The ray reaches at most 512 blocks; anything other than a block hit is reported to the
        // player and nothing is sent.
        class_3965 hit = client.field_1687.method_17742(new class_3959(
                from, from.method_1019(dir.method_1021(512.0)),
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1347, client.field_1724));
        if (hit == null || hit.method_17783() != class_239.class_240.field_1332) {
            client.field_1724.method_7353(
                    class_2561.method_43470("§7Под прицелом нет цели для мортиры"), true);
            return;
        }
        // Центр блока по горизонтали, низ блока по высоте.
        class_243 p = hit.method_17784();
        double tx = Math.floor(p.field_1352) + 0.5;
        // The small 0.001 lift keeps a hit exactly on a block top from flooring into the block
        // below.
        double ty = Math.floor(p.field_1351 + 0.001);
        double tz = Math.floor(p.field_1350) + 0.5;

        class_2540 buf = new class_2540(Unpooled.buffer());
        // The three leading bytes are written as they stand, followed by the ship id as a
        // length-prefixed UTF-8 string, the weapon index and the three target doubles.
        buf.method_52997(10);
        buf.method_52997(0);
        buf.method_52997(1);
        byte[] id = aimShip.getBytes(StandardCharsets.UTF_8);
        buf.method_53002(id.length);
        buf.method_52983(id);
        buf.method_53002(best);
        buf.method_52940(tx);
        buf.method_52940(ty);
        buf.method_52940(tz);
        ShipPayloads.sendSiege(buf);
        client.field_1724.method_7353(class_2561.method_43470(
                "§7Мортира: цель §f" + (int) Math.floor(tx) + " " + (int) ty + " " + (int) Math.floor(tz)), true);
    }

    // ── Прицел и выстрел ───────────────────────────────────────────────────

    /** Корабль под нашим управлением или корабль предпросмотра. */
    private static String captainShip() {
        // The controlled ship wins; the preview property only applies when nothing is controlled.
        String id = ShipPacketHandler.getControlledShipId();
        return id != null ? id : PREVIEW_SHIP;
    }

    /**
     * Борт, в сторону которого смотрит игрок: 0 — Z+, 1 — X+, 2 — Z-, 3 — X-.
     */
    private static int sideOfLook(class_310 client, ShipRockingPose.Pose pose) {
        // The look vector is taken into ship space so sides follow the ship's heading. The larger
        // horizontal component picks the axis, with ties going to X; for example, local (0.6,
        // -0.3, -0.7) gives side 2.
        class_243 look = client.field_1724.method_5828(1.0f);
        class_243 l = pose.dirToLocal(look.field_1352, look.field_1351, look.field_1350);
        if (Math.abs(l.field_1352) >= Math.abs(l.field_1350)) {
            return l.field_1352 > 0 ? 1 : 3;
        }
        return l.field_1350 > 0 ? 0 : 2;
    }

    private static double elevation(class_310 client, Guns g) {
        // Player pitch is negative when looking up, so it is negated. For example, pitch -20
        // becomes elevation 20 before clamping to the gun limits.
        return class_3532.method_15363(-client.field_1724.method_36455(), g.minElev, g.maxElev);
    }

    /**
     * Пошаговый полёт снаряда с сопротивлением и гравитацией до попадания в
     * блок или {@link #MAX_STEPS} шагов; точки дуги — через шаг.
     */
    private static Arc simulate(class_638 world, ShipRockingPose.Pose pose, Guns g, float[] p,
                                double elevDeg, double azDeg) {
        // The first step moves speed blocks along the unit launch direction. After each move the
        // horizontal velocity is scaled by drag, and the vertical velocity is scaled then reduced
        // by gravity.
        int side = (int) p[3];
        double sx = side == 1 ? 1 : side == 3 ? -1 : 0;
        double sz = side == 0 ? 1 : side == 2 ? -1 : 0;
        class_243 start = pose.toWorld(p[0], p[1], p[2]);
        double[] ld = aimDir(sx, sz, elevDeg, azDeg);
        // The direction is renormalised after the ship transform so speed alone sets the launch
        // velocity.
        class_243 d = pose.dirToWorld(ld[0], ld[1], ld[2]).method_1029();

        boolean hit = false;
        double x = start.field_1352;
        double y = start.field_1351;
        double z = start.field_1350;
        double vx = d.field_1352 * g.speed;
        double vy = d.field_1351 * g.speed;
        double vz = d.field_1350 * g.speed;

        List<class_243> pts = new ArrayList<>();
        pts.add(start);
        class_2338.class_2339 bp = new class_2338.class_2339();
        for (int i = 0; i < MAX_STEPS; i++) {
            x += vx;
            y += vy;
            z += vz;
            vx *= g.drag;
            vy = vy * g.drag - g.gravity;
            vz *= g.drag;
            // Ниже мира блоков нет.
            if (y < world.method_31607()) {
                break;
            }
            bp.method_10102(x, y, z);
            class_2680 st = world.method_8320(bp);
            // The flight stops at the first position where either the block state or its fluid
            // check reports something present. That point is kept as the arc's end and the arc is
            // flagged as a hit.
            if (!st.method_26215() || !st.method_26227().method_15769()) {
                pts.add(new class_243(x, y, z));
                hit = true;
                break;
            }
            // Every position in the first four steps is kept, then only odd steps. This thins the
            // points without losing the start of the arc, which bends quickly on screen.
            if ((i & 1) == 1 || i < 4) {
                pts.add(new class_243(x, y, z));
            }
        }
        // The gun's ship-space position goes with the arc so render can shift it with the ship
        // between ticks.
        return new Arc(pts.toArray(new class_243[0]), p[0], p[1], p[2], hit);
    }

    // ── Дуга ───────────────────────────────────────────────────────────────

    public static void render(WorldRenderContext context) {
        // Draws the arcs built in the last tick; nothing is drawn if tick bailed out.
        if (arcs.isEmpty() || arcShip == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(arcShip);
        if (client.field_1687 == null || ship == null || ship.controlPoint == null) {
            return;
        }
        float td = context.tickCounter().method_60637(false);
        // The arcs were simulated with the end-of-tick pose. The difference between the current
        // and end poses at each gun is added to the whole arc, so it moves with the rocking ship
        // during the frame.
        ShipRockingPose.Pose now = ShipRockingPose.renderPose(ship, td);
        ShipRockingPose.Pose end = ShipRockingPose.renderPose(ship, 1.0f);
        // Dimming uses activeSide, which tick set to the side the arcs belong to.
        boolean dim = reloading(arcShip, activeSide);

        class_4587 ms = context.matrixStack();
        class_4597 buffers = client.method_22940().method_23000();
        class_4588 vc = buffers.getBuffer(class_1921.method_23580(ARC_TEX));
        class_243 cam = context.camera().method_19326();

        for (Arc a : arcs) {
            class_243 shift = now.toWorld(a.lx, a.ly, a.lz).method_1020(end.toWorld(a.lx, a.ly, a.lz));
            ribbon(ms, vc, cam, a.pts, shift, dim);
        }
    }

    /**
     * Лента дуги, развёрнутая к камере.
     */
    private static void ribbon(class_4587 ms, class_4588 vc, class_243 cam,
                               class_243[] pts, class_243 shift, boolean dim) {
        class_4587.class_4665 entry = ms.method_23760();
        Matrix4f m = entry.method_23761();
        int n = pts.length;

        for (int i = 0; i + 1 < n; i++) {
            class_243 p0 = pts[i].method_1019(shift);
            class_243 p1 = pts[i + 1].method_1019(shift);
            class_243 seg = p1.method_1020(p0);
            // Поперёк сегмента и поперёк взгляда.
            class_243 side = seg.method_1036(cam.method_1020(p0.method_1019(seg.method_1021(0.5))));
            double len = side.method_1033();
            if (len < 1.0E-6) {
                continue;
            }
            // Шире вдали: иначе на горизонте дуга — одна линия в пиксель.
            double half = 0.035 + 0.0012 * p0.method_1022(cam);
            side = side.method_1021(half / len);

            // К концу дуги прозрачнее.
            float f0 = 1 - (float) i / n;
            float f1 = 1 - (float) (i + 1) / n;
            // При перезарядке — тусклее и серее.
            int a0 = (int) ((dim ? 50 : 170) * (0.35f + 0.65f * f0));
            int a1 = (int) ((dim ? 50 : 170) * (0.35f + 0.65f * f1));

            // Quad corners run left and right of p0, then right and left of p1; u spans the width
            // and v spans one segment.
            vertex(vc, entry, m, p0.method_1020(side), cam, 0, 0, a0, dim);
            vertex(vc, entry, m, p0.method_1019(side), cam, 1, 0, a0, dim);
            vertex(vc, entry, m, p1.method_1019(side), cam, 1, 1, a1, dim);
            vertex(vc, entry, m, p1.method_1020(side), cam, 0, 1, a1, dim);
        }
    }

    private static void vertex(class_4588 vc, class_4587.class_4665 entry, Matrix4f m,
                               class_243 p, class_243 cam, float u, float v, int alpha, boolean dim) {
        // Positions are made camera-relative, since the matrix stack in this pass is centred on
        // the camera. Colour is warm yellow, or flat grey while reloading, with fixed light and an
        // upward normal.
        vc.method_22918(m, (float) (p.field_1352 - cam.field_1352),
                        (float) (p.field_1351 - cam.field_1351),
                        (float) (p.field_1350 - cam.field_1350))
                .method_1336(dim ? 200 : 255, dim ? 200 : 214, dim ? 200 : 130, alpha)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(0xF000F0)
                .method_60831(entry, 0, 1, 0);
    }

    // ── Выстрел ────────────────────────────────────────────────────────────

    /**
     * Залп борта; {@code true} — клик поглощён, {@code false} — клик не наш.
     */
    public static boolean tryFire(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        // The aim path sends the aim-mode side and angles and skips the look, control-point and
        // side checks below.
        if (aim) {
            Guns ag = byShip.get(aimShip);
            if (ag == null || !hasGuns(ag, aimSide) || reloading(aimShip, aimSide)) {
                // Стрелять нечем или идёт перезарядка: клик всё равно поглощён.
                return true;
            }
            class_2540 ab = new class_2540(Unpooled.buffer());
            ab.method_52997(ACT_BROADSIDE);
            ab.method_52997(aimSide);
            // Знак угла места — как у тангажа игрока.
            ab.method_52941(-aimElev);
            ab.method_52941(aimAz);
            ShipPayloads.sendSiege(ab);
            client.field_1724.method_6104(class_1268.field_5808);
            return true;
        }

        // Outside aim mode only the ship actually controlled can fire, never the preview ship.
        String shipId = ShipPacketHandler.getControlledShipId();
        if (shipId == null) {
            return false;
        }
        Guns g = byShip.get(shipId);
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
        if (g == null || ship == null || ship.controlPoint == null) {
            return false;
        }

        ShipRockingPose.Pose pose = ShipRockingPose.renderPose(ship, 1.0f);
        int side = sideOfLook(client, pose);
        boolean any = false;
        for (float[] p : g.points) {
            if ((int) p[3] == side) {
                any = true;
                break;
            }
        }
        // Returning false when the looked-at side has no guns lets the click fall through to
        // normal handling.
        if (!any) {
            return false;
        }

        // Клик по блоку управления не стреляет.
        ShipBlockRaycast.Result r = ShipBlockRaycast.raycastFresh(client, client.method_60646().method_60637(false));
        // A fresh raycast at the current partial tick keeps clicks on the control block working as
        // interaction rather than firing.
        if (r != null && r.isControlPoint) {
            return false;
        }

        // Идёт перезарядка: клик поглощён.
        if (reloading(shipId, side)) {
            return true;
        }

        // Угол места — тангаж игрока.
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_52997(ACT_BROADSIDE);
        buf.method_52997(side);
        // Unlike aim mode, the raw player pitch is sent without clamping to the gun limits.
        buf.method_52941(client.field_1724.method_36455());
        ShipPayloads.sendSiege(buf);
        client.field_1724.method_6104(class_1268.field_5808);
        return true;
    }

    // ── Выстрел и кадр ─────────────────────────────────────────────────────

    /**
     * Частицы выстрела у дула: щепки и дым позади по направлению полёта.
     */
    static void muzzle(class_638 world, double x, double y, double z, double vx, double vy, double vz) {
        // Only the horizontal direction is used to offset the particles behind the muzzle, but the
        // length includes vy. A zero velocity skips the effect entirely.
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (len < 1.0E-6) {
            return;
        }
        double dx = vx / len;
        double dz = vz / len;
        class_5819 r = world.field_9229;

        class_2388 wood = new class_2388(class_2398.field_11217, class_2246.field_10161.method_9564());
        // Eight block-texture particles start 0.4 back and 0.2 down, with small random sideways
        // and upward speeds.
        for (int i = 0; i < 8; i++) {
            world.method_8406(wood,
                    x - dx * 0.4, y - 0.2, z - dz * 0.4,
                    (r.method_43058() - 0.5) * 0.25, r.method_43058() * 0.2,
                    (r.method_43058() - 0.5) * 0.25);
        }
        // Three slow particles start 0.3 back and 0.3 down, drifting upward at 0.01.
        for (int i = 0; i < 3; i++) {
            world.method_8406(class_2398.field_11203,
                    x - dx * 0.3, y - 0.3, z - dz * 0.3,
                    (r.method_43058() - 0.5) * 0.04, 0.01, (r.method_43058() - 0.5) * 0.04);
        }
    }

    /**
     * Strings arrive as an int byte length followed by that many UTF-8 bytes.
     */
    private static String readString(class_2540 buf) {
        int len = buf.readInt();
        byte[] b = new byte[len];
        buf.method_52979(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}

package com.daldelin.airships.client.ships.siege;

import com.daldelin.airships.client.network.ShipPayloads;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.client.ships.ShipRockingPose;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

/**
 * Client side of the harpoon tether: live ropes from their add / state / remove packets, the gun and
 * tip positions that drive them, the return reel of a released hook, scroll reeling and the axe cut.
 * Rope geometry is rebuilt every frame from the current render state.
 */
public final class TetherClient {

    private TetherClient() {}

    static final double HARPOON_LEN = 2.68;          // harpoon base to tip; the ribbon ends at the base

    private static final class_2960 ROPE_TEX = class_2960.method_60655("votiveairships", "textures/entity/siege/harpoon_ballista.png");
    private static final float U0 = 194f / 256, U1 = 206f / 256;       // rope texel square on the ballista texture
    private static final float V0 = 194f / 256, V1 = 206f / 256;

    private static final byte ACT_REEL = 5, ACT_CUT = 6;               // siege action ids sent to the server

    static final class Rope {
        int id, weaponIndex, sourceEntityId, anchorKind, anchorEntityId, age;
        String sourceShip, anchorShip;
        UUID operator;
        double ax, ay, az, adx, ady, adz;
        float length, maxLength, tension;
    }

    /** A released hook reeling in to its gun. */
    static final class Return {
        String sourceShip;
        int weaponIndex, sourceEntityId, age;
        double sx, sy, sz, dx, dy, dz;     // last tip + last direction
        static final int TICKS = 14;
    }

    private static final Map<Integer, Rope> ropes = new HashMap<>();
    private static final List<Return> returns = new ArrayList<>();

    /**
     * Decodes in wire order on the calling thread; the ropes map is only changed inside
     * client.execute, so every map change is queued to the client thread.
     */
    public static void onAdd(class_2540 buf, class_310 client) {
        Rope r = new Rope();
        r.id = buf.readInt();
        r.sourceShip = emptyToNull(readString(buf));
        r.weaponIndex = buf.readInt();
        r.sourceEntityId = buf.readInt();
        r.operator = new UUID(buf.readLong(), buf.readLong());
        r.anchorKind = buf.readByte();
        r.anchorShip = emptyToNull(readString(buf));
        r.ax = buf.readDouble(); r.ay = buf.readDouble(); r.az = buf.readDouble();
        r.adx = buf.readFloat(); r.ady = buf.readFloat(); r.adz = buf.readFloat();
        r.anchorEntityId = buf.readInt();
        r.length = buf.readFloat();
        r.maxLength = buf.readFloat();
        // A repeated id replaces the earlier rope, which also resets its age and tension to zero.
        client.execute(() -> ropes.put(r.id, r));
    }

    /**
     * State for an unknown id, such as one arriving before its add or after its remove, is
     * dropped.
     */
    public static void onState(class_2540 buf, class_310 client) {
        int id = buf.readInt();
        float length = buf.readFloat();
        float tension = buf.readFloat();
        client.execute(() -> {
            Rope r = ropes.get(id);
            if (r != null) { r.length = length; r.tension = tension; }
        });
    }

    /**
     * The rope goes away for every reason. The return reel also needs its anchor to be resolvable
     * at this moment; otherwise the hook just vanishes.
     */
    public static void onRemove(class_2540 buf, class_310 client) {
        int id = buf.readInt();
        int reason = buf.readByte();
        client.execute(() -> {
            Rope r = ropes.remove(id);
            if (r == null || reason != 0) return;   // only reason 0 reels the hook home
            // Full-tick positions (td 1.0), since no frame is in progress here.
            class_243 tip = anchorPoint(r, 1.0f), dir = anchorDir(r, 1.0f);
            if (tip != null && dir != null) startReturn(r.sourceShip, r.weaponIndex, r.sourceEntityId, tip, dir);
        });
    }

    static void startReturn(String sourceShip, int wi, int sourceEntityId, class_243 tip, class_243 dir) {
        Return ret = new Return();
        ret.sourceShip = sourceShip; ret.weaponIndex = wi; ret.sourceEntityId = sourceEntityId;
        ret.sx = tip.field_1352; ret.sy = tip.field_1351; ret.sz = tip.field_1350;
        ret.dx = dir.field_1352; ret.dy = dir.field_1351; ret.dz = dir.field_1350;
        returns.add(ret);
    }

    /** Drops all ropes and return reels. */
    public static void clear() {
        ropes.clear();
        returns.clear();
    }

    public static void tick(class_310 client) {
        // Without a world all state is dropped, so nothing survives leaving it.
        if (client.field_1687 == null) { clear(); return; }
        for (Rope r : ropes.values()) r.age++;
        // Ages 0 to 14 are rendered, and the tick that raises age to 15 removes the return. Render
        // clamps progress at 1, so the hook rests on the gun for its last tick.
        Iterator<Return> it = returns.iterator();
        while (it.hasNext()) if (++it.next().age > Return.TICKS) it.remove();
    }

    // =================================================================
    //  input — scroll reeling + axe cut
    // =================================================================

    private static Rope localRope() {
        class_310 c = class_310.method_1551();
        if (c.field_1724 == null) return null;
        UUID me = c.field_1724.method_5667();
        // If the player operates several ropes, the first match in HashMap order wins.
        for (Rope r : ropes.values()) if (me.equals(r.operator)) return r;
        return null;
    }

    /** Scrolling while operating a rope reels it; only the scroll direction is sent. */
    public static boolean onScroll(double vertical) {
        // Returns false so a zero scroll is not reported as handled.
        if (vertical == 0) return false;
        Rope r = localRope();
        if (r == null) return false;
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_52997(ACT_REEL);
        buf.method_53002(r.id);
        buf.method_53002(vertical > 0 ? 1 : -1);
        ShipPayloads.sendSiege(buf);
        return true;
    }

    /** Swinging an axe at a live rope asks the server to cut it. */
    public static boolean tryCutWithAxe(class_310 client) {
        if (client.field_1724 == null || ropes.isEmpty()) return false;
        if (!client.field_1724.method_6047().method_31573(class_3489.field_42612)) return false;  // axes only
        class_243 eye = client.field_1724.method_33571();
        class_243 look = client.field_1724.method_5828(1.0f);
        Rope best = null;
        // Only hits nearer than this ray parameter count. The nearest hit over all segments of all
        // ropes wins.
        double bestT = 5.0;                                // max reach along the look ray
        for (Rope r : ropes.values()) {
            class_243[] pts = ropePoints(r, 1.0f);
            if (pts == null) continue;
            for (int i = 0; i + 1 < pts.length; i++) {
                // 0.4 is how far from the rope's centreline the look ray may pass and still hit.
                double t = rayHitsSegment(eye, look, pts[i], pts[i + 1], 0.4);
                if (t >= 0 && t < bestT) { bestT = t; best = r; }
            }
        }
        if (best == null) return false;
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_52997(ACT_CUT);
        buf.method_53002(best.id);
        ShipPayloads.sendSiege(buf);
        // Plays the local main-hand swing; the client only sends the cut request.
        client.field_1724.method_6104(class_1268.field_5808);
        return true;
    }

    /** Closest approach of a ray and a segment; returns the ray parameter if within radius, else -1. */
    private static double rayHitsSegment(class_243 o, class_243 d, class_243 a, class_243 b, double radius) {
        // Closest points of the line o + s·d and the segment a + t·u, with u = b − a and w0 = o −
        // a.
        class_243 u = b.method_1020(a);
        class_243 w0 = o.method_1020(a);
        double aa = d.method_1026(d), bb = d.method_1026(u), ccu = u.method_1026(u);
        double dd = d.method_1026(w0), ee = u.method_1026(w0);
        double den = aa * ccu - bb * bb;
        double s, t;
        // A near-zero denominator means the ray and segment are parallel, or the segment has no
        // length. In that case take s = 0 and project the origin onto the segment.
        if (den < 1.0e-9) { s = 0; t = ccu > 1.0e-9 ? ee / ccu : 0; }
        else { s = (bb * ee - ccu * dd) / den; t = (aa * ee - bb * dd) / den; }
        // Clamping t keeps the point on the segment. s is then recomputed for that point and held
        // at 0, so a hit behind the eye counts from the eye itself.
        t = class_3532.method_15350(t, 0, 1);
        s = Math.max(0, u.method_1021(t).method_1020(w0).method_1026(d) / aa);
        class_243 p1 = o.method_1019(d.method_1021(s));
        class_243 p2 = a.method_1019(u.method_1021(t));
        // Compares squared distances to avoid a square root.
        return p1.method_1025(p2) <= radius * radius ? s : -1;
    }

    // =================================================================
    //  geometry — every frame from render state
    // =================================================================

    /** The rope drum of the firing weapon in world space, on a ship or on a standalone entity. */
    static class_243 gunPoint(String shipId, int weaponIndex, int entityId, float td) {
        class_310 c = class_310.method_1551();
        // A ship id takes priority. A null id, sent empty on the wire, falls back to the
        // standalone entity.
        if (shipId != null) {
            // weapon on a ship: its offset through the ship's render pose
            ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
            // A missing ship or control point, or an out-of-range index, yields null, and callers
            // skip the rope for that frame.
            if (ship == null || ship.controlPoint == null
                    || ship.siegeWeapons == null || weaponIndex < 0 || weaponIndex >= ship.siegeWeapons.size()) return null;
            SiegeWeaponClient w = ship.siegeWeapons.get(weaponIndex);
            // NaN marks no displayed offset yet, so the synced offset is used.
            double ox = Double.isNaN(w.displayedOffsetX) ? w.offsetX : w.displayedOffsetX;
            double oy = Double.isNaN(w.displayedOffsetY) ? w.offsetY : w.displayedOffsetY;
            double oz = Double.isNaN(w.displayedOffsetZ) ? w.offsetZ : w.displayedOffsetZ;
            ShipRockingPose.Pose pose = ShipRockingPose.renderPose(ship, td);
            // Weapon offsets are taken relative to the ship's control offset before the pose turns
            // them into world space.
            class_243 base = pose.toWorld(ox - ship.controlOffset.field_1352, oy - ship.controlOffset.field_1351, oz - ship.controlOffset.field_1350);
            float yaw = Float.isNaN(w.displayedYaw) ? w.aimYaw : w.displayedYaw;
            return drum(base, yaw);
        }
        // A negative entity id means there is no source entity.
        if (entityId < 0 || c.field_1687 == null) return null;
        class_1297 e = c.field_1687.method_8469(entityId);
        if (e == null) return null;
        float yaw = e.method_5705(td);
        return drum(e.method_30950(td), yaw);
    }

    /** The drum on top of the weapon: local offset [+0.45 right, -0.55 forward], 1.55 up, turned by yaw. */
    private static class_243 drum(class_243 base, float yawDeg) {
        // Worked example, yaw 0: forward is (0,0,1) and right is (−1,0,0), so the drum sits at
        // base + (−0.45, 1.55, −0.55).
        double a = Math.toRadians(yawDeg);
        double fx = -Math.sin(a), fz = Math.cos(a);           // forward (yaw 0 = +Z)
        double rx = -Math.cos(a), rz = -Math.sin(a);          // right = forward × up
        return new class_243(base.field_1352 + rx * 0.45 - fx * 0.55, base.field_1351 + 1.55,
                base.field_1350 + rz * 0.45 - fz * 0.55);
    }

    /** Where the tip sits this frame, per anchor kind: 0 block, 1 ship, otherwise entity. */
    static class_243 anchorPoint(Rope r, float td) {
        class_310 c = class_310.method_1551();
        switch (r.anchorKind) {
            case 0:
                // Block anchors are fixed world coordinates.
                return new class_243(r.ax, r.ay, r.az);
            case 1: {
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(r.anchorShip);
                if (ship == null || ship.controlPoint == null) return null;
                // The ship-local tip goes through the ship's render pose, so it follows rocking
                // and turning. Returns null while the ship is not known.
                return ShipRockingPose.renderPose(ship, td).toWorld(r.ax, r.ay, r.az);
            }
            default: {
                class_1297 e = c.field_1687 != null ? c.field_1687.method_8469(r.anchorEntityId) : null;
                if (e == null) return null;
                // offset from the entity's interpolated position, without its rotation
                return e.method_30950(td).method_1031(r.ax, r.ay, r.az);
            }
        }
    }

    /** The direction the hook points this frame; ship anchors turn with the ship. */
    static class_243 anchorDir(Rope r, float td) {
        if (r.anchorKind == 1) {
            ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(r.anchorShip);
            if (ship == null || ship.controlPoint == null) return null;
            return ShipRockingPose.renderPose(ship, td).dirToWorld(r.adx, r.ady, r.adz).method_1029();
        }
        // Block and entity anchors keep the direction that was sent.
        return new class_243(r.adx, r.ady, r.adz).method_1029();
    }

    /** The rope polyline this frame: from the gun to the harpoon's base, sagging by the slack,
     *  with a shake at high tension. */
    private static class_243[] ropePoints(Rope r, float td) {
        class_243 a = gunPoint(r.sourceShip, r.weaponIndex, r.sourceEntityId, td);
        class_243 tip = anchorPoint(r, td);
        class_243 dir = anchorDir(r, td);
        if (a == null || tip == null || dir == null) return null;
        class_243 b = tip.method_1020(dir.method_1021(HARPOON_LEN));   // ribbon ends at the harpoon's base
        // The length is reduced by HARPOON_LEN to match the chord, which ends at the base rather
        // than the tip.
        return curve(a, b, r.length - HARPOON_LEN, r.tension, r.age, td);
    }

    /** Parabolic sag from the slack (length beyond the chord), plus a shake above 0.6 tension. */
    private static class_243[] curve(class_243 a, class_243 b, double length, double tension, int age, float td) {
        double d = a.method_1022(b);
        double slack = Math.max(0, length - d);
        // For a shallow parabola, arc ≈ d + 8h²/(3d); solving for h gives this. Example: d 10 and
        // slack 1 give h ≈ 1.94. The sag never exceeds 45% of the span.
        double sag = Math.min(d * 0.45, Math.sqrt(3 * d * slack / 8));   // parabola arc-length approximation
        // About 1.2 segments per block, held to 6..32: d 2 gives 6, d 10 gives 12, d 40 gives 32.
        // pts holds n + 1 points.
        int n = class_3532.method_15340((int) (d * 1.2), 6, 32);
        class_243[] pts = new class_243[n + 1];
        // Amplitude rises linearly from 0 at tension 0.6 to 0.03 at tension 1.0.
        double shake = tension > 0.6 ? 0.03 * (tension - 0.6) / 0.4 : 0;   // high tension only
        for (int i = 0; i <= n; i++) {
            double s = i / (double) n;
            double y = -4 * sag * s * (1 - s);       // 0 at the ends, maximal mid-span
            // Using age + td keeps the wave moving smoothly between ticks.
            double j = shake * Math.sin((age + td) * 1.9 + s * 21) * Math.sin(Math.PI * s);  // vibration, zero at the ends
            pts[i] = new class_243(a.field_1352 + (b.field_1352 - a.field_1352) * s,
                    a.field_1351 + (b.field_1351 - a.field_1351) * s + y + j,
                    a.field_1350 + (b.field_1350 - a.field_1350) * s);
        }
        return pts;
    }

    // =================================================================
    //  render — ribbon + hook + return reel
    // =================================================================

    public static void render(WorldRenderContext context) {
        // With nothing to draw, buffer setup is skipped entirely.
        if (ropes.isEmpty() && returns.isEmpty()) return;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        class_4587 ms = context.matrixStack();
        class_4597 buffers = client.method_22940().method_23000();
        class_243 cam = context.camera().method_19326();
        float td = context.tickCounter().method_60637(false);
        for (Rope r : ropes.values()) {
            class_243 tip = anchorPoint(r, td), dir = anchorDir(r, td);
            if (tip == null || dir == null) continue;
            // The hook is drawn even when the gun cannot be placed; only the ribbon needs both
            // ends.
            harpoon(client, ms, buffers, cam, tip, dir, td);
            class_243[] pts = ropePoints(r, td);
            if (pts != null) ribbon(client, ms, buffers, cam, pts);
        }
        for (Return ret : returns) {
            class_243 gun = gunPoint(ret.sourceShip, ret.weaponIndex, ret.sourceEntityId, td);
            if (gun == null) continue;
            // the hook travels from its last tip position back to the gun
            double k = Math.min(1.0, (ret.age + td) / (float) Return.TICKS);
            double e = k * k * (3 - 2 * k);              // smoothstep ease
            class_243 from = new class_243(ret.sx, ret.sy, ret.sz);
            class_243 pos = from.method_1019(gun.method_1020(from).method_1021(e));
            // The hook keeps its release direction while travelling.
            class_243 dir = new class_243(ret.dx, ret.dy, ret.dz);
            harpoon(client, ms, buffers, cam, pos, dir, td);
            ribbon(client, ms, buffers, cam, curve(gun, pos.method_1020(dir.method_1021(HARPOON_LEN)),
                    gun.method_1022(pos) + 1.0, 0, 0, td));   // a little slack over the current distance
        }
    }

    /** Rope of a harpoon in flight, from the live gun point to the projectile's base. */
    static void flightRope(class_4587 ms, class_4597 buffers, class_243 cam, String sourceShip, int weaponIndex,
                           int sourceEntityId, class_243 tip, class_243 dir, float td) {
        class_243 gun = gunPoint(sourceShip, weaponIndex, sourceEntityId, td);
        if (gun == null) return;
        class_243 tail = tip.method_1020(dir.method_1029().method_1021(HARPOON_LEN));   // dir need not be unit
        // Adds 8% plus half a block of slack over the gun-to-base distance, so the flying rope
        // always hangs a little.
        ribbon(class_310.method_1551(), ms, buffers, cam, curve(gun, tail, gun.method_1022(tail) * 1.08 + 0.5, 0, 0, td));
    }

    /** The harpoon model at the tip, turned along its direction. */
    private static void harpoon(class_310 client, class_4587 ms, class_4597 buffers, class_243 cam,
                                class_243 tip, class_243 dir, float td) {
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, -dir.field_1350));
        // Clamped so that rounding just past ±1 cannot make asin return NaN.
        float pitch = (float) Math.toDegrees(Math.asin(class_3532.method_15350(dir.field_1351, -1, 1)));
        // Light is sampled one block back along the shaft rather than at the tip, which can sit
        // inside the block it hit.
        int light = class_761.method_23794(client.field_1687,
                class_2338.method_49638(tip.method_1020(dir.method_1021(1.0))));
        ms.method_22903();
        ms.method_22904(tip.field_1352 - cam.field_1352, tip.field_1351 - cam.field_1351, tip.field_1350 - cam.field_1350);
        ms.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        ms.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        // Push and pop stay paired because any failure of the draw is caught in between.
        try {
            SiegeProjectileRenderer.draw(ms, buffers, SiegeProjectilesClient.KIND_HARPOON, light, td);
        } catch (Throwable ignored) {
            // a failed model draw only hides the hook; the rope still renders
        }
        ms.method_22909();
    }

    /** A camera-facing strip: one quad per segment, textured from the rope texel square,
     *  with +Y as the normal. */
    private static void ribbon(class_310 client, class_4587 ms, class_4597 buffers, class_243 cam, class_243[] pts) {
        class_4588 vc = buffers.getBuffer(class_1921.method_23578(ROPE_TEX));
        class_4587.class_4665 entry = ms.method_23760();
        Matrix4f m = entry.method_23761();
        double half = 0.045;                             // half the ribbon width
        for (int i = 0; i + 1 < pts.length; i++) {
            class_243 p0 = pts[i], p1 = pts[i + 1];
            class_243 seg = p1.method_1020(p0);
            class_243 mid = p0.method_1019(seg.method_1021(0.5));
            // Segment × (camera − mid) is perpendicular to both, so the strip's width faces the
            // viewer.
            class_243 side = seg.method_1036(cam.method_1020(mid));   // segment × view = camera-facing width
            double len = side.method_1033();
            if (len < 1.0e-6) continue;                  // segment points at the camera
            side = side.method_1021(half / len);
            // Light is sampled at each segment's midpoint.
            int light = class_761.method_23794(client.field_1687, class_2338.method_49638(mid));
            // Vertex order is p0−side, p0+side, p1+side, p1−side, giving one quad per segment.
            vertex(vc, entry, m, p0.method_1020(side), cam, U0, V0, light);
            vertex(vc, entry, m, p0.method_1019(side), cam, U1, V0, light);
            vertex(vc, entry, m, p1.method_1019(side), cam, U1, V1, light);
            vertex(vc, entry, m, p1.method_1020(side), cam, U0, V1, light);
        }
    }

    private static void vertex(class_4588 vc, class_4587.class_4665 entry, Matrix4f m,
                               class_243 p, class_243 cam, float u, float v, int light) {
        // Positions are made camera-relative before the float cast, which keeps precision far from
        // the origin.
        vc.method_22918(m, (float) (p.field_1352 - cam.field_1352), (float) (p.field_1351 - cam.field_1351),
                        (float) (p.field_1350 - cam.field_1350))
                .method_1336(255, 255, 255, 255).method_22913(u, v)
                .method_22922(class_4608.field_21444).method_60803(light)
                .method_60831(entry, 0.0f, 1.0f, 0.0f);
    }

    private static String readString(class_2540 buf) {
        // An int length prefix followed by raw UTF-8 bytes; the sender must use the same layout. A
        // negative length throws.
        int len = buf.readInt();
        byte[] b = new byte[len];
        buf.method_52979(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String emptyToNull(String s) {
        // An empty id means no ship, and null sends gunPoint down the entity path.
        return s == null || s.isEmpty() ? null : s;
    }
}

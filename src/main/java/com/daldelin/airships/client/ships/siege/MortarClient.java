package com.daldelin.airships.client.ships.siege;

import com.daldelin.airships.client.network.ShipPayloads;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.client.ships.ShipRockingPose;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

/**
 * Client half of the mortar.
 *
 * Holds the aim panel and crosshair aiming, sends fire requests, follows shells in flight with
 * trail particles and a whistle before landing, plays muzzle and impact effects, and draws the
 * shells and the aim preview.
 */
public final class MortarClient {
    private MortarClient() {}

    private static final byte ACT_MORTAR = 10;

    private static final class_2960 TRACER_TEX =
            class_2960.method_60655("votiveairships", "textures/entity/siege/cannon_arc.png");

    /// Shells farther than this from the camera are neither drawn nor trailed.
    private static final double DRAW_DISTANCE = 256.0;
    private static final double FX_DISTANCE = 320.0;
    private static final int ARC_SEGMENTS = 64;
    private static final int RING_SEGMENTS = 48;
    /// Ceiling for the aim ray; also its length when the piece reports no range.
    private static final double AIM_MAX_DISTANCE = 1024.0;
    /// How far the gunner may walk from the piece before aiming is dropped.
    private static final double AIM_LEAVE_DISTANCE = 14.0;

    /// The open aim view's weapon; null when closed.
    static Panel panel;
    /// The aim view's target, seeded from the remembered one.
    static double[] preview;
    /// True while aiming with the crosshair instead of the panel.
    private static boolean aiming;
    private static long aimStarted;
    private static boolean aimSneak;
    /// Where the crosshair's ray hit; null on a miss.
    private static class_243 aimHit;

    private static final Map<Integer, Shell> shells = new HashMap<>();
    /// Last target per piece, keyed by the panel key, so the panel reopens on it.
    /// Client memory only.
    private static final Map<String, double[]> remembered = new HashMap<>();

    static final class Panel {
        boolean aboard;
        String shipId;
        int index;
        int entityId;
        String key;
        /// Fallback base position when the piece itself cannot be found.
        double bx, by, bz;
        float muzzleUp;
        float base, spread, flight, arc, range, blast;
        int shells;
        long settleUntil, cooldownUntil;
        boolean canFire;
        double[] last;
    }

    private static final class Shell {
        int id;
        int ticks;
        int age;
        double ax, ay, az;
        double bx, by, bz;
        /// Arc height above the straight-line midpoint.
        double apex;
        boolean whistled;
    }

    public static void onPanel(class_2540 buf, class_310 client) {
        Panel p = new Panel();
        p.aboard = buf.readByte() == 1;
        if (p.aboard) {
            p.shipId = readString(buf);
            p.index = buf.readInt();
        } else {
            p.entityId = buf.readInt();
        }
        p.key = readString(buf);
        p.bx = buf.readDouble();
        p.by = buf.readDouble();
        p.bz = buf.readDouble();
        p.muzzleUp = buf.readFloat();
        p.base = buf.readFloat();
        p.spread = buf.readFloat();
        p.flight = buf.readFloat();
        p.arc = buf.readFloat();
        p.range = buf.readFloat();
        p.blast = buf.readFloat();
        p.shells = buf.readInt();
        long now = System.currentTimeMillis();
        // The server sends the settle and cooldown waits as millisecond offsets. They are stored
        // as absolute wall-clock deadlines that drawPreview compares against
        // System.currentTimeMillis.
        p.settleUntil = now + buf.readInt();
        p.cooldownUntil = now + buf.readInt();
        p.canFire = (buf.readByte() & 1) != 0;
        if (buf.readByte() == 1) {
            p.last = new double[] {buf.readDouble(), buf.readDouble(), buf.readDouble()};
        }
        // Fields are read on the calling thread, and shared state changes only inside
        // client.execute. The read order above is the wire format and must match the server's
        // writer field for field.
        client.execute(() -> {
            panel = p;
            aiming = false;
            double[] start = remembered.get(p.key);
            if (start == null) start = p.last;
            // The preview is a copy, so edits made in the screen cannot change the remembered
            // target in place.
            preview = start == null ? null : start.clone();
            // Stop any item use so it does not carry on behind the screen.
            if (client.field_1724 != null && client.field_1724.method_6115() && client.field_1761 != null) {
                client.field_1761.method_2897(client.field_1724);
            }
            client.method_1507(new MortarScreen(p, preview));
            MortarSelfTest.onPanel();
        });
    }

    public static void onShell(class_2540 buf, class_310 client) {
        Shell s = new Shell();
        s.id = buf.readInt();
        s.ax = buf.readDouble();
        s.ay = buf.readDouble();
        s.az = buf.readDouble();
        s.bx = buf.readDouble();
        s.by = buf.readDouble();
        s.bz = buf.readDouble();
        s.apex = buf.readFloat();
        // ticks is at least 1 because position() divides by it.
        s.ticks = Math.max(1, buf.readInt());
        // The shell may already be in flight; start at the age the server reports.
        s.age = Math.max(0, buf.readInt());
        client.execute(() -> {
            // A stuck shell must not grow the map without bound; drop one when full.
            while (shells.size() >= 128) shells.remove(shells.keySet().iterator().next());
            shells.put(s.id, s);
            if (client.field_1687 != null) muzzle(client, client.field_1687, s.ax, s.ay, s.az);
            MortarSelfTest.onShell();
        });
    }

    public static void onImpact(class_2540 buf, class_310 client) {
        int id = buf.readInt();
        int result = buf.readByte();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        float blast = buf.readFloat();
        float tailX = buf.readFloat();
        float tailZ = buf.readFloat();
        client.execute(() -> {
            // The shell is removed even for result 0, which plays no effects.
            shells.remove(id);
            if (client.field_1687 != null && result != 0) {
                impact(client, client.field_1687, result, x, y, z, blast, tailX, tailZ);
            }
            MortarSelfTest.onImpact();
        });
    }

    public static void clear() {
        shells.clear();
        panel = null;
        preview = null;
        aiming = false;
        aimHit = null;
        // Targets are world coordinates; a new world (or a server switch) must not inherit them.
        remembered.clear();
    }

    /// Sends a fire request for the piece onto (x, y, z) and remembers the target.
    static void fire(Panel p, double x, double y, double z) {
        // The write order is the wire format the server reads, and it must stay in step with it.
        // The ship id is sent as a length-prefixed UTF-8 string, matching readString.
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_52997(ACT_MORTAR);
        buf.method_52997(0);
        buf.method_52997(p.aboard ? 1 : 0);
        if (p.aboard) {
            byte[] id = p.shipId.getBytes(StandardCharsets.UTF_8);
            buf.method_53002(id.length);
            buf.method_52983(id);
            buf.method_53002(p.index);
        } else {
            buf.method_53002(p.entityId);
        }
        buf.method_52940(x);
        buf.method_52940(y);
        buf.method_52940(z);
        ShipPayloads.sendSiege(buf);
        remember(p, new double[] {x, y, z});
    }

    /// Stores a target for the piece without firing.
    static void remember(Panel p, double[] target) {
        if (p == null || target == null) return;
        // The target is stored as a copy for the same reason: the caller may go on changing its
        // array.
        remembered.put(p.key, target.clone());
    }

    /// Closes the panel and starts aiming with the crosshair.
    static void startAim(class_310 client) {
        if (panel == null) return;
        aiming = true;
        aimStarted = System.currentTimeMillis();
        // Reopening needs a fresh press: shift must be seen released before the next press counts,
        // because tickAim reopens only on a false-to-true change.
        aimSneak = true; // a shift still held must not reopen the panel straight away
        aimHit = null;
        client.method_1507(null);
    }

    public static boolean isAiming() {
        return aiming;
    }

    /// While aiming: takes the block under the crosshair as target and reopens the panel;
    /// with no hit, keeps aiming. True if aiming, i.e. the input was consumed.
    public static boolean tryConfirmAim(class_310 client) {
        if (!aiming) return false;
        if (aimHit == null) return true;
        // x and z are snapped to the middle of the hit block. The 0.001 nudge keeps a top-face hit
        // at 63.9999 on the 64 row instead of flooring it down to 63.
        preview = new double[] {Math.floor(aimHit.field_1352) + 0.5,
                Math.floor(aimHit.field_1351 + 0.001), Math.floor(aimHit.field_1350) + 0.5};
        reopen(client);
        return true;
    }

    /// Position of a live shell at its current age, for the self-test; null when none is in flight.
    static double[] selfTestShell() {
        if (shells.isEmpty()) return null;
        // HashMap order is unspecified, so with several shells in flight this picks an arbitrary
        // one.
        Shell s = shells.values().iterator().next();
        double[] p = new double[3];
        position(s, s.age, p);
        return p;
    }

    /// Reopens the panel if aiming, without taking the crosshair's target.
    static void selfTestBack(class_310 client) {
        if (aiming) reopen(client);
    }

    private static void reopen(class_310 client) {
        aiming = false;
        aimHit = null;
        if (panel != null) client.method_1507(new MortarScreen(panel, preview));
    }

    public static void tick(class_310 client) {
        class_638 world = client.field_1687;
        if (world == null || client.field_1724 == null) {
            // No world or player: drop everything.
            clear();
            return;
        }
        if (MortarSelfTest.ON) MortarSelfTest.tick(client);
        // tickAim runs before the check below. An aim that ends this tick, by timeout or walking
        // away, is already false there, so the panel is forgotten on the same tick.
        if (aiming) tickAim(client, world);
        if (!(client.field_1755 instanceof MortarScreen) && !aiming) {
            // Neither the panel nor aiming is up: forget the panel and its preview.
            preview = null;
            panel = null;
        }
        if (shells.isEmpty()) return;
        class_243 cam = client.field_1773.method_19418().method_19326();
        int level = fxLevel(client);
        double[] p = new double[3];
        for (Iterator<Shell> it = shells.values().iterator(); it.hasNext();) {
            Shell s = it.next();
            s.age++;
            // A shell whose impact never arrives is dropped after three times its flight plus 400
            // ticks. With ticks 40, that happens once age reaches 521.
            if (s.age > s.ticks * 3 + 400) { it.remove(); continue; } // server-lost shell
            position(s, s.age, p);
            double d2 = sq(p[0] - cam.field_1352) + sq(p[1] - cam.field_1351) + sq(p[2] - cam.field_1350);
            // At the middle effects level, trails spawn only on even ages, which halves the
            // particles.
            if (d2 < DRAW_DISTANCE * DRAW_DISTANCE
                    && (level == 2 || level == 1 && (s.age & 1) == 0)) trail(world, s, p);
            // Whistle once, about 30 ticks before landing, if the target is within 160 blocks.
            if (!s.whistled && s.ticks - s.age <= 30) {
                s.whistled = true;
                double toTarget = sq(s.bx - cam.field_1352) + sq(s.by - cam.field_1351) + sq(s.bz - cam.field_1350);
                if (toTarget < 160.0 * 160.0) {
                    world.method_8486(p[0], p[1], p[2], class_3417.field_14600,
                            class_3419.field_15251, 8.0F, 0.5F, false);
                    world.method_8486(p[0], p[1], p[2], class_3417.field_15238,
                            class_3419.field_15251, 4.0F, 0.55F, false);
                }
            }
        }
    }

    /// Follows the crosshair while aiming. Pressing shift reopens the panel; walking away from
    /// the piece or aiming for over two minutes ends aiming.
    private static void tickAim(class_310 client, class_638 world) {
        // Any open screen ends crosshair aiming, including the mortar's own panel.
        if (panel == null || client.field_1755 != null) {
            aiming = false;
            aimHit = null;
            return;
        }
        boolean sneak = client.field_1690.field_1832.method_1434();
        if (sneak && !aimSneak) {
            reopen(client);
            return;
        }
        aimSneak = sneak;
        class_243 base = basePos(1.0F);
        if (System.currentTimeMillis() - aimStarted > 120_000L
                || client.field_1724.method_19538().method_1025(base) > AIM_LEAVE_DISTANCE * AIM_LEAVE_DISTANCE) {
            aiming = false;
            aimHit = null;
            return;
        }
        class_243 eye = client.field_1724.method_5836(1.0F);
        class_243 look = client.field_1724.method_5828(1.0F);
        // The ray reaches the piece's range plus a margin, capped.
        double reach = Math.min(AIM_MAX_DISTANCE, panel.range > 0 ? panel.range + 32.0F : AIM_MAX_DISTANCE);
        class_3965 hit = world.method_17742(new class_3959(eye, eye.method_1019(look.method_1021(reach)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1345, client.field_1724));
        // A miss clears the preview as well, so no arc is drawn while the crosshair points at the
        // sky.
        aimHit = hit.method_17783() == class_239.class_240.field_1333 ? null : hit.method_17784();
        preview = aimHit == null ? null : new double[] {aimHit.field_1352, aimHit.field_1351, aimHit.field_1350};
    }

    /// Particles along the shell's path, with an extra kind every fourth tick.
    private static void trail(class_638 world, Shell s, double[] p) {
        class_5819 r = world.field_9229;
        world.method_8466(class_2398.field_11237, true, p[0], p[1], p[2],
                (r.method_43058() - 0.5) * 0.02, 0.01, (r.method_43058() - 0.5) * 0.02);
        world.method_8466(class_2398.field_11240, true, p[0], p[1], p[2], 0.0, 0.0, 0.0);
        if ((s.age & 3) == 0) world.method_8466(class_2398.field_11251, true, p[0], p[1], p[2], 0.0, 0.02, 0.0);
    }

    private static void muzzle(class_310 client, class_638 world, double x, double y, double z) {
        class_243 cam = client.field_1773.method_19418().method_19326();
        // Effects are gated at 320 blocks, farther than the 256-block draw distance.
        if (sq(x - cam.field_1352) + sq(y - cam.field_1351) + sq(z - cam.field_1350) > FX_DISTANCE * FX_DISTANCE) return;
        class_5819 r = world.field_9229;
        int level = fxLevel(client);
        world.method_8466(class_2398.field_11236, true, x, y, z, 0.0, 0.0, 0.0);
        int n = count(level, 12);
        for (int i = 0; i < n; i++) {
            world.method_8466(class_2398.field_11237, true,
                    x + (r.method_43058() - 0.5) * 0.6, y + r.method_43058() * 0.4, z + (r.method_43058() - 0.5) * 0.6,
                    (r.method_43058() - 0.5) * 0.15, 0.08 + r.method_43058() * 0.12, (r.method_43058() - 0.5) * 0.15);
        }
        int n2 = count(level, 6);
        for (int i = 0; i < n2; i++) {
            world.method_8466(class_2398.field_11240, true,
                    x, y + 0.2, z, (r.method_43058() - 0.5) * 0.12, 0.1 + r.method_43058() * 0.15, (r.method_43058() - 0.5) * 0.12);
        }
        int n3 = count(level, 3);
        for (int i = 0; i < n3; i++) {
            world.method_8466(class_2398.field_17430, true,
                    x + (r.method_43058() - 0.5), y, z + (r.method_43058() - 0.5), 0.0, 0.05, 0.0);
        }
    }

    /// Impact effects: a rising fountain for result 2, otherwise a ground blast with debris from
    /// the block below and a burst along the tail direction.
    private static void impact(class_310 client, class_638 world, int result, double x, double y, double z,
                               float blast, float tailX, float tailZ) {
        class_243 cam = client.field_1773.method_19418().method_19326();
        if (sq(x - cam.field_1352) + sq(y - cam.field_1351) + sq(z - cam.field_1350) > FX_DISTANCE * FX_DISTANCE) return;
        class_5819 r = world.field_9229;
        int level = fxLevel(client);
        // The scatter width follows blast, bounded to 1.5..6. Blast 4 gives 2.4, and blast 20
        // gives 6.
        double spread = Math.max(1.5, Math.min(6.0, blast * 0.6));
        if (result == 2) {
            world.method_8466(class_2398.field_11236, true, x, y, z, 0.0, 0.0, 0.0);
            int n = count(level, 70);
            for (int i = 0; i < n; i++) {
                double a = r.method_43058() * Math.PI * 2.0;
                double sp = 0.05 + r.method_43058() * 0.25;
                world.method_8466(class_2398.field_11202, true, x + Math.cos(a) * 0.6, y + 0.1, z + Math.sin(a) * 0.6,
                        Math.cos(a) * sp, 0.5 + r.method_43058() * 0.9, Math.sin(a) * sp);
            }
            int n2 = count(level, 24);
            for (int i = 0; i < n2; i++) {
                world.method_8466(class_2398.field_18306, true, x + (r.method_43058() - 0.5) * 2.4,
                        y + 1.5 + r.method_43058() * 4.0, z + (r.method_43058() - 0.5) * 2.4, 0.0, 0.0, 0.0);
            }
            int n3 = count(level, 10);
            for (int i = 0; i < n3; i++) {
                world.method_8466(class_2398.field_11204, true,
                        x + (r.method_43058() - 0.5) * 2.0, y + 0.4, z + (r.method_43058() - 0.5) * 2.0,
                        0.0, 0.05 + r.method_43058() * 0.08, 0.0);
            }
            return;
        }
        world.method_8466(class_2398.field_11221, true, x, y + 0.5, z, 0.0, 0.0, 0.0);
        int n4 = count(level, 28);
        for (int i = 0; i < n4; i++) {
            world.method_8466(class_2398.field_11237, true,
                    x + (r.method_43058() - 0.5) * spread, y + r.method_43058() * 1.2,
                    z + (r.method_43058() - 0.5) * spread,
                    (r.method_43058() - 0.5) * 0.25, 0.12 + r.method_43058() * 0.25, (r.method_43058() - 0.5) * 0.25);
        }
        int n5 = count(level, 10);
        for (int i = 0; i < n5; i++) {
            world.method_8466(class_2398.field_11240, true,
                    x, y + 0.3, z, (r.method_43058() - 0.5) * 0.4, 0.15 + r.method_43058() * 0.3, (r.method_43058() - 0.5) * 0.4);
        }
        int n6 = count(level, 8);
        for (int i = 0; i < n6; i++) {
            world.method_8466(class_2398.field_17430, true,
                    x + (r.method_43058() - 0.5) * spread, y + 0.2, z + (r.method_43058() - 0.5) * spread,
                    0.0, 0.06 + r.method_43058() * 0.05, 0.0);
        }
        // Debris in the ground block's own texture, only when there is a block below.
        class_2680 ground = world.method_8320(class_2338.method_49637(x, y - 0.5, z));
        if (!ground.method_26215()) {
            class_2394 dust = new class_2388(class_2398.field_11217, ground);
            int n7 = count(level, 40);
            for (int i = 0; i < n7; i++) {
                double ang = r.method_43058() * Math.PI * 2.0;
                double sp = 0.15 + r.method_43058() * 0.45;
                world.method_8466(dust, true, x, y + 0.2, z, Math.cos(ang) * sp, 0.3 + r.method_43058() * 0.6, Math.sin(ang) * sp);
            }
        }
        // One burst along the tail direction sent by the server.
        double len = Math.max(3.0, blast * 2.5);
        int n8 = count(level, 16);
        for (int i = 0; i < n8; i++) {
            double t = blast * 0.5 + r.method_43058() * len;
            world.method_8466(class_2398.field_11203, true,
                    x + tailX * t + (r.method_43058() - 0.5), y + 0.3, z + tailZ * t + (r.method_43058() - 0.5),
                    tailX * 0.05, 0.02, tailZ * 0.05);
        }
    }

    public static void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        // The preview draws while aiming or while the panel is open, with or without shells in the air.
        boolean showPreview = preview != null && panel != null
                && (aiming || client.field_1755 instanceof MortarScreen);
        // Nothing is fetched from the buffers when there are neither shells nor a preview to draw.
        if (shells.isEmpty() && !showPreview) return;
        class_4587 ms = context.matrixStack();
        class_4597 buffers = client.method_22940().method_23000();
        class_243 cam = context.camera().method_19326();
        float td = context.tickCounter().method_60637(false);

        if (!shells.isEmpty()) {
            double[] p = new double[3];
            double[] q = new double[3];
            for (Shell s : shells.values()) {
                // Age interpolated for this frame.
                double age = s.age - 1 + td;
                position(s, age, p);
                if (sq(p[0] - cam.field_1352) + sq(p[1] - cam.field_1351) + sq(p[2] - cam.field_1350)
                        > DRAW_DISTANCE * DRAW_DISTANCE) continue;
                // Orient along the path, from a point half a tick ahead.
                position(s, age + 0.5, q);
                drawShell(client, ms, buffers, cam, p, q[0] - p[0], q[1] - p[1], q[2] - p[2], td);
            }
        }

        if (showPreview) drawPreview(client, ms, buffers, cam, td);
    }

    /// Draws one shell at p, facing along (dx, dy, dz).
    private static void drawShell(class_310 client, class_4587 ms, class_4597 buffers, class_243 cam,
                                  double[] p, double dx, double dy, double dz, float td) {
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // When the two sampled points coincide, there is no direction to face, and the shell is
        // not drawn that frame.
        if (len < 1e-6) return;
        dx /= len;
        dy /= len;
        dz /= len;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, -dz));
        // dy is clamped because rounding can push a unit component just past ±1, and asin would
        // then return NaN.
        float pitch = (float) Math.toDegrees(Math.asin(class_3532.method_15350(dy, -1.0, 1.0)));
        int light = class_761.method_23794(client.field_1687,
                class_2338.method_49637(p[0], p[1], p[2]));
        ms.method_22903();
        ms.method_22904(p[0] - cam.field_1352, p[1] - cam.field_1351, p[2] - cam.field_1350);
        ms.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        ms.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        ms.method_22905(1.6F, 1.6F, 1.6F);
        // Whatever the renderer throws is swallowed, and the pop below still runs, so the matrix
        // stack stays balanced.
        try {
            SiegeProjectileRenderer.draw(ms, buffers, SiegeProjectilesClient.KIND_CANNONBALL, light, td);
        } catch (Throwable ignored) {
        }
        ms.method_22909();
    }

    /// The aim preview: the arc from the piece to the target, a spread ring and, if the shell
    /// has one, a blast ring. Red when out of range, gray while settling or cooling down.
    private static void drawPreview(class_310 client, class_4587 ms, class_4597 buffers,
                                    class_243 cam, float td) {
        Panel p = panel;
        class_243 base = basePos(td);
        double ax = base.field_1352, ay = base.field_1351 + p.muzzleUp, az = base.field_1350;
        double bx = preview[0], bz = preview[2];
        // A NaN target height means the preview y is taken from the ground at the target column.
        // When that chunk is not loaded, the muzzle height is used instead.
        double by = Double.isNaN(preview[1]) ? surfaceY(client.field_1687, bx, bz, ay) : preview[1];
        double hx = bx - ax, hz = bz - az;
        double horizontal = Math.sqrt(hx * hx + hz * hz);
        double dist = Math.sqrt(hx * hx + sq(by - ay) + hz * hz);
        double apex = apex(dist, p.arc);
        long now = System.currentTimeMillis();
        boolean tooFar = p.range > 0 && horizontal > p.range;
        boolean waiting = now < p.settleUntil || now < p.cooldownUntil;
        // Out of range takes precedence over waiting, so a piece that is too far and also cooling
        // shows red, not gray.
        int rr = tooFar ? 255 : waiting ? 200 : 255;
        int gg = tooFar ? 70 : waiting ? 200 : 214;
        int bb = tooFar ? 60 : waiting ? 200 : 130;
        class_4588 vc = buffers.getBuffer(class_1921.method_23580(TRACER_TEX));
        class_4587.class_4665 entry = ms.method_23760();
        Matrix4f m = entry.method_23761();

        // The arc is drawn even when out of range.
        class_243 prev = new class_243(ax, ay, az);
        for (int i = 1; i <= ARC_SEGMENTS; i++) {
            double s = i / (double) ARC_SEGMENTS;
            class_243 next = new class_243(ax + (bx - ax) * s,
                    ay + (by - ay) * s + 4.0 * apex * s * (1.0 - s), az + (bz - az) * s);
            ribbon(vc, entry, m, cam, prev, next, 0.05, rr, gg, bb, waiting ? 90 : 170);
            prev = next;
        }
        // The spread ring grows with horizontal distance. At 200 blocks with base 2 and spread
        // 1.5, the radius is 200·2/100·1.5 = 6; it is never less than 0.6.
        double ring = Math.max(0.6, horizontal * p.base / 100.0 * p.spread);
        class_243 center = new class_243(bx, by + 0.08, bz);
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double a0 = i * Math.PI * 2.0 / RING_SEGMENTS, a1 = (i + 1) * Math.PI * 2.0 / RING_SEGMENTS;
            flat(vc, entry, m, cam, center, ring, a0, a1, 0.12 + ring * 0.01, rr, gg, bb, 190);
        }
        if (p.blast > 0) {
            for (int i = 0; i < RING_SEGMENTS; i++) {
                double a0 = i * Math.PI * 2.0 / RING_SEGMENTS, a1 = (i + 1) * Math.PI * 2.0 / RING_SEGMENTS;
                flat(vc, entry, m, cam, center, p.blast, a0, a1, 0.06, 255, 120, 60, 120);
            }
        }
    }

    /// Camera-facing ribbon segment from one point to the next, widening with distance.
    private static void ribbon(class_4588 vc, class_4587.class_4665 entry, Matrix4f m, class_243 cam,
                               class_243 from, class_243 to, double width,
                               int r, int g, int b, int a) {
        class_243 seg = to.method_1020(from);
        // Crossing the segment with the direction from its midpoint to the camera gives a side
        // vector that keeps the quad turned toward the viewer. When the two are parallel, the
        // cross product vanishes and the segment is skipped.
        class_243 side = seg.method_1036(cam.method_1020(from.method_1019(seg.method_1021(0.5))));
        double len = side.method_1033();
        if (len < 1e-6) return;
        // The half-width grows by 0.0015 per block from the camera: 0.05 up close, 0.2 at 100
        // blocks, so distant arcs stay visible.
        double half = width + 0.0015 * from.method_1022(cam);
        side = side.method_1021(half / len);
        vertex(vc, entry, m, from.method_1020(side), cam, 0.0F, 0.0F, r, g, b, a);
        vertex(vc, entry, m, from.method_1019(side), cam, 1.0F, 0.0F, r, g, b, a);
        vertex(vc, entry, m, to.method_1019(side), cam, 1.0F, 1.0F, r, g, b, a);
        vertex(vc, entry, m, to.method_1020(side), cam, 0.0F, 1.0F, r, g, b, a);
    }

    private static void flat(class_4588 vc, class_4587.class_4665 entry, Matrix4f m, class_243 cam,
                             class_243 c, double radius, double a0, double a1, double width,
                             int r, int g, int b, int a) {
        // The inner radius stops at 0 so a ring thinner than its width does not turn inside out.
        double in = Math.max(0, radius - width);
        double out = radius + width;
        class_243 i0 = c.method_1031(Math.cos(a0) * in, 0, Math.sin(a0) * in);
        class_243 o0 = c.method_1031(Math.cos(a0) * out, 0, Math.sin(a0) * out);
        class_243 i1 = c.method_1031(Math.cos(a1) * in, 0, Math.sin(a1) * in);
        class_243 o1 = c.method_1031(Math.cos(a1) * out, 0, Math.sin(a1) * out);
        vertex(vc, entry, m, i0, cam, 0.0F, 0.0F, r, g, b, a);
        vertex(vc, entry, m, o0, cam, 1.0F, 0.0F, r, g, b, a);
        vertex(vc, entry, m, o1, cam, 1.0F, 1.0F, r, g, b, a);
        vertex(vc, entry, m, i1, cam, 0.0F, 1.0F, r, g, b, a);
    }

    private static void vertex(class_4588 vc, class_4587.class_4665 entry, Matrix4f m,
                               class_243 p, class_243 cam, float u, float v, int r, int g, int b, int a) {
        vc.method_22918(m, (float) (p.field_1352 - cam.field_1352),
                        (float) (p.field_1351 - cam.field_1351),
                        (float) (p.field_1350 - cam.field_1350))
                .method_1336(r, g, b, a)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_60831(entry, 0.0F, 1.0F, 0.0F);
    }

    /// The piece's base position in world coordinates: the ship's weapon, else the weapon
    /// entity, else the panel's fallback position.
    static class_243 basePos(float td) {
        Panel p = panel;
        if (p == null) return class_243.field_1353;
        class_310 client = class_310.method_1551();
        if (p.aboard) {
            // The ship, its weapon list and the index may all be missing or stale on the client.
            // Any failed check falls through to the panel's own coordinates.
            ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(p.shipId);
            if (ship != null && ship.controlPoint != null && ship.siegeWeapons != null
                    && p.index >= 0 && p.index < ship.siegeWeapons.size()) {
                SiegeWeaponClient w = ship.siegeWeapons.get(p.index);
                // Weapon offset relative to the control point, through the ship's rocking pose.
                return ShipRockingPose.renderPose(ship, td).toWorld(
                        w.offsetX - ship.controlOffset.field_1352,
                        w.offsetY - ship.controlOffset.field_1351,
                        w.offsetZ - ship.controlOffset.field_1350);
            }
        } else if (client.field_1687 != null) {
            class_1297 e = client.field_1687.method_8469(p.entityId);
            if (e != null) return e.method_30950(td);
        }
        return new class_243(p.bx, p.by, p.bz);
    }

    /// Ground height at (x, z) if its chunk is loaded, else the fallback.
    static double surfaceY(class_638 world, double x, double z, double fallback) {
        int bx = class_3532.method_15357(x);
        int bz = class_3532.method_15357(z);
        // Shifting right by 4 turns block coordinates into chunk coordinates, rounding negatives
        // down: −1 stays in chunk −1.
        if (world != null && world.method_2935().method_12123(bx >> 4, bz >> 4)) {
            return world.method_8624(class_2902.class_2903.field_13197, bx, bz);
        }
        return fallback;
    }

    /// Arc height for a shot over the given distance, clamped to 4..320.
    static double apex(double distance, double arc) {
        // A non-finite product, such as a NaN arc, falls back to the 4-block floor. Otherwise 200
        // blocks at arc 0.5 gives 100, and 2000 blocks gives 1000, capped to 320.
        double h = distance * arc;
        if (!Double.isFinite(h)) return 4.0;
        return Math.max(4.0, Math.min(320.0, h));
    }

    /// Flight time in seconds over the horizontal distance, clamped to 1..300.
    static double flightSeconds(double horizontal, double flight) {
        // A horizontal distance of 500 with flight 20 gives 10 seconds. Very short shots still
        // take at least 1 second.
        double t = horizontal / 1000.0 * flight;
        return Math.max(1.0, Math.min(300.0, t));
    }

    /**
     * t runs from 0 at the muzzle to 1 at the target, and 4·apex·t·(1−t) lifts the straight line
     * by exactly apex at t = 0.5. For example, with ticks 40 and age 20, t is 0.5 and the shell
     * sits apex blocks above the midpoint. Ages past ticks give t > 1, so a late shell keeps
     * falling below the target until the timeout drops it.
     */
    private static void position(Shell s, double age, double[] out) {
        double t = age / s.ticks;
        out[0] = s.ax + (s.bx - s.ax) * t;
        out[1] = s.ay + (s.by - s.ay) * t + 4.0 * s.apex * t * (1.0 - t);
        out[2] = s.az + (s.bz - s.az) * t;
    }

    private static int fxLevel(class_310 client) {
        return switch (client.field_1690.method_42475().method_41753()) {
            case field_18197 -> 2;
            case field_18198 -> 1;
            default -> 0;
        };
    }

    /**
     * Full level keeps n, level 1 halves it, and anything lower quarters it, never going below 1.
     * For example, 12 becomes 12, 6 or 3, and 3 at the lowest level becomes 1, not 0.
     */
    private static int count(int level, int n) {
        return level >= 2 ? n : Math.max(1, level == 1 ? n / 2 : n / 4);
    }

    private static double sq(double v) {
        return v * v;
    }

    private static String readString(class_2540 buf) {
        int len = buf.readInt();
        // The length is checked before allocating, so a corrupt length throws instead of
        // allocating up to 2 GB.
        if (len < 0 || len > 4096) throw new IllegalArgumentException("string length " + len);
        byte[] b = new byte[len];
        buf.method_52979(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}

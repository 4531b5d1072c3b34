/*
 * Turns the server's siege projectile packets into client-side visuals and keeps them in two
 * shared collections: a map of flights keyed by server id and a capped list of stuck projectiles.
 * onSpawn and onEnd read their whole packet on the calling thread and defer every change to those
 * collections to the client thread through execute. tick then advances each flight with drag and
 * gravity and counts down the stuck projectiles. render draws both each frame from the previous
 * and current tick positions. A flight normally lives from its spawn packet until its end packet,
 * which may turn it into particles, a returning harpoon tether or a stuck projectile.
 */
package com.daldelin.airships.client.ships.siege;

import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.client.ships.ShipRockingPose;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_7833;

/**
 * Client-side siege projectiles: flights simulated with drag and gravity from
 * the server's spawn packet, projectiles stuck in blocks or ships until their
 * tick budget runs out, and impact particles. Projectiles stuck in a ship are
 * drawn through the ship's {@link ShipRockingPose} so they follow it.
 *
 * <p>Everything is client-cosmetic and expires on its own: flights by the
 * server's end packet or {@code MAX_FLIGHT_TICKS}, stuck projectiles by their
 * tick count or when their ship is gone.
 */
public final class SiegeProjectilesClient {
    /**
     * Kind codes come from the spawn packet's kind byte; KIND_BOLT is also the fallback onEnd uses
     * when no flight with the ended id is known.
     */
    public static final int KIND_BOLT = 0;
    public static final int KIND_HARPOON = 1;
    public static final int KIND_CANNONBALL = 2;
    public static final int KIND_HWACHA_ARROW = 3;

    /**
     * End codes come from the end packet's result byte; any value not listed here falls through
     * the switch in onEnd and draws nothing.
     */
    public static final int END_VANISH = 0;
    public static final int END_WORLD = 1;
    public static final int END_SHIP = 2;
    public static final int END_ENTITY = 3;
    public static final int END_WATER = 4;

    /**
     * Lets a flight that never receives an end packet expire; tick removes it once its age passes
     * this bound.
     */
    private static final int MAX_FLIGHT_TICKS = 220;

    /**
     * Keyed by the server's projectile id, so a second spawn with the same id replaces the earlier
     * flight.
     */
    private static final Map<Integer, Flight> flights = new HashMap<>();

    /** A projectile embedded in a block or ship, kept for {@code ticksLeft} ticks. */
    static final class Stuck {
        int kind;
        boolean fire;
        String shipId;
        double x, y, z;
        double dx, dy, dz;
        int ticksLeft;
    }
    /**
     * Kept oldest first, which is what lets addStuck evict from index 0 when the list is full.
     */
    private static final List<Stuck> stuck = new ArrayList<>();

    private SiegeProjectilesClient() {}

    /**
     * x,y,z is the current position and px,py,pz the position at the start of the last tick, and
     * render draws between the two. v is the step added per tick.
     */
    static final class Flight {
        int id;
        int kind;
        int age;
        double x, y, z, px, py, pz, vx, vy, vz;
        double gravity, drag;
        int weaponIndex;
        int sourceEntityId;
        String sourceShip;
        boolean fire;
    }

    /**
     * Field order is fixed by the packet: id, kind, flag byte, position, velocity, gravity, drag,
     * ship id, weapon index, source entity id.
     */
    public static void onSpawn(class_2540 buf, class_310 client) {
        Flight f = new Flight();
        f.id = buf.readInt();
        f.kind = buf.readByte();
        // Only bit 0 of the flag byte is read, and a hwacha arrow is never marked as burning even
        // when that bit is set.
        f.fire = (buf.readByte() & 1) != 0 && f.kind != KIND_HWACHA_ARROW; // hwacha has no flight fire
        // The previous position starts equal to the spawn point, so the first frames do not draw a
        // jump from the origin.
        f.x = f.px = buf.readDouble();
        f.y = f.py = buf.readDouble();
        f.z = f.pz = buf.readDouble();
        f.vx = buf.readDouble();
        f.vy = buf.readDouble();
        f.vz = buf.readDouble();
        f.gravity = buf.readFloat();
        f.drag = buf.readFloat();
        f.sourceShip = readString(buf);
        f.weaponIndex = buf.readInt();
        f.sourceEntityId = buf.readInt();
        // The map and the particle calls are only touched on the client thread, the same thread
        // that runs tick and render.
        client.execute(() -> {
            flights.put(f.id, f);
            SiegeShotProbe.onLaunch();
            // Cannonballs get a muzzle burst at the spawn point.
            if (f.kind == KIND_CANNONBALL && client.field_1687 != null) {
                CannonClient.muzzle(client.field_1687, f.x, f.y, f.z, f.vx, f.vy, f.vz);
            }
        });
    }

    /**
     * The packet carries the world hit point and direction, then a ship id, then a ship-local
     * point and direction, one int that is skipped, and the stuck duration. All of it is read
     * before deferring, so the buffer is fully consumed.
     */
    public static void onEnd(class_2540 buf, class_310 client) {
        int id = buf.readInt();
        int result = buf.readByte();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        double dx = buf.readFloat();
        double dy = buf.readFloat();
        double dz = buf.readFloat();
        String shipId = readString(buf);
        double lx = buf.readFloat();
        double ly = buf.readFloat();
        double lz = buf.readFloat();
        double ldx = buf.readFloat();
        double ldy = buf.readFloat();
        double ldz = buf.readFloat();
        buf.readInt(); // unused here
        int stuckTicks = buf.readInt();
        client.execute(() -> {
            // Removing the flight stops its simulation and drawing. If the spawn never arrived, f
            // is null, so the projectile is treated as an unlit bolt and the harpoon tether branch
            // is skipped.
            Flight f = flights.remove(id);
            int kind = f != null ? f.kind : KIND_BOLT;
            boolean fire = f != null && f.fire;
            class_638 world = client.field_1687;
            // The flight has already been removed at this point, so a missing world only loses the
            // impact effects.
            if (world == null) return;
            // A harpoon that vanishes or lands in water releases its tether,
            // which flies back to the weapon along the end direction (or the
            // flight direction when none was sent).
            if (kind == KIND_HARPOON && f != null && (result == END_VANISH || result == END_WATER)) {
                // A zero end direction, for example (0,0,0), has length 0, so the normalized
                // flight velocity is used instead.
                double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                class_243 dir = len > 1e-6
                        ? new class_243(dx / len, dy / len, dz / len)
                        : new class_243(f.vx, f.vy, f.vz).method_1029();
                TetherClient.startReturn(
                        f.sourceShip.isEmpty() ? null : f.sourceShip, f.weaponIndex,
                        f.sourceEntityId, new class_243(x, y, z), dir);
            }
            // Cannonball effects are added on top of the generic switch below. A cannonball
            // landing in water therefore gets both the spout and the splash, and one hitting a
            // block also sticks.
            if (kind == KIND_CANNONBALL) cannonballEnd(world, result, x, y, z, dx, dz);
            switch (result) {
                case END_SHIP:
                    // Every kind sticks in the ship, in ship-local coordinates.
                    if (!shipId.isEmpty())
                        addStuck(kind, fire, shipId, lx, ly, lz, ldx, ldy, ldz, stuckTicks);
                    break;
                case END_ENTITY:
                    // Entity hit: particle burst, no stick.
                    for (int i = 0; i < 10; i++) {
                        world.method_8406(class_2398.field_11205, x, y, z,
                                (world.field_9229.method_43058() - 0.5) * 0.6,
                                world.field_9229.method_43058() * 0.4,
                                (world.field_9229.method_43058() - 0.5) * 0.6);
                    }
                    world.method_8406(class_2398.field_11209, x, y, z, 0, 0.2, 0);
                    break;
                case END_WATER:
                    // Eighteen particles scattered over a 1.2-wide square at the surface, then
                    // eight more stacked downward from 0.3 below the hit point in 0.2 steps,
                    // drifting along a tenth of the travel direction.
                    for (int i = 0; i < 18; i++) {
                        world.method_8406(class_2398.field_11202,
                                x + (world.field_9229.method_43058() - 0.5) * 1.2,
                                y + 0.1,
                                z + (world.field_9229.method_43058() - 0.5) * 1.2,
                                0, 0.2, 0);
                    }
                    for (int i = 0; i < 8; i++) {
                        world.method_8406(class_2398.field_11247,
                                x, y - 0.3 - i * 0.2, z,
                                dx * 0.1, 0.05, dz * 0.1);
                    }
                    break;
                case END_WORLD:
                    // World hits are stored with a null ship, so only their tick count can remove
                    // them.
                    addStuck(kind, fire, null, x, y, z, dx, dy, dz, stuckTicks);
                    // Block particle spray from the block just ahead of the hit point.
                    class_2338 bp = class_2338.method_49637(x + dx * 0.2, y + dy * 0.2, z + dz * 0.2);
                    class_2680 st = world.method_8320(bp);
                    // A probed block that is air produces no spray, though the projectile is still
                    // stuck.
                    if (!st.method_26215()) {
                        class_2388 fx = new class_2388(class_2398.field_11217, st);
                        for (int i = 0; i < 12; i++) {
                            // Sideways jitter is plus or minus 0.15, offset backward against the
                            // travel direction by a tenth of it, so the debris flies back toward
                            // the shooter's side.
                            world.method_8406(fx, x, y, z,
                                    (world.field_9229.method_43058() - 0.5) * 0.3 - dx * 0.1,
                                    world.field_9229.method_43058() * 0.25,
                                    (world.field_9229.method_43058() - 0.5) * 0.3 - dz * 0.1);
                        }
                    }
                    break;
                default:
                    break; // END_VANISH: no burst
            }
        });
    }

    /** Cannonball impact effects: a water spout on water, puffs on ships and blocks. */
    private static void cannonballEnd(class_638 world, int result,
                                      double x, double y, double z, double dx, double dz) {
        class_5819 r = world.field_9229;
        if (result == END_WATER) {
            for (int i = 0; i < 40; i++) {
                // Forty particles on a ring of radius 0.4 at random angles, with outward speed
                // from 0.05 to 0.23 and upward speed from 0.35 to 0.8.
                double a = r.method_43058() * Math.PI * 2.0;
                double s = 0.05 + r.method_43058() * 0.18;
                world.method_8406(class_2398.field_11202,
                        x + Math.cos(a) * 0.4, y + 0.1, z + Math.sin(a) * 0.4,
                        Math.cos(a) * s, 0.35 + r.method_43058() * 0.45, Math.sin(a) * s);
            }
            // Sixteen still particles scattered over a 1.4-wide square, from 1.0 to 3.5 above the
            // hit point.
            for (int i = 0; i < 16; i++) {
                world.method_8406(class_2398.field_18306,
                        x + (r.method_43058() - 0.5) * 1.4,
                        y + 1.0 + r.method_43058() * 2.5,
                        z + (r.method_43058() - 0.5) * 1.4,
                        0, 0, 0);
            }
        } else if (result == END_SHIP || result == END_WORLD) {
            // Six slow puffs pushed back against the horizontal travel direction by 0.04 of it.
            for (int i = 0; i < 6; i++) {
                world.method_8406(class_2398.field_11203,
                        x, y, z,
                        (r.method_43058() - 0.5) * 0.12 - dx * 0.04,
                        0.02 + r.method_43058() * 0.05,
                        (r.method_43058() - 0.5) * 0.12 - dz * 0.04);
            }
        }
    }

    private static void addStuck(int kind, boolean fire, String shipId,
                                 double x, double y, double z,
                                 double dx, double dy, double dz, int ticks) {
        // A zero or negative duration means the projectile does not stick at all.
        if (ticks <= 0) return;
        while (stuck.size() >= 64) stuck.remove(0);
        Stuck s = new Stuck();
        s.kind = kind;
        s.fire = fire;
        s.shipId = shipId;
        s.x = x;
        s.y = y;
        s.z = z;
        // A zero-length direction falls back to -Z, the orientation draw renders with a yaw and
        // pitch of 0.
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-6) {
            dx = 0;
            dy = 0;
            dz = -1;
            len = 1;
        }
        s.dx = dx / len;
        s.dy = dy / len;
        s.dz = dz / len;
        s.ticksLeft = ticks;
        stuck.add(s);
    }

    /**
     * Also called by tick whenever the world is gone, so nothing carries over to the next world.
     */
    public static void clear() {
        flights.clear();
        stuck.clear();
    }

    public static void tick(class_310 client) {
        class_638 world = client.field_1687;
        if (world == null) {
            clear();
            return;
        }
        // The probe only ticks while a world exists, because of the early return above.
        SiegeShotProbe.tick(client);
        Iterator<Flight> it = flights.values().iterator();
        while (it.hasNext()) {
            Flight f = it.next();
            // The position is saved before moving so render can draw between this tick and the
            // next.
            f.px = f.x;
            f.py = f.y;
            f.pz = f.z;
            // Age is raised before the check, so a flight is moved on ages 1 through 220 and
            // removed on the 221st tick.
            if (++f.age > MAX_FLIGHT_TICKS) {
                it.remove();
                continue;
            }
            // Position moves by the old velocity before drag and gravity apply. For example, vy
            // 0.5 with drag 0.99 and gravity 0.05 becomes 0.495 - 0.05 = 0.445 for the next tick.
            f.x += f.vx;
            f.y += f.vy;
            f.z += f.vz;
            f.vx *= f.drag;
            f.vy = f.vy * f.drag - f.gravity;
            f.vz *= f.drag;
            trail(world, f);
        }
        Iterator<Stuck> st = stuck.iterator();
        while (st.hasNext()) {
            Stuck s = st.next();
            // The countdown runs before the test, so a duration of 1 is removed on the first tick.
            // A ship-stuck projectile also goes as soon as its ship leaves the registry.
            if (--s.ticksLeft <= 0 || (s.shipId != null && !ShipRegistry.ships.containsKey(s.shipId)))
                st.remove();
        }
    }

    /** Fire trail for burning bolts and harpoons; the harpoon rope is drawn
     *  by {@link TetherClient} in {@link #render}. */
    private static void trail(class_638 world, Flight f) {
        if (f.kind == KIND_CANNONBALL) {
            return; // cannonballs: no trail
        }
        if (f.kind == KIND_HWACHA_ARROW) {
            return; // hwacha arrows: no trail
        }
        if (f.fire) {
            world.method_8406(class_2398.field_11240, f.x, f.y, f.z, 0, 0.01, 0);
            // Every other tick adds a second particle at the previous position, thinning the trail
            // behind the flame.
            if ((f.age & 1) == 0) {
                world.method_8406(class_2398.field_11251, f.px, f.py, f.pz, 0, 0.02, 0);
            }
        }
    }

    public static void render(WorldRenderContext context) {
        // Skips the camera and buffer setup when there is nothing to draw.
        if (flights.isEmpty() && stuck.isEmpty()) return;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        class_4587 ms = context.matrixStack();
        class_4597 buffers = client.method_22940().method_23000();
        class_243 cam = context.camera().method_19326();
        float td = context.tickCounter().method_60637(false);

        // Flights are drawn between their previous and current tick positions using td, and the
        // current velocity serves as the model's pointing direction.
        for (Flight f : flights.values()) {
            double x = class_3532.method_16436(td, f.px, f.x);
            double y = class_3532.method_16436(td, f.py, f.y);
            double z = class_3532.method_16436(td, f.pz, f.z);
            draw(client, ms, buffers, cam, f.kind, x, y, z, f.vx, f.vy, f.vz, td);
            if (f.kind == KIND_HARPOON) {
                TetherClient.flightRope(ms, buffers, cam,
                        f.sourceShip.isEmpty() ? null : f.sourceShip, f.weaponIndex,
                        f.sourceEntityId,
                        new class_243(x, y, z),
                        new class_243(f.vx, f.vy, f.vz), td);
            }
        }
        for (Stuck s : stuck) {
            // Projectiles stuck in a ship are stored ship-local and follow the
            // ship's rocking pose at render time.
            double x = s.x;
            double y = s.y;
            double z = s.z;
            double dx = s.dx;
            double dy = s.dy;
            double dz = s.dz;
            // A ship without a control point, or one already gone, is skipped for this frame only;
            // removal happens in tick.
            if (s.shipId != null) {
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(s.shipId);
                if (ship == null || ship.controlPoint == null) {
                    continue;
                }
                ShipRockingPose.Pose pose = ShipRockingPose.renderPose(ship, td);
                class_243 p = pose.toWorld(s.x, s.y, s.z);
                class_243 d = pose.dirToWorld(s.dx, s.dy, s.dz);
                x = p.field_1352;
                y = p.field_1351;
                z = p.field_1350;
                dx = d.field_1352;
                dy = d.field_1351;
                dz = d.field_1350;
            }
            draw(client, ms, buffers, cam, s.kind, x, y, z, dx, dy, dz, td);
        }
    }

    private static void draw(class_310 client, class_4587 ms, class_4597 buffers, class_243 cam,
                             int kind, double x, double y, double z,
                             double dx, double dy, double dz, float td) {
        // Compares the squared distance against 192 squared (36864) to avoid a square root, so
        // anything more than 192 blocks from the camera is not drawn.
        if ((x - cam.field_1352) * (x - cam.field_1352) + (y - cam.field_1351) * (y - cam.field_1351)
                + (z - cam.field_1350) * (z - cam.field_1350) > 192.0 * 192.0) return;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero direction has no orientation, so nothing is drawn.
        if (len < 1e-6) return;
        dx /= len;
        dy /= len;
        dz /= len;
        // Orientation (-Z tipped): yaw so that -Z projects onto d, then pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, -dz));
        // The clamp keeps asin defined when rounding leaves dy slightly outside -1..1.
        float pitch = (float) Math.toDegrees(Math.asin(class_3532.method_15350(dy, -1.0, 1.0)));
        int light = class_761.method_23794(client.field_1687, class_2338.method_49637(x, y, z));
        // Every push is matched by the pop below, because the renderer call in between cannot
        // throw past it.
        ms.method_22903();
        // The translation is relative to the camera, so the model is placed in camera-relative
        // space.
        ms.method_22904(x - cam.field_1352, y - cam.field_1351, z - cam.field_1350);
        ms.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        ms.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        try {
            SiegeProjectileRenderer.draw(ms, buffers, kind, light, td);
        } catch (Throwable ignored) {
            // Renderer failures are ignored so the pose stack stays balanced.
        }
        ms.method_22909();
    }

    /**
     * Strings are an int length followed by that many UTF-8 bytes. A negative length or one longer
     * than the remaining bytes throws before any array is allocated, and length 0 yields the empty
     * string that callers treat as no ship.
     */
    private static String readString(class_2540 buf) {
        int len = buf.readInt();
        if (len < 0 || len > buf.readableBytes()) {
            throw new IndexOutOfBoundsException(
                    "String length " + len + " outside readable bytes " + buf.readableBytes());
        }
        byte[] b = new byte[len];
        buf.method_52979(b);
        return new String(b, StandardCharsets.UTF_8);
    }

}

package com.daldelin.airships.client.ships.siege;

import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.client.ships.ShipRockingPose;
import com.daldelin.airships.client.ships.ShipUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2498;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_776;
import net.minecraft.class_7833;

/**
 * <p>Client-side physical ship-destruction debris. Each shattered block is
 * spawned as a tiny physics body with its own gravity, drag, angular spin, and
 * collision against the real world and any still-solid parts of the ship.
 * Pieces tumble through the air, splash into water (and may float a while
 * before sinking), bounce off the ground, and vanish at the end of their life.</p>
 *
 * <p><b>Client-only.</b> Pieces are local cosmetics with no network replication.</p>
 */
public final class ShipDebris {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private ShipDebris() {}

    /**
     * Hard cap on live pieces; spawn drops the oldest once this is reached.
     */
    private static final int MAX_PIECES = 240;

    /**
     * Mutable per-fragment state. Previous-tick position and angles are kept so render can
     * interpolate between ticks.
     */
    private static final class Piece {
        class_2680 state;
        String shipId;          // ship whose collision map we test against (may be null)
        double x, y, z, px, py, pz;      // position + previous-tick position
        double vx, vy, vz;      // velocity
        float ax, ay, az, pax, pay, paz; // angular orientation (degrees)
        float wx, wy, wz;       // angular velocity (degrees/tick)
        float scale;
        int age, life;
        int floatTicks;         // remaining "float on the surface" ticks
        boolean inWater, floats;
    }

    /**
     * Kept in spawn order, so index 0 is always the oldest piece.
     */
    private static final List<Piece> pieces = new ArrayList<>();

    /**
     * Spawn one piece. Cheap, no networking. Positions/velocities are in the
     * world frame already. The oldest piece is dropped once the cap is reached.
     */
    public static void spawn(class_2680 state, String shipId,
                             double x, double y, double z,
                             double vx, double vy, double vz, float scale, class_5819 rnd) {
        // Null states and states for which method_26215 holds are ignored and never reach the
        // list.
        if (state == null || state.method_26215()) return;
        while (pieces.size() >= MAX_PIECES) pieces.remove(0);
        Piece p = new Piece();
        p.state = state;
        p.shipId = shipId;
        // Previous and current position start equal so the first rendered frame doesn't
        // interpolate from the origin.
        p.px = p.x = x; p.py = p.y = y; p.pz = p.z = z;
        p.vx = vx; p.vy = vy; p.vz = vz;
        p.ax = p.pax = rnd.method_43057() * 360f;
        p.ay = p.pay = rnd.method_43057() * 360f;
        p.az = p.paz = rnd.method_43057() * 360f;
        // Initial spin per axis lies in -25..25 degrees per tick.
        p.wx = (rnd.method_43057() - 0.5f) * 50f;
        p.wy = (rnd.method_43057() - 0.5f) * 50f;
        p.wz = (rnd.method_43057() - 0.5f) * 50f;
        p.scale = scale;
        // Lifetime is 220..339 ticks; after age passes it, tick removes the piece.
        p.life = 220 + rnd.method_43048(120); // ~11–17 s, then gone
        // Wood / leaves / wool etc. bob up and "stay on top" for a while
        // before sinking — only heavy materials punch straight through.
        p.floats = floats(state);
        // Surface time is 80..219 ticks, counted only while the piece is in water and floats.
        p.floatTicks = 80 + rnd.method_43048(140);
        pieces.add(p);
    }

    /**
     * True for a fixed set of tags and sound groups; any other state sinks at once in water.
     */
    private static boolean floats(class_2680 s) {
        return s.method_26164(class_3481.field_15471) || s.method_26164(class_3481.field_15475) || s.method_26164(class_3481.field_15468)
                || s.method_26164(class_3481.field_15502) || s.method_26164(class_3481.field_17619) || s.method_26164(class_3481.field_15481)
                || s.method_26231() == class_2498.field_11547 || s.method_26231() == class_2498.field_40314
                || s.method_26231() == class_2498.field_42766 || s.method_26231() == class_2498.field_40315
                || s.method_26231() == class_2498.field_11543;
    }

    /** Drop every tracked fragment. */
    public static void clear() { pieces.clear(); }

    // Per-tick budget for extra splash sounds (the particle burst is cheap;
    // a sound for every bit of a shattered hull is not).
    private static int splashBudget;

    /** Advance every fragment one client tick: gravity, water, collisions. */
    public static void tick(class_310 client) {
        // Leaving the world drops all pieces, so none outlive it.
        class_638 world = client.field_1687;
        if (world == null) { pieces.clear(); return; }
        if (pieces.isEmpty()) return;
        // At most three splash sounds play per tick, however many pieces hit water.
        splashBudget = 3;
        Iterator<Piece> it = pieces.iterator();
        while (it.hasNext()) {
            Piece p = it.next();
            // The previous pose is saved before the age check and the step, so interpolation
            // always spans exactly one step.
            p.px = p.x; p.py = p.y; p.pz = p.z;
            p.pax = p.ax; p.pay = p.ay; p.paz = p.az;
            // A piece is removed on the tick its age exceeds life, which also retires pieces whose
            // age render set to life.
            if (++p.age > p.life) { it.remove(); continue; }
            step(world, p);
        }
    }

    /** One physics step: gravity, drag, water, collision (world + solid parts of the ship). */
    private static void step(class_638 world, Piece p) {
        double half = 0.5 * p.scale;
        class_2338 bp = class_2338.method_49637(p.x, p.y, p.z);
        class_3610 fluid = world.method_8316(bp);
        // Water level in the piece's block, measured from the block's bottom.
        double surface = bp.method_10264() + fluid.method_15763(world, bp);
        boolean water = fluid.method_15767(class_3486.field_15517) && p.y < surface;

        // Entering the sea: sharp splash + splinter braking.
        if (water && !p.inWater) {
            p.inWater = true;
            p.vx *= 0.45; p.vz *= 0.45; p.vy *= 0.25;
            splash(world, p);
        } else if (!water && p.inWater && !fluid.method_15767(class_3486.field_15517)) {
            p.inWater = false;
        }

        if (p.inWater) {
            // The countdown runs only for floating pieces; when it reaches zero they fall through
            // to the sinking branch.
            if (p.floats && p.floatTicks-- > 0) {
                // Wreckage clings to the surface, bobbing gently.
                double target = surface - 0.20 * p.scale; // slightly below the waterline
                // Spring toward the target height, then damping. Example: 0.5 above target adds
                // -0.04 to vy before the 0.75 factor.
                p.vy += (target - p.y) * 0.08;
                p.vy *= 0.75;
                p.vx *= 0.93; p.vz *= 0.93;
                p.wx *= 0.90f; p.wy *= 0.93f; p.wz *= 0.90f; // tumble slows when afloat
                p.ax += class_3532.method_15374(p.age * 0.12f) * 0.6f; // gentle roll
                p.az += class_3532.method_15362(p.age * 0.10f) * 0.6f;
            } else {
                // Settles at a sink speed of about -0.04 blocks per tick (v = 0.85v - 0.006 gives
                // v = -0.006/0.15).
                p.vy = p.vy * 0.85 - 0.006; // eventually sinks
                p.vx *= 0.86; p.vz *= 0.86;
                p.wx *= 0.94f; p.wy *= 0.94f; p.wz *= 0.94f;
            }
        } else {
            // Falling settles near -2.96 blocks per tick, where gravity and drag balance.
            p.vy -= 0.045;            // gravity
            p.vx *= 0.985; p.vy *= 0.985; p.vz *= 0.985; // air drag
        }

        // Axis-separated collision (stable slide against solid ground/hull).
        double nx = p.x + p.vx, ny = p.y + p.vy, nz = p.z + p.vz;
        // The floor test uses the bottom face (centre minus half the scale) and only runs while
        // falling.
        if (p.vy < 0 && (solidWorld(world, nx, ny - half, nz) || solidShip(p.shipId, nx, ny - half, nz))) {
            // Bounce keeps 28% of the speed; for example vy -0.5 becomes 0.14. Speeds under 0.03
            // are zeroed so resting pieces don't jitter.
            ny = p.y; p.vy = -p.vy * 0.28;
            if (Math.abs(p.vy) < 0.03) p.vy = 0;
            p.vx *= 0.62; p.vz *= 0.62;     // ground friction
            p.wx *= 0.55f; p.wy *= 0.70f; p.wz *= 0.55f; // thump → tumble slows
        }
        // The wall test runs at the centre using the already-corrected ny, so a floor hit doesn't
        // also stop horizontal motion.
        if (solidWorld(world, nx, ny, nz) || solidShip(p.shipId, nx, ny, nz)) {
            nx = p.x; nz = p.z; // wall: block that horizontal move, keep vertical
            p.vx *= -0.3; p.vz *= -0.3;
        }
        p.x = nx; p.y = ny; p.z = nz;
        p.ax += p.wx; p.ay += p.wy; p.az += p.wz; // tumble in flight
    }

    /** Solid block in the actual world at (x,y,z)? (real ground / terrain). */
    private static boolean solidWorld(class_638 world, double x, double y, double z) {
        // The coordinates are made relative to the block position before the shape test.
        class_2338 pos = class_2338.method_49637(x, y, z);
        class_2680 s = world.method_8320(pos);
        if (s.method_26215()) return false;
        class_265 shape =
                s.method_26220(world, pos);
        // States with an empty shape never collide.
        if (shape.method_1110()) return false;
        return shape.method_1107().method_1008(x - pos.method_10263(), y - pos.method_10264(), z - pos.method_10260());
    }

    /** Solid voxel of the still-intact ship {@code shipId} in *world* space at (x,y,z)? */
    private static boolean solidShip(String shipId, double x, double y, double z) {
        if (shipId == null) return false;
        ShipPacketHandler.ActiveShipClient ship =
                ShipRegistry.ships.get(shipId);
        // There is no ship collision while the ship is missing, its block map is missing or
        // pending a rebuild, or it has no control point.
        if (ship == null || ship.blockMapCache == null || ship.needsBlockMapRebuild || ship.controlPoint == null) return false;
        // ship-local coords of the world point under the ship's rocking/bank pose.
        class_243 local =
                ShipRockingPose.physicsPose(ship).toLocal(x, y, z);
        // X and Z are offset by half a block before flooring; Y is not.
        class_2338 key = new class_2338(
                class_3532.method_15357(local.field_1352 + 0.5),
                class_3532.method_15357(local.field_1351),
                class_3532.method_15357(local.field_1350 + 0.5));
        ShipPacketHandler.ShipBlock b = ship.blockMapCache.get(key);
        if (b == null) return false;
        class_2680 s =
                ShipUtils.getBlockStateFromData(b.material, b.blockData);
        // Only cached blocks with a non-empty shape count as solid.
        return s != null && !s.method_26215() && !s.method_26220(class_2682.field_12294, class_2338.field_10980).method_1110();
    }

    /** Water impact: a particle burst plus a splash sound (within the per-tick budget). */
    private static void splash(class_638 world, Piece p) {
        for (int i = 0; i < 6; i++) {
            world.method_8406(class_2398.field_11202,
                    p.x + (world.field_9229.method_43058() - 0.5) * 0.6,
                    p.y + 0.1, p.z + (world.field_9229.method_43058() - 0.5) * 0.6,
                    0, 0.10, 0);
        }
        world.method_8406(class_2398.field_11247,
                p.x, p.y - 0.2, p.z, 0, 0.05, 0);
        // Post-decrement allows exactly the budget set in tick; later splashes this tick still get
        // particles.
        if (splashBudget-- > 0) {
            world.method_8486(p.x, p.y, p.z,
                    class_3417.field_14737,
                    class_3419.field_15254,
                    0.35f + p.scale * 0.3f, 1.2f + world.field_9229.method_43057() * 0.4f, false);
        }
    }

    /** Render every fragment in world space. */
    public static void render(WorldRenderContext context) {
        if (pieces.isEmpty()) return;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;

        class_4597 buffers =
                client.method_22940().method_23000();
        class_4587 ms = context.matrixStack();
        class_243 cam = context.camera().method_19326();
        // Partial tick in 0..1, used to blend between the previous and current pose.
        float td = context.tickCounter().method_60637(false);
        class_2338.class_2339 lightPos = new class_2338.class_2339();
        class_776 dispatcher = client.method_1541();

        for (Piece p : pieces) {
            // Interpolated position between the previous and current tick.
            double x = class_3532.method_16436(td, p.px, p.x);
            double y = class_3532.method_16436(td, p.py, p.y);
            double z = class_3532.method_16436(td, p.pz, p.z);
            // Distance cull (160 blocks, measured horizontally).
            double cdx = x - cam.field_1352, cdz = z - cam.field_1350;
            // 25600 is 160 squared. Height is ignored.
            if (cdx * cdx + cdz * cdz > 25600) continue;

            // Fade out during the final second of life.
            float fade = Math.min(1f, (p.life - p.age - td) / 20f);
            // Never below 5% of the scale, even once the remaining life reaches zero or less.
            float s = p.scale * Math.max(0.05f, fade);

            ms.method_22903();
            ms.method_22904(x - cam.field_1352, y - cam.field_1351, z - cam.field_1350);
            // Rotations apply in Y, X, Z order, each blended between the previous and current
            // angle.
            ms.method_22907(class_7833.field_40716.rotationDegrees(class_3532.method_16439(td, p.pay, p.ay)));
            ms.method_22907(class_7833.field_40714.rotationDegrees(class_3532.method_16439(td, p.pax, p.ax)));
            ms.method_22907(class_7833.field_40718.rotationDegrees(class_3532.method_16439(td, p.paz, p.az)));
            ms.method_22905(s, s, s);
            // After the scale, this shifts the unit block so it turns and scales about its centre.
            ms.method_22904(-0.5, -0.5, -0.5);

            int light = class_761.method_23794(
                    client.field_1687, lightPos.method_10102(x, y, z));
            try {
                dispatcher.method_3353(p.state, ms, buffers, light, class_4608.field_21444);
            } catch (Throwable t) {
                // Defensive: never let one bad fragment break the whole frame.
                p.age = p.life; // retire it
            }
            // Runs even when drawing fails, so the matrix stack stays balanced.
            ms.method_22909();
        }
    }

    /**
     * Spawn a crumble when a block is chipped away: a dense cloud of its own
     * fragment particles. Purely local cosmetic.
     */
    public static void crumble(class_638 world, class_2680 state,
                               double x, double y, double z, class_5819 rnd) {
        class_2388 fx =
                new class_2388(
                        class_2398.field_11217, state);
        // Fourteen particles start within half a block of the point on each axis, each given a
        // small upward velocity.
        for (int i = 0; i < 14; i++) {
            world.method_8406(fx,
                    x + (rnd.method_43058() - 0.5), y + (rnd.method_43058() - 0.5), z + (rnd.method_43058() - 0.5),
                    (rnd.method_43058() - 0.5) * 0.4, rnd.method_43058() * 0.3, (rnd.method_43058() - 0.5) * 0.4);
        }
    }
}

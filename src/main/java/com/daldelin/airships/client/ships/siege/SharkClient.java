/*
 * Keeps a client-only registry of sharks, keyed by id, which is filled only from server snapshots
 * and emptied by timeouts. onState parses a snapshot. Then, on the client thread, it creates,
 * updates, kills or drops sharks, and it fires bite and hurt animations when sequence bytes
 * change. onClear and clear empty the registry. tick runs each client tick: it sinks and expires
 * corpses, expires sharks whose snapshots stopped, sets the walk or sprint tempo and spawns water
 * particles. render draws every shark from the same map at its interpolated pose, and tryHit
 * ray-tests living sharks and sends a hit for the nearest one.
 */
package com.daldelin.airships.client.ships.siege;

import com.daldelin.airships.client.network.ShipPayloads;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1268;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Client side of the sharks. No entities are spawned: every shark is built from the
 * streamed state snapshots, interpolated between them and drawn through
 * {@link SharkRenderer}. A killed shark stays behind as a corpse for a while and
 * sinks while there is water below it.
 */
public final class SharkClient {
    private SharkClient() {}

    /**
     * Action code written as the first byte of the packet that tryHit sends.
     */
    private static final byte ACT_SHARK_HIT = 8;

    /**
     * Values compared with the state byte of each snapshot entry.
     */
    private static final int S_CHASE = 1;
    private static final int S_GNAW = 2;
    private static final int S_LEAP = 3;
    /**
     * How long a corpse stays, in wall-clock milliseconds from its death, before tick removes it.
     */
    private static final long CORPSE_MS = 7000L;

    /** Sharks (corpses included) keyed by their id. */
    private static final Map<Integer, Shark> sharks = new HashMap<>();

    // ===================== data =====================

    public static final class Shark implements GeoAnimatable {
        /**
         * Server id, used as the map key and sent back in hit packets.
         */
        final int id;
        /**
         * Ship whose snapshot last carried this shark; onState and onClear only drop sharks of the
         * ship they name.
         */
        String shipId;
        // interpolation between state snapshots (~10 Hz)
        double px, py, pz, x, y, z;
        /**
         * Previous (p-prefixed) and target orientation in degrees, blended like the position.
         */
        float pyaw, ppitch, proll, yaw, pitch, roll;
        /**
         * Taken from the snapshot tail, or estimated from the snapshot step; it drives the sprint
         * hysteresis, the animation tempo and the FX thresholds.
         */
        float speed;
        boolean sprinting;
        /**
         * Wall-clock time in milliseconds when the last snapshot was applied; it starts the 100 ms
         * blend and is the reference for the 3 s staleness timeout.
         */
        long t0;
        int state;
        /**
         * Counters from the server; only a change between snapshots matters, so several bites
         * between two snapshots trigger one animation.
         */
        byte biteSeq, hurtSeq;
        /**
         * Starts true, so a shark first seen out of water splashes on its first tick.
         */
        boolean wasInWater = true;
        // corpse physics
        boolean dead;
        /**
         * Wall-clock time of death in milliseconds, used for corpse expiry and for the death roll.
         */
        long deadAt;
        /**
         * Corpse height now and one tick earlier; render blends the two with the partial tick
         * because the corpse sinks in per-tick steps.
         */
        double cy, prevCy;
        /**
         * Roll at the moment of death, where the belly-up ease starts.
         */
        float deadRoll0;
        // animation clock (monotonic, client-game-time driven)
        double clock;
        /**
         * Game time at the previous getTick call; NaN until the first call.
         */
        double lastGlobal = Double.NaN;
        double animSpeed = 1.0;

        private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);
        private AnimationController<Shark> controller;

        Shark(int id) { this.id = id; }

        class_243 pos(long now) {
            // Blend factor: 0 when a snapshot arrives, 1 after 100 ms, and held there. Example: 50
            // ms after t0 gives 0.5, halfway from the previous position to the new one; at 250 ms
            // the shark rests on the target until the next snapshot.
            double a = class_3532.method_15350((now - t0) / 100.0, 0.0, 1.0);
            return new class_243(class_3532.method_16436(a, px, x), class_3532.method_16436(a, py, y),
                    class_3532.method_16436(a, pz, z));
        }

        /**
         * Yaw uses the angle-aware blend, so a turn across the ±180° seam takes the short way;
         * pitch and roll blend linearly.
         */
        float yawAt(long now) { return class_3532.method_17821((float) class_3532.method_15350((now - t0) / 100.0, 0.0, 1.0), pyaw, yaw); }
        float pitchAt(long now) { return class_3532.method_16439((float) class_3532.method_15350((now - t0) / 100.0, 0.0, 1.0), ppitch, pitch); }
        float rollAt(long now) {
            if (dead) {
                // the death roll: ease belly-up over 1.4 s
                float k = class_3532.method_15363((now - deadAt) / 1400.0f, 0f, 1f);
                // Smoothstep easing: at 350 ms k is 0.25 and becomes 0.15625; at 700 ms it is 0.5
                // and stays 0.5, so the turn starts and ends slowly.
                k = k * k * (3 - 2 * k);
                return class_3532.method_16439(k, deadRoll0, 180f);
            }
            return class_3532.method_16439((float) class_3532.method_15350((now - t0) / 100.0, 0.0, 1.0), proll, roll);
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // Picks the looping animation on each evaluation; the 5 is the controller's transition
            // length. A dead shark stops the controller.
            controller = new AnimationController<>(this, "main", 5, s -> {
                if (dead) {
                    return PlayState.STOP;
                }
                String loop = state == S_LEAP ? "land" : sprinting ? "sprint" : "walk";
                s.getController().setAnimation(RawAnimation.begin().thenLoop(loop));
                return PlayState.CONTINUE;
            });
            // Registers one-shot animations that trigger() starts by name on top of the loop.
            for (String a : new String[]{"bite", "bite1", "bite2", "hurt"}) {
                controller.triggerableAnim(a, RawAnimation.begin().thenPlay(a));
            }
            controllers.add(controller);
        }

        void trigger(String name) {
            // The controller is null until GeckoLib has called registerControllers, so triggers
            // that arrive before that are dropped.
            if (controller != null) controller.tryTriggerAnimation(name);
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

        @Override
        public double getTick(Object object) {
            // The animation clock advances with game time scaled by animSpeed;
            // jumps backwards or of more than 20 ticks are not carried over.
            class_310 mc = class_310.method_1551();
            // Game time plus the partial tick, in ticks; 0 when no world is loaded.
            double now = mc.field_1687 == null ? 0.0
                    : mc.field_1687.method_8510() + mc.method_60646().method_60637(false);
            // Example: with lastGlobal 100, now 101.5 and animSpeed 1.4, clock grows by 2.1; a
            // jump from 100 to 150 resets lastGlobal first and adds nothing.
            if (Double.isNaN(lastGlobal) || now < lastGlobal || now - lastGlobal > 20) {
                lastGlobal = now;
            }
            clock += (now - lastGlobal) * animSpeed;
            lastGlobal = now;
            return clock;
        }
    }

    // ===================== network =====================

    public static void onState(class_2540 buf, class_310 mc) {
        // Wire layout: the ship id string, an unsigned count byte (so at most 255 sharks), then
        // per shark an int id, an alive byte, three doubles, yaw and pitch floats, and state, bite
        // and hurt bytes, 40 bytes each.
        String shipId = readString(buf);
        int n = buf.readUnsignedByte();
        int[] ids = new int[n];
        boolean[] alive = new boolean[n];
        double[][] pos = new double[n][3];
        float[] yaw = new float[n], pitch = new float[n], roll = new float[n], speed = new float[n];
        int[] state = new int[n];
        byte[] bite = new byte[n], hurt = new byte[n];
        for (int i = 0; i < n; i++) {
            ids[i] = buf.readInt();
            alive[i] = buf.readByte() != 0;
            pos[i][0] = buf.readDouble();
            pos[i][1] = buf.readDouble();
            pos[i][2] = buf.readDouble();
            yaw[i] = buf.readFloat();
            pitch[i] = buf.readFloat();
            state[i] = buf.readByte();
            bite[i] = buf.readByte();
            hurt[i] = buf.readByte();
        }
        // Optional trailing {roll, speed} per shark.
        boolean tail = buf.readableBytes() >= n * 8;
        // The tail is read only when at least 8 bytes per shark remain; otherwise roll and speed
        // stay 0.
        for (int i = 0; tail && i < n; i++) {
            roll[i] = buf.readFloat();
            speed[i] = buf.readFloat();
        }
        // Everything needed from the buffer is already in local arrays; the map is only touched
        // inside this task, on the client thread.
        mc.execute(() -> {
            long now = System.currentTimeMillis();
            // Ids of this ship that the snapshot still lists, living or dead, so the final sweep
            // keeps them.
            Set<Integer> seen = new HashSet<>();
            for (int i = 0; i < n; i++) {
                Shark s = sharks.get(ids[i]);
                // A dead entry for an id not held locally creates nothing.
                if (!alive[i]) {
                    // Death: freeze the shark where it is and turn it into a corpse.
                    if (s != null && !s.dead) {
                        // Freezing x and z at the interpolated point and seeding cy keeps the
                        // corpse from jumping to the last target.
                        class_243 cur = s.pos(now);
                        s.px = s.x = cur.field_1352;
                        s.pz = s.z = cur.field_1350;
                        s.cy = s.prevCy = cur.field_1351;
                        s.deadRoll0 = s.rollAt(now);
                        s.dead = true;
                        s.deadAt = now;
                    }
                    if (s != null) seen.add(ids[i]);
                    continue;
                }
                seen.add(ids[i]);
                if (s != null && s.dead) {
                    // A corpse lingered under an id that is alive again — don't let the
                    // new animal inherit the old one's state.
                    sharks.remove(ids[i]);
                    s = null;
                }
                // A new shark starts with previous and target equal, so it appears without sliding
                // in and its first estimated speed is 0; its sequence bytes are stored without
                // firing animations.
                if (s == null) {
                    s = new Shark(ids[i]);
                    s.px = s.x = pos[i][0]; s.py = s.y = pos[i][1]; s.pz = s.z = pos[i][2];
                    s.pyaw = s.yaw = yaw[i]; s.ppitch = s.pitch = pitch[i]; s.proll = s.roll = roll[i];
                    s.biteSeq = bite[i]; s.hurtSeq = hurt[i];
                    sharks.put(ids[i], s);
                } else {
                    // The blend restarts from where the shark is drawn right now, not from the old
                    // target, so a late or early snapshot causes no jump.
                    class_243 cur = s.pos(now);
                    s.px = cur.field_1352; s.py = cur.field_1351; s.pz = cur.field_1350;
                    s.pyaw = s.yawAt(now); s.ppitch = s.pitchAt(now); s.proll = s.rollAt(now);
                    s.x = pos[i][0]; s.y = pos[i][1]; s.z = pos[i][2];
                    s.yaw = yaw[i]; s.pitch = pitch[i]; s.roll = roll[i];
                    if (s.biteSeq != bite[i]) {
                        s.biteSeq = bite[i];
                        // The bite variant follows the state: gnaw plays bite2 with splash FX,
                        // chase plays bite1, and any other state plays bite.
                        s.trigger(state[i] == S_GNAW ? "bite2" : state[i] == S_CHASE ? "bite1" : "bite");
                        if (state[i] == S_GNAW) gnawFx(mc.field_1687, s);
                    }
                    if (s.hurtSeq != hurt[i]) {
                        s.hurtSeq = hurt[i];
                        s.trigger("hurt");
                    }
                }
                s.shipId = shipId;
                s.state = state[i];
                // Movement speed drives the animation tempo and the local FX.
                // Without the trailing data it is estimated from the step
                // between snapshots.
                s.speed = tail ? speed[i]
                        : (float) Math.sqrt(sq(s.x - s.px) + sq(s.y - s.py) + sq(s.z - s.pz)) * 0.5f;
                // Set after the speed estimate, which measures from the restarted blend start to
                // the new target: a step of 0.4 blocks estimates 0.2.
                s.t0 = now;
            }
            // Sweep: living sharks of this ship that are missing from the snapshot go at once;
            // corpses stay until tick expires them, and other ships' sharks are untouched.
            sharks.values().removeIf(s -> shipId.equals(s.shipId) && !seen.contains(s.id) && !s.dead);
        });
    }

    public static void onClear(class_2540 buf, class_310 mc) {
        String shipId = readString(buf);
        // Removes this ship's sharks, corpses included, on the client thread.
        mc.execute(() -> sharks.values().removeIf(s -> shipId.equals(s.shipId)));
    }

    /**
     * Drops every shark at once, without waiting for the client thread.
     */
    public static void clear() { sharks.clear(); }

    // ===================== client tick (corpse + FX) =====================

    public static void tick(class_310 mc) {
        class_638 level = mc.field_1687;
        // Without a world nothing can be drawn or hit, so the registry is emptied.
        if (level == null) { sharks.clear(); return; }
        long now = System.currentTimeMillis();
        Iterator<Shark> it = sharks.values().iterator();
        while (it.hasNext()) {
            Shark s = it.next();
            if (s.dead) {
                if (now - s.deadAt > CORPSE_MS) { it.remove(); continue; }
                // The corpse sinks while there is water below it, trailing bubbles.
                s.prevCy = s.cy;
                // Sinks 0.025 blocks per tick while the fluid 0.05 below the corpse is not empty,
                // and stops at the first spot without fluid; x and z never change.
                if (!level.method_8316(class_2338.method_49637(s.x, s.cy - 0.05, s.z)).method_15769()) {
                    s.cy -= 0.025;
                }
                // A bubble about one tick in six.
                if (level.field_9229.method_43048(6) == 0) {
                    level.method_8406(class_2398.field_11247,
                            s.x + (level.field_9229.method_43058() - 0.5), s.cy + 0.5, s.z + (level.field_9229.method_43058() - 0.5),
                            0, 0.05, 0);
                }
                continue;
            }
            if (now - s.t0 > 3000L) { it.remove(); continue; } // snapshots stopped

            // Walk ⇄ sprint tempo with hysteresis (no flicker at the crossover).
            if (s.sprinting ? s.speed < 0.26f : s.speed > 0.32f) s.sprinting = !s.sprinting;
            // The animation tempo follows the movement speed.
            s.animSpeed = s.state == S_LEAP ? 1.4
                    : s.sprinting ? class_3532.method_15350(s.speed / 0.42, 0.7, 1.6)
                    : class_3532.method_15350(s.speed / 0.15, 0.45, 1.8);

            class_243 p = s.pos(now);
            // Wet means there is fluid half a block above the interpolated position; each change
            // in either direction splashes once.
            boolean wet = !level.method_8316(class_2338.method_49637(p.field_1352, p.field_1351 + 0.5, p.field_1350)).method_15769();
            if (wet != s.wasInWater) {
                splash(level, p);
                s.wasInWater = wet;
            }

            if (!wet) continue; // out of the water: no water FX

            // Forward direction on the ground plane: yaw 0 points toward +z and yaw 90 toward -x.
            double yr = Math.toRadians(s.yawAt(now));
            double fwdX = -Math.sin(yr), fwdZ = Math.cos(yr);
            fin(level, s, p, fwdX, fwdZ);

            // Moving faster than 0.2: bubbles 2.4 blocks behind, one tick in four; otherwise, or
            // when that roll fails, a bubble over the body about one tick in fourteen.
            if (s.speed > 0.2f && level.field_9229.method_43048(4) == 0) {
                level.method_8406(class_2398.field_11247,
                        p.field_1352 - fwdX * 2.4, p.field_1351 + 0.5, p.field_1350 - fwdZ * 2.4, 0, 0.04, 0);
            } else if (level.field_9229.method_43048(14) == 0) {
                level.method_8406(class_2398.field_11247, p.field_1352, p.field_1351 + 0.6, p.field_1350, 0, 0.06, 0);
            }
        }
    }

    /**
     * Surface wake of the dorsal fin: only where the fin reaches a water surface
     * with open air above it, with more spray and ripples while the shark moves.
     */
    private static void fin(class_638 level, Shark s, class_243 p, double fwdX, double fwdZ) {
        // The fin sits just behind the body centre.
        double fx = p.field_1352 - fwdX * 0.15, fz = p.field_1350 - fwdZ * 0.15;
        // Tests the block 0.8 above the body centre.
        class_2338 at = class_2338.method_49637(fx, p.field_1351 + 0.8, fz);
        class_3610 fs = level.method_8316(at);
        if (fs.method_15769()) return;
        // The surface height is the block's bottom plus the fluid height inside it.
        double surface = at.method_10264() + fs.method_15763(level, at);
        // Surface too high above the body: the fin stays under water.
        if (surface >= p.field_1351 + 1.45) return;
        if (!level.method_8316(at.method_10084()).method_15769()) return; // water continues above, not at the surface

        class_5819 r = level.field_9229;
        // A wake particle at the fin, drifting backward.
        level.method_8406(class_2398.field_11244,
                fx + (r.method_43058() - 0.5) * 0.15, surface, fz + (r.method_43058() - 0.5) * 0.15,
                -fwdX * 0.02, 0, -fwdZ * 0.02);
        if (s.speed > 0.06f) {
            // Spray ahead of the fin while moving.
            level.method_8406(class_2398.field_11202, fx + fwdX * 0.25, surface + 0.05, fz + fwdZ * 0.25,
                    fwdX * 0.05, 0.08, fwdZ * 0.05);
            level.method_8406(class_2398.field_11241, fx + fwdX * 0.2 + (r.method_43058() - 0.5) * 0.3, surface,
                    fz + fwdZ * 0.2 + (r.method_43058() - 0.5) * 0.3, 0, 0.01, 0);
            // Half the time, a wake mark 0.6 to 1.4 blocks behind the fin and half that distance
            // to a random side, which draws a V-shaped trail.
            if (r.method_43048(2) == 0) {
                double side = r.method_43056() ? 1 : -1;
                double t = 0.6 + r.method_43058() * 0.8;
                level.method_8406(class_2398.field_11244,
                        fx - fwdX * t + fwdZ * side * t * 0.5, surface,
                        fz - fwdZ * t - fwdX * side * t * 0.5, 0, 0, 0);
            }
        }
    }

    private static void gnawFx(class_638 level, Shark s) {
        if (level == null) return;
        // Uses the latest target pose, not the interpolated one, because this runs when the
        // snapshot arrives.
        double yr = Math.toRadians(s.yaw), pr = Math.toRadians(s.pitch);
        double fx = -Math.sin(yr) * Math.cos(pr), fy = -Math.sin(pr), fz = Math.cos(yr) * Math.cos(pr);
        // The jaws sit 2 blocks ahead along yaw and pitch, 0.45 above the body origin.
        double hx = s.x + fx * 2.0, hy = s.y + 0.45 + fy * 2.0, hz = s.z + fz * 2.0;
        class_5819 r = level.field_9229;
        // Head out of the water or right at its surface: spray and a ring on the water.
        class_2338 at = class_2338.method_49637(hx, hy, hz);
        boolean headOut = level.method_8316(at).method_15769();
        if (headOut || level.method_8316(at.method_10084()).method_15769()) {
            // With the head out of the water, the floor of the head height is used as the surface;
            // at the surface it is the fluid top in the head's block.
            double surface = headOut ? Math.floor(hy)
                    : at.method_10264() + level.method_8316(at).method_15763(level, at);
            for (int i = 0; i < 22; i++) {
                level.method_8406(class_2398.field_11202,
                        hx + (r.method_43058() - 0.5) * 1.4, surface + 0.05, hz + (r.method_43058() - 0.5) * 1.4,
                        (r.method_43058() - 0.5) * 0.2, 0.25 + r.method_43058() * 0.2, (r.method_43058() - 0.5) * 0.2);
            }
            for (int i = 0; i < 10; i++) {
                // Ten points 36° apart on a ring of radius 0.9.
                double a = i * Math.PI / 5;
                level.method_8406(class_2398.field_11244, hx + Math.cos(a) * 0.9, surface, hz + Math.sin(a) * 0.9, 0, 0, 0);
            }
        }
        // Always: bubbles around the jaws.
        for (int i = 0; i < 10; i++) {
            // Bubbles start at most 0.6 above the body origin, even with the head raised, then
            // drop up to 0.5 further.
            level.method_8406(class_2398.field_11247,
                    hx + (r.method_43058() - 0.5) * 0.8, Math.min(hy, s.y + 0.6) - r.method_43058() * 0.5,
                    hz + (r.method_43058() - 0.5) * 0.8, 0, 0.08, 0);
        }
    }

    private static void splash(class_638 level, class_243 p) {
        class_5819 r = level.field_9229;
        // Splash at the top of the block the shark is in.
        double y = Math.floor(p.field_1351) + 1.0;
        // 26 spray particles over a 2-block square, then a 12-point ring of radius 1.1 (30°
        // apart), then 8 bubbles 0.6 to 1.6 below the splash height.
        for (int i = 0; i < 26; i++) {
            level.method_8406(class_2398.field_11202, p.field_1352 + (r.method_43058() - 0.5) * 2.0, y,
                    p.field_1350 + (r.method_43058() - 0.5) * 2.0, 0, 0.3, 0);
        }
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6;
            level.method_8406(class_2398.field_11244, p.field_1352 + Math.cos(a) * 1.1, y, p.field_1350 + Math.sin(a) * 1.1, 0, 0, 0);
        }
        for (int i = 0; i < 8; i++) {
            level.method_8406(class_2398.field_11247,
                    p.field_1352 + (r.method_43058() - 0.5) * 1.5, y - 0.6 - r.method_43058(), p.field_1350 + (r.method_43058() - 0.5) * 1.5,
                    0, 0.1, 0);
        }
    }

    // ===================== rendering =====================

    public static void render(WorldRenderContext context) {
        // Returns before touching the world or the camera when there is nothing to draw.
        if (sharks.isEmpty()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_4587 poseStack = context.matrixStack();
        class_4597 buffers = mc.method_22940().method_23000();
        class_243 cam = context.camera().method_19326();
        float partialTick = context.tickCounter().method_60637(false);
        long now = System.currentTimeMillis();

        for (Shark s : sharks.values()) {
            // Corpses keep their frozen x and z and use the tick-blended sink height; living
            // sharks use the 100 ms snapshot blend.
            class_243 p = s.dead
                    ? new class_243(s.x, class_3532.method_16436(partialTick, s.prevCy, s.cy), s.z)
                    : s.pos(now);
            // Skips sharks more than 128 blocks from the camera, compared squared.
            if (p.method_1025(cam) > 128 * 128) continue;

            // Light at the shark's own position.
            int light = class_761.method_23794(mc.field_1687,
                    class_2338.method_49637(p.field_1352, p.field_1351 + 0.5, p.field_1350));

            poseStack.method_22903();
            // Positions are taken relative to the camera.
            poseStack.method_22904(p.field_1352 - cam.field_1352, p.field_1351 - cam.field_1351, p.field_1350 - cam.field_1350);
            // Yaw turns the model by 180 minus yaw around the vertical axis, then pitch tilts it.
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0f - s.yawAt(now)));
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(-s.pitchAt(now)));
            // Roll pivots around a point 0.45 above the origin, the same body-centre height that
            // tryHit aims at: translate up, rotate, translate back.
            poseStack.method_22904(0, 0.45, 0);
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(-s.rollAt(now)));
            poseStack.method_22904(0, -0.45, 0);
            try {
                SharkRenderer.draw(poseStack, buffers, s, light, partialTick);
            } catch (Throwable ignored) {
                // model/animation hiccup for one frame — keep rendering
            }
            // The pop sits outside the try, so a failed draw still leaves the stack balanced.
            poseStack.method_22909();
        }
    }

    // ===================== attack =====================

    /**
     * Attack input. Hits the nearest shark along the look ray within reach and
     * reports it to the server. True = a shark was hit.
     */
    public static boolean tryHit(class_310 mc) {
        if (mc.field_1724 == null || sharks.isEmpty()) return false;
        class_243 eye = mc.field_1724.method_33571();
        class_243 look = mc.field_1724.method_5828(1.0f);
        long now = System.currentTimeMillis();
        Shark best = null;
        // Starts at the 4.5-block reach, so only hits closer than that count, and the closest one
        // wins.
        double bestT = 4.5;
        for (Shark s : sharks.values()) {
            if (s.dead) continue;
            // Aims at the body centre; sharks whose centre is more than 8 blocks from the eye are
            // skipped before the costlier test.
            class_243 p = s.pos(now).method_1031(0, 0.45, 0);
            if (p.method_1025(eye) > 8.0 * 8.0) continue;
            // Roughly the body's capsule (snout→tail) as a sphere chain.
            double yr = Math.toRadians(s.yawAt(now)), pr = Math.toRadians(s.pitchAt(now));
            class_243 fwd = new class_243(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
            // The body axis runs from 2 blocks ahead of the centre to 2.8 behind it, with radius
            // 0.8.
            class_243 snout = p.method_1019(fwd.method_1021(2.0));
            class_243 tail = p.method_1020(fwd.method_1021(2.8));
            double t = rayCapsule(eye, look, snout, tail, 0.8);
            if (t >= 0 && t < bestT) {
                bestT = t;
                best = s;
            }
        }
        if (best == null) return false;
        // Hit packet: the action byte, then the shark id as an int.
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_52997(ACT_SHARK_HIT);
        out.method_53002(best.id);
        ShipPayloads.sendSiege(out);
        // Swings the main hand locally.
        mc.field_1724.method_6104(class_1268.field_5808);
        return true;
    }

    /** Ray (t ≥ 0, normalized dir) vs capsule a–b of given radius; -1 on miss. */
    private static double rayCapsule(class_243 o, class_243 d, class_243 a, class_243 b, double r) {
        // Approximation: sphere tests at 11 points along a–b.
        double best = -1;
        // Sphere test per sample: t is the projection of eye-to-centre onto the direction, and d2
        // is the squared distance of the centre from the ray. Example: t 3 and d2 0.39 with r 0.8
        // leave 0.25 under the root, so the entry point is at 2.5. Samples behind the eye are
        // skipped, and an eye inside a sphere gives 0.
        for (int i = 0; i <= 10; i++) {
            class_243 c = a.method_35590(b, i / 10.0);
            class_243 oc = c.method_1020(o);
            double t = oc.method_1026(d);
            if (t < 0) continue;
            double d2 = oc.method_1027() - t * t;
            if (d2 <= r * r) {
                double hit = Math.max(0.0, t - Math.sqrt(r * r - d2));
                if (best < 0 || hit < best) best = hit;
            }
        }
        return best;
    }

    private static double sq(double v) { return v * v; }

    private static String readString(class_2540 buf) {
        // Length-prefixed by a 4-byte int, followed by that many UTF-8 bytes.
        int len = buf.readInt();
        byte[] b = new byte[len];
        buf.method_52979(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}

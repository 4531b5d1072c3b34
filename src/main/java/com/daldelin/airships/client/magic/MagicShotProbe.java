/*
 * Drives a tick-based debug camera sequence that saves numbered PNG frames when
 * daldelin.magic.shots is set. tick detects a change of MagicVoyageClient.world, starts a new
 * series, and then runs burst frames, look-back frames and turning rounds in that priority,
 * finally asking for a voyage through sendRoute. approach, cruise and openShots, which onGateOpen
 * arms, run from the same tick. All state lives in static counters shared between these methods,
 * and most file names carry the series number.
 */
package com.daldelin.airships.client.magic;

import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_5498;

import org.slf4j.Logger;

/**
 * Debug-only frame capture. Per world it takes rounds of 16 frames
 * (-Ddaldelin.magic.shots=label: label-sNrR-K.png); without
 * -Ddaldelin.magic.shots it does nothing.
 *
 * -Ddaldelin.magic.route=target,x,y,z,yaw requests a voyage once the rounds
 * are done in a between_worlds world (up to 12 tries, 100 ticks apart).
 */
public final class MagicShotProbe {
    /**
     * Ticks waited after a world change before round 1; counting starts only once look-back frames
     * are finished.
     */
    private static final int SETTLE_TICKS = 60;
    private static final int STEP_TICKS = 6;
    private static final int SHOTS = 16;
    private static final float TURN = 11f;
    private static String label;
    /**
     * Starts at a value tick never compares against a real world, because empty names are skipped,
     * so the first world counts as a change.
     */
    private static String lastWorld = "";
    /**
     * Ticks left before the current round; 0 lets frames be taken, and -1 means no round is
     * scheduled, as before the first world and after the last round.
     */
    private static int settle = -1;
    /**
     * frames counts frames in the round, waited counts ticks to the next frame, series starts at 1
     * for the first world, round runs 1..ROUNDS, and burst counts remaining burst frames.
     */
    private static int frames, waited, series, round, burst;
    private static final int ROUNDS = 5;
    private static final int GAP_TICKS = 600;
    /**
     * Comma-separated parts of daldelin.magic.route, or null when unset.
     */
    private static String[] route;

    private MagicShotProbe() { }

    public static void register() {
        label = System.getProperty("daldelin.magic.shots");
        if (label == null || label.isBlank()) return;
        String r = System.getProperty("daldelin.magic.route");
        if (r != null && !r.isBlank()) route = r.split(",");
        ClientTickEvents.END_CLIENT_TICK.register(MagicShotProbe::tick);
        log().info("[shots] сниматель кадров включён, метка {}, маршрут {}", label, r);
    }

    /// look-back series: 24 frames, 10 ticks apart, facing away from the route heading
    private static final int BACK_SHOTS = 24;
    private static final int BACK_STEP = 10;

    /// frames taken while the gates open
    private static int open, openWait, openIdx;
    private static final int OPEN_SHOTS = 16;

    /// cruise series: one round of 12 frames from a fixed angle
    private static int cruiseIdx;
    private static final int CRUISE_SHOTS = 12;
    private static int cruiseSeries = -1;

    /// approach series: frames while the transit depth is near the seam
    private static int approachIdx, approachWait;
    private static final int APPROACH_STEP = 5;
    private static float backYaw;

    private static int back, backWait;
    private static int routeTries, routeCooldown;
    private static final int ROUTE_GAP = 100; /// 5s

    private static void tick(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) return;
        String world = MagicVoyageClient.world;
        if (world == null || world.isEmpty()) return;
        // approach runs whenever no back or burst frames are pending, while cruise also needs no
        // open frames. Below, each branch that returns blocks the ones after it for that tick.
        if (Boolean.getBoolean("daldelin.magic.shots.approach") && back == 0 && burst == 0)
            approach(client, world);
        if (open > 0) openShots(client);
        if (Boolean.getBoolean("daldelin.magic.shots.cruise") && back == 0
                && burst == 0 && open == 0)
            cruise(client, world);
        if (!world.equals(lastWorld)) {
            lastWorld = world;
            if (Boolean.getBoolean("daldelin.magic.shots.burst")) burst = 20;
            if (Boolean.getBoolean("daldelin.magic.shots.back")) {
                back = BACK_SHOTS; backWait = 20; backYaw = client.field_1724.method_36454();
            }
            settle = SETTLE_TICKS; frames = 0; waited = 0; round = 1; series++;
            log().info("[shots] мир {} — серия {} через {} тиков",
                    world, series, SETTLE_TICKS);
            return;
        }
        // Burst does not return, so settle keeps counting down while its 20 frames, numbered
        // 0..19, are taken one per tick.
        if (burst > 0) {
            String name = label + "-cross-s" + series + "-" + (20 - burst) + ".png";
            class_318.method_22690(client.field_1697, name, client.method_1522(), text -> { });
            burst--;
        }
        if (back > 0) {
            // The first look-back frame comes on the 21st tick, and later ones every 11 ticks,
            // since waiting 10 ticks precedes each frame.
            if (backWait-- > 0) return;
            backWait = BACK_STEP;
            int i = BACK_SHOTS - back; back--;
            String cname = label + "-back-s" + series + "-" + i + ".png";
            class_318.method_22690(client.field_1697, cname, client.method_1522(), text -> { });
            ShipPacketHandler.ActiveShipClient s = localShip();
            MagicVoyageClient.Route r = s == null ? null : MagicVoyageClient.route(s.shipId);
            if (r != null)
                backYaw = (float) (world.equals(r.destination())
                        ? r.plan().destinationYaw() : r.plan().sourceYaw()) + 180f;
            client.field_1724.method_36456(backYaw);
            client.field_1724.method_36457(-6f);
            // Odd frames other than the last use field_26665, so the final frame leaves
            // field_26664 set.
            client.field_1690.method_31043((back != 0 && (i & 1) != 0)
                    ? class_5498.field_26665 : class_5498.field_26664);
            log().info("[shots] взгляд назад {} (курс {}, маршрут {})",
                    cname, Math.round(backYaw), r != null);
            return;
        }
        if (settle > 0) { settle--; return; }
        // After round 5, settle is -1 and frames stays 16, so every later tick goes to sendRoute.
        // Before the first world, frames is 0 and settle -1, so the check below stops there.
        if (frames >= SHOTS) {
            sendRoute(client);
            return;
        }
        if (settle != 0) return;
        if (waited > 0) { waited--; return; }
        // Each frame turns 11 degrees first, so a 16-frame round covers 176 degrees, with frames 7
        // ticks apart.
        client.field_1724.method_36456(client.field_1724.method_36454() + TURN);
        String name = label + "-s" + series + "r" + round + "-" + frames + ".png";
        class_318.method_22690(client.field_1697, name, client.method_1522(), text -> { });
        log().info("[shots] кадр {} (мир {}, yaw {})", name, lastWorld,
                Math.round(client.field_1724.method_36454()));
        frames++; waited = STEP_TICKS;
        if (frames >= SHOTS) {
            log().info("[shots] серия {}.{} снята", series, round);
            // Rounds 2 to 5 each start after a 600-tick gap.
            if (round < ROUNDS) { round++; frames = 0; settle = GAP_TICKS; }
            else settle = -1;
        }
    }

    /// the gates started opening — a series of frames right there and then.
    public static void onGateOpen() {
        if (label == null) return;
        open = OPEN_SHOTS; openWait = 0; openIdx = 0;
        MagicCrewRenderer.debugLocal(18 * 5);
        log().info("[shots] врата открываются — серия кадров сзади");
    }

    /// one frame every third tick; the first one turns to the departure heading.
    private static void openShots(class_310 client) {
        // openWait starts at 0, so the first frame comes on the next tick and later ones every
        // third tick.
        if (openWait-- > 0) return;
        openWait = 2;
        if (openIdx == 0) {
            ShipPacketHandler.ActiveShipClient s = localShip();
            MagicVoyageClient.Route r = s == null ? null : MagicVoyageClient.route(s.shipId);
            if (r != null) {
                client.field_1724.method_36456((float) r.plan().sourceYaw());
                client.field_1724.method_36457(8f);
            }
        }
        String cname = label + "-open-s" + series + "-" + openIdx + ".png";
        class_318.method_22690(client.field_1697, cname, client.method_1522(), text -> { });
        log().info("[shots] открытие {} (перспектива {})", cname, client.field_1690.method_31044());
        // The switch follows the capture, so frame 0 keeps the current perspective and later
        // frames use field_26665 until the last call restores field_26664.
        client.field_1690.method_31043(class_5498.field_26665);
        openIdx++; open--;
        if (open == 0) client.field_1690.method_31043(class_5498.field_26664);
    }

    /// once the ship is at least 6 below the seam and moving 0.3 blocks per tick
    /// or more, take one round of frames per series.
    private static class_243 cruiseLastPos;

    private static void cruise(class_310 client, String world) {
        double d = MagicTransitEffect.depth();
        ShipPacketHandler.ActiveShipClient ship = localShip();
        // Clearing the last position makes the next step 0, so arming needs two consecutive ticks
        // with a ship and depth.
        if (Double.isNaN(d) || ship == null) { cruiseLastPos = null; return; }
        class_243 pos = ship.getRenderPosition();
        double step = cruiseLastPos == null ? 0 : pos.method_1022(cruiseLastPos);
        cruiseLastPos = pos;
        // Arms once per series, only at depth -6 or below and a step of at least 0.3. Depth -8
        // with a step of 0.35 arms, while depth -5 does not. It returns, so the first frame comes
        // on the next tick.
        if (cruiseSeries != series) {
            if (d > -6.0 || step < 0.3) return;
            cruiseSeries = series; cruiseIdx = 0;
            MagicVoyageClient.Route r = MagicVoyageClient.route(ship.shipId);
            if (r != null)
                client.field_1724.method_36456((float) (world.equals(r.destination())
                        ? r.plan().destinationYaw() : r.plan().sourceYaw()) + 40f);
            client.field_1724.method_36457(14f);
            client.field_1690.method_31043(class_5498.field_26665);
            log().info("[shots] крейсерский ход: шаг {} бл/тик, глубина {}",
                    String.format(Locale.ROOT, "%.3f", step), String.format(Locale.ROOT, "%.1f", d));
            return;
        }
        // Afterwards one frame per tick until 12, restoring field_26664 after the 12th.
        if (cruiseIdx >= CRUISE_SHOTS) return;
        String cname = label + "-cruise-s" + series + "-" + cruiseIdx + ".png";
        class_318.method_22690(client.field_1697, cname, client.method_1522(), text -> { });
        cruiseIdx++;
        if (cruiseIdx == CRUISE_SHOTS) client.field_1690.method_31043(class_5498.field_26664);
    }

    /**
     * Returns the first magic ship in the registry's iteration order, or null.
     */
    private static ShipPacketHandler.ActiveShipClient localShip() {
        for (ShipPacketHandler.ActiveShipClient s : ShipRegistry.ships.values())
            if (s.isMagicShip) return s;
        return null;
    }

    /// a frame every 5 ticks while the transit depth is between -24 and 8,
    /// facing the route heading.
    private static void approach(class_310 client, String world) {
        double d = MagicTransitEffect.depth();
        // Leaving the -24..8 window resets the wait, so the first frame on re-entry is immediate;
        // inside, a frame comes every sixth tick. approachIdx never resets, so names run on across
        // worlds.
        if (Double.isNaN(d) || d < -24.0 || d > 8.0) { approachWait = 0; return; }
        if (approachWait-- > 0) return;
        approachWait = APPROACH_STEP;
        String cname = label + "-approach-" + (approachIdx++) + ".png";
        class_318.method_22690(client.field_1697, cname, client.method_1522(), text -> { });
        ShipPacketHandler.ActiveShipClient s = localShip();
        MagicVoyageClient.Route r = s == null ? null : MagicVoyageClient.route(s.shipId);
        if (r != null) {
            client.field_1724.method_36456((float) (world.equals(r.destination())
                    ? r.plan().destinationYaw() : r.plan().sourceYaw()));
            client.field_1724.method_36457(-10f);
        }
        log().info("[shots] подход {} (глубина {}, мир {})",
                cname, String.format(Locale.ROOT, "%.1f", d), world);
    }

    private static void sendRoute(class_310 client) {
        // Route needs target, x, y, z and yaw, and stops after 12 counted tries.
        if (route == null || route.length < 5 || routeTries >= 12) return;
        if (!lastWorld.contains("between_worlds")) return; /// only from between worlds
        if (routeCooldown > 0) { routeCooldown--; return; }
        // The cooldown is set before the ship lookup, so a missing ship retries 100 ticks later
        // without using a try. The first try is immediate because the cooldown starts at 0.
        routeCooldown = ROUTE_GAP;
        String ship = null;
        for (ShipPacketHandler.ActiveShipClient s : ShipRegistry.ships.values())
            if (s.isMagicShip) { ship = s.shipId; break; }
        if (ship == null) { log().warn("[shots] магического корабля нет — маршрут не отправлен"); return; }
        routeTries++;
        MagicVoyageClient.action(2, ship, route[0],
                new class_243(Double.parseDouble(route[1]), Double.parseDouble(route[2]),
                        Double.parseDouble(route[3])), Float.parseFloat(route[4]));
        log().info("[shots] попытка {} — рейс в {} {} {} {}",
                routeTries, route[0], route[1], route[2], route[3]);
    }

    private static Logger log() { return DaldelinAirshipsClient.LOGGER; }
}

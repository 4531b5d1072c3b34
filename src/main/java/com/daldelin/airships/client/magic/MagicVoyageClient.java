/*
 * Client half of ship voyages through magic gates. Server messages go into receive: they build and
 * retire per-ship routes, switch the tracked world name, open the navigation screen, and start a
 * roughly ten-second crossing window in which ships are kept across the world change. The tick
 * handler registered in register watches routes in phases 1 and 2 and, once the chunks around the
 * far gate are present in the ghost world, reports each route back once. Rendering and collision
 * code then query renderPose, clipCollision and visiblePoint, which cut ship geometry at the gate
 * plane using the same route plan.
 */
package com.daldelin.airships.client.magic;

import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.network.ShipPayloads;
import com.daldelin.airships.client.ships.ShipBlockRaycast;
import com.daldelin.airships.client.ships.ShipCollisionManager;
import com.daldelin.airships.client.ships.ShipLoadHandler;
import com.daldelin.airships.client.ships.ShipMeshBuilder;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipPositionPipeline;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.magic.MagicTransitGeometry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_638;

public final class MagicVoyageClient {
    private MagicVoyageClient() {}

    /**
     * Name of the world the player is currently in, as last set by a type 27 or 28 message; it
     * stays empty until then and is reset to empty on disconnect.
     */
    public static String world = "";
    /**
     * Active routes keyed by ship id, not by route id; a new type 26 message for the same ship
     * replaces the previous route.
     */
    private static final Map<String, Route> routes = new HashMap<>();
    /**
     * Together with preserveUntil this forms the crossing window: crossing() holds only while this
     * is non-null and the clock is before preserveUntil.
     */
    private static String crossingShip;
    private static long preserveUntil;
    /**
     * Time of the last stealth world switch; a type 29 message skips preserveSource while less
     * than ten seconds have passed since it.
     */
    private static long lastStealthSwitchMs;

    /**
     * Any mode other than MODE_STEALTH takes the swap path, which snaps the ship through the plan
     * and calls afterRespawn.
     */
    public static final int MODE_SWAP = 0;

    public static final int MODE_STEALTH = 1;

    public record Route(String id, String source, String destination,
                        MagicTransitGeometry.Plan plan, String portal, int phase, int mode) {
    }

    public static boolean realmWorld(String name) {
        return name != null && name.startsWith("daldelin_between_worlds");
    }

    public record RenderPose(class_243 position, float yaw, double cutZ, int keep) {}
    /**
     * Route ids already reported by the tick loop, so each route sends its type 4 message at most
     * once until phase 3 or later removes it.
     */
    private static final Set<String> acknowledged = new HashSet<>();
    /**
     * Time of the last stale-route warning, used to throttle reportStaleRoutes to one pass every
     * five seconds.
     */
    private static long staleReportMs;

    /**
     * Must be called once during client setup; registering twice would run the tick work and the
     * disconnect reset twice.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            MagicWorldPreload.tick();
            // Preload data is only kept while a crossing window is open.
            if (!crossing()) MagicWorldPreload.clear();
            reportStaleRoutes();
            // Without a player, neither the ghost sync nor the route reports run.
            if (c.field_1724 == null) return;
            if (c.field_1687 != null) {
                for (Route r : routes.values()) {
                    if (r.mode() != MODE_STEALTH) continue;
                    // Picks the ghost of the side the player is not on and copies the current
                    // world's method_8532 value into it through method_8435 when the two differ,
                    // for stealth routes only.
                    class_638 g = MagicPortalClient.ghost(world.equals(r.destination()) ? r.source() : r.destination());
                    if (g != null && g != c.field_1687 && g.method_8532() != c.field_1687.method_8532())
                        g.method_8435(c.field_1687.method_8532());
                }
            }
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                Route r = e.getValue();
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(e.getKey());
                // Only routes in phase 1 or 2 that have not been reported yet and whose ship has
                // at least one block are checked.
                if ((r.phase != 1 && r.phase != 2) || acknowledged.contains(r.id) || ship == null ||
                        ship.blocks == null || ship.blocks.isEmpty()) continue;
                boolean far = world.equals(r.destination);
                class_638 ghost = MagicPortalClient.ghost(far ? r.source : r.destination);
                // Standing in the destination means the source side's entry gate is checked;
                // otherwise the exit gate in the destination is checked.
                MagicTransitGeometry.Vec point = far ? r.plan.entry().center() : r.plan.exit().center();
                if (ghost == null) continue;
                // The check radius grows with gate width and is clamped to 2..6: a width of 10
                // gives ceil(0.31)+1 = 2, 100 gives ceil(3.13)+1 = 5, and 300 gives 11, clamped to
                // 6.
                int radius = Math.min(6, Math.max(2, (int) Math.ceil(r.plan.exit().width() / 32.0) + 1));
                // Coordinates are shifted right by four, so x = 40 becomes column 2, and the loop
                // then covers a square of (2*radius+1) squared positions around it.
                int cx = class_3532.method_15357(point.x()) >> 4;
                int cz = class_3532.method_15357(point.z()) >> 4;
                boolean loaded = true;
                for (int dx = -radius; dx <= radius; dx++)
                    for (int dz = -radius; dz <= radius; dz++)
                        if (!ghost.method_2935().method_12123(cx + dx, cz + dz)) loaded = false;
                // Unloaded routes are retried on later ticks, since nothing is marked acknowledged
                // here.
                if (!loaded) continue;
                class_2540 b = ShipPayloads.newBuf();
                b.method_52997(4);
                string(b, e.getKey());
                string(b, r.id);
                send(b);
                acknowledged.add(r.id);
            }
        });
        // The reset runs on the client thread via execute, so it never races the tick handler over
        // the shared maps.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(() -> {
            routes.clear();
            acknowledged.clear();
            world = "";
            crossingShip = null;
            preserveUntil = 0L;
            MagicWorldPreload.clear();
            releaseGhostsIfIdle();
        }));
    }

    /**
     * Each branch reads its whole payload on the calling thread before scheduling state changes
     * with execute, so the read order must match the sender's field order exactly.
     */
    public static void receive(int type, class_2540 b, class_310 c) {
        if (type == 29) {
            String id = string(b), route = string(b), target = string(b);
            class_243 point = point(b);
            c.execute(() -> {
                Route r = routes.get(id);
                // Messages for a route that has since been replaced or closed are ignored.
                if (r == null || !r.id.equals(route)) return;
                crossingShip = id;
                preserveUntil = System.currentTimeMillis() + 10000L;
                if (c.field_1724 != null && System.currentTimeMillis() - lastStealthSwitchMs > 10000L)
                    MagicPortalClient.preserveSource(world, c.field_1724.method_23317(), c.field_1724.method_23321());
                MagicWorldPreload.prepare(target, point);
                // The type 5 reply is sent only when the target is already captured right after
                // prepare; otherwise no reply is sent from this branch.
                if (MagicWorldPreload.captured(target)) {
                    class_2540 ack = ShipPayloads.newBuf();
                    ack.method_52997(5);
                    string(ack, id);
                    string(ack, route);
                    string(ack, target);
                    send(ack);
                }
            });
            return;
        }
        if (type == 25) {
            String id = string(b); boolean realm = b.readBoolean(); int count = b.readInt();
            // A count outside 0..512 drops the whole message before any world names are read.
            if (count < 0 || count > 512) return;
            List<String> worlds = new ArrayList<>();
            for (int i = 0; i < count; i++) worlds.add(string(b));
            class_243 point = point(b); float yaw = b.readFloat();
            c.execute(() -> c.method_1507(new MagicNavigationScreen(id, realm, worlds, point, yaw)));
            return;
        }
        if (type == 27) {
            String name = string(b);
            c.execute(() -> {
                world = name;
                MagicPortalClient.setPhysicalWorld(name);
            });
            return;
        }
        if (type == 28) {
            String id = string(b), target = string(b);
            class_243 point = point(b);
            // yaw is read but not used
            b.readFloat();
            Route r0 = routes.get(id);
            boolean stealth = r0 != null && r0.mode() == MODE_STEALTH;
            // Runs right away on the calling thread, before the scheduled task below.
            if (!stealth) MagicPortalClient.expectWorldSwap(target);
            c.execute(() -> {
                Route r = routes.get(id);
                if (r == null) return;
                boolean far = r.destination.equals(target);
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
                // Swap-mode ships are moved by the plan only when the player is not already in the
                // target world: forward when the target is the route's destination, inverse when
                // it is the source.
                if (ship != null && !world.equals(target) && r.mode() != MODE_STEALTH) {
                    // Карабль переносится через врата в координаты другой стороны.
                    ShipPositionPipeline.resetForWorldTeleport();
                    MagicTransitGeometry.Vec p = far ? r.plan.transform(vec(ship.controlPoint)) :
                            r.plan.inverse(vec(ship.controlPoint));
                    ship.snapMagicPosition(mc(p), far ? r.plan.destinationYaw() : r.plan.sourceYaw());
                }
                // An existing preload for this target is reused; otherwise it is prepared now from
                // the given point.
                if (!MagicWorldPreload.matches(target)) MagicWorldPreload.prepare(target, point);
                crossingShip = id;
                preserveUntil = System.currentTimeMillis() + 10000L;
                world = target;
                if (r.mode() == MODE_STEALTH) {
                    MagicPortalClient.setPhysicalWorld(target);
                    lastStealthSwitchMs = System.currentTimeMillis();
                    MagicFrameJournal.mark("смена мира -> " + target);
                    // The logged timings are nanoTime differences divided by 1,000,000, so they
                    // are whole milliseconds rounded down.
                    MagicChunkThrottle.arm(6000L);
                    long t0 = System.nanoTime();
                    MagicWorldPreload.injectNow();
                    long t1 = System.nanoTime();
                    ShipLoadHandler.onStealthWorldChange();
                    com.daldelin.airships.client.DaldelinAirshipsClient.LOGGER.info(
                            "[MagicShip] смена мира: inject {} мс, корабли {} мс",
                            (t1 - t0) / 1_000_000L, (System.nanoTime() - t1) / 1_000_000L);
                    com.daldelin.airships.client.DaldelinAirshipsClient.LOGGER.info(
                            "[MagicShip] stealth world change -> {}", target);
                } else MagicWorldPreload.afterRespawn();
                ShipCollisionManager.invalidateCache();
                ShipBlockRaycast.invalidateCache();
            });
            return;
        }
        // Every remaining branch handles type 26 only; unknown types are ignored without reading
        // the buffer.
        if (type != 26) return;
        String ship = string(b), id = string(b);
        int phase = b.readUnsignedByte(); String source = string(b), dest = string(b);
        MagicTransitGeometry.Vec a = vec(point(b)), z = vec(point(b));
        double yawA = b.readDouble(), yawB = b.readDouble(), w = b.readDouble(), h = b.readDouble();
        String portal = string(b);
        int mode = b.readUnsignedByte();
        // The entry gate faces yawA plus 180 degrees and the exit gate faces yawB; both gates
        // share the same width and height.
        MagicTransitGeometry.Plan plan = new MagicTransitGeometry.Plan(
                new MagicTransitGeometry.Gate(a, yawA + 180.0, w, h),
                new MagicTransitGeometry.Gate(z, yawB, w, h), 0.0, yawA, yawB);
        // Phase 4 additionally carries a rollback position and yaw for the ship.
        class_243 rollback = phase == 4 ? point(b) : null;
        double rollbackYaw = phase == 4 ? b.readDouble() : 0.0;
        c.execute(() -> {
            // The gate-open markers fire only for phase 1 on a ship that has no route yet, not for
            // repeated phase 1 updates.
            if (phase == 1 && !routes.containsKey(ship)) {
                MagicFrameJournal.mark("врата открываются");
                MagicShotProbe.onGateOpen();
            }
            if (phase >= 3) {
                MagicFrameJournal.mark("рейс закрыт");
                routes.remove(ship);
                acknowledged.remove(id);
                // Phase 3 keeps the ship when the player is in the destination, while phase 4 and
                // above keep it when the player is in the source; a phase 4 rollback is applied
                // only to a kept ship.
                boolean keep = phase == 3 ? dest.equals(world) : source.equals(world);
                if (keep && rollback != null) {
                    ShipPacketHandler.ActiveShipClient existing =
                            ShipRegistry.ships.get(ship);
                    if (existing != null) existing.snapMagicPosition(rollback, rollbackYaw);
                }
                // A ship that is not kept is removed from the registry and its mesh memory
                // released.
                if (!keep) {
                    ShipPacketHandler.ActiveShipClient removed = ShipRegistry.ships.remove(ship);
                    if (removed != null) ShipMeshBuilder.releaseShipMemory(removed);
                }
                ShipCollisionManager.invalidateCache();
                releaseGhostsIfIdle();
            } else {
                routes.put(ship, new Route(id, source, dest, plan, portal, phase, mode));
            }
            // Called after both branches, so ghosts are released whenever the last route closes.
            releaseGhostsIfIdle();
        });
    }

    /**
     * Warns when a route still exists although the player already stands in its destination world,
     * but only outside a crossing window and at most every five seconds.
     */
    private static void reportStaleRoutes() {
        if (routes.isEmpty() || crossing()) return;
        long now = System.currentTimeMillis();
        if (now - staleReportMs < 5000L) return;
        staleReportMs = now;
        for (var e : routes.entrySet())
            if (world.equals(e.getValue().destination()))
                com.daldelin.airships.client.DaldelinAirshipsClient.LOGGER.warn(
                        "[MagicShip] маршрут жив после прибытия: ship={} phase={} мир={} назначение={}",
                        e.getKey(), e.getValue().phase(), world, e.getValue().destination());
    }

    private static void releaseGhostsIfIdle() { if (routes.isEmpty()) MagicPortalClient.releaseGhosts(); }

    /**
     * Returns false outside the crossing window; inside it, every registered ship without a route,
     * apart from the crossing ship, is dropped and its memory released, and true is returned.
     */
    public static boolean preserveOnWorldChange() {
        if (crossingShip == null || System.currentTimeMillis() > preserveUntil) return false;
        Iterator<Map.Entry<String, ShipPacketHandler.ActiveShipClient>> iterator =
                ShipRegistry.ships.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (!routes.containsKey(entry.getKey()) && !entry.getKey().equals(crossingShip)) {
                ShipMeshBuilder.releaseShipMemory(entry.getValue());
                // Removing through the iterator avoids modifying the map while iterating over it.
                iterator.remove();
            }
        }
        ShipCollisionManager.invalidateCache(); return true;
    }
    public static boolean crossing() { return crossingShip != null && System.currentTimeMillis() < preserveUntil; }
    public static String crossingShip() { return crossing() ? crossingShip : null; }
    public static Route route(String id) { return routes.get(id); }
    public static boolean hasRoutes() { return !routes.isEmpty(); }

    /**
     * Returns null when the ship should not be drawn in the current scene. A scene set by
     * MagicPortalClient counts as remote; ships without a route appear only in the local scene,
     * with cut 0 and keep 0.
     */
    public static RenderPose renderPose(ShipPacketHandler.ActiveShipClient ship, float delta) {
        String scene = MagicPortalClient.scene(); boolean remote = scene != null;
        if (scene == null) scene = world;
        Route r = routes.get(ship.shipId);
        class_243 pos = ship.getInterpolatedPosition(delta);
        float yaw = (float) ship.getInterpolatedYaw(delta);
        if (r == null) return remote ? null : new RenderPose(pos, yaw, 0.0, 0);

        boolean far = scene.equals(r.destination), localFar = world.equals(r.destination);
        // A routed ship is shown only in its route's source or destination.
        if (!far && !scene.equals(r.source)) return null;
        // When the drawn scene is on the other side of the gate from the player's world, the
        // position is carried through the plan and the yaw replaced by that side's gate yaw.
        if (far != localFar) {
            pos = mc(far ? r.plan.transform(vec(pos)) : r.plan.inverse(vec(pos)));
            yaw = (float) (far ? r.plan.destinationYaw() : r.plan.sourceYaw());
        }
        MagicTransitGeometry.Gate gate = far ? r.plan.exit() : r.plan.entry();
        // cut is the gate centre's z in the ship's own rotated frame, so it marks where along the
        // ship the gate plane falls; keep then gives the side to draw: 1 on the far side, -1 on
        // the near side.
        double cut = MagicTransitGeometry.rotate(gate.center().subtract(vec(pos)), -yaw).z();
        int keep = far ? 1 : -1;
        // In a stealth route the local far-side pose uses keep 0 instead.
        if (far && !remote && r.mode() == MODE_STEALTH) keep = 0;
        return new RenderPose(pos, yaw, cut, keep);
    }

    /**
     * The player counts as aboard when controlling this ship or when their passenger cache names
     * it; an aboard player on a routed ship gets the full box.
     */
    public static class_238 clipCollision(String ship, class_238 b) {
        class_310 client = class_310.method_1551();
        ShipPacketHandler.PassengerPosCache passenger = client == null || client.field_1724 == null ?
                null : ShipRegistry.otherPlayersPositions.get(client.field_1724.method_5667());
        boolean aboard = ship != null && (ship.equals(ShipRegistry.getControlledShipId()) ||
                passenger != null && ship.equals(passenger.shipId));
        return clipCollision(ship, b, aboard);
    }

    static class_238 clipCollision(String s, class_238 b, boolean aboard) {
        if (aboard && routes.containsKey(s)) return b;
        return clipToWorld(s, b);
    }

    /**
     * Cuts the box's third and sixth bounds at the gate depth computed from the ship's control
     * point and yaw; a null ship id, no routes, an unknown ship or no route leaves the box
     * unchanged.
     */
    private static class_238 clipToWorld(String s, class_238 b) {
        if (s == null || routes.isEmpty()) return b;
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(s);
        if (ship == null) return b;
        Route r = routes.get(s);
        if (r == null) return b;
        boolean far = world.equals(r.destination);
        MagicTransitGeometry.Gate g = far ? r.plan.exit() : r.plan.entry();
        double cut = MagicTransitGeometry.rotate(g.center().subtract(vec(ship.controlPoint)), -ship.yaw).z();
        // On the far side only the part past the cut stays, and on the near side only the part
        // before it: with bounds 0..10 and cut 4, the near side keeps 0..4 and the far side keeps
        // 4..10; a cut of 12 on the far side gives 12 >= 10 and so returns null.
        double min = far ? Math.max(b.field_1321, cut) : b.field_1321;
        double max = far ? b.field_1324 : Math.min(b.field_1324, cut);
        return min >= max ? null : new class_238(b.field_1323, b.field_1322, min, b.field_1320, b.field_1325, max);
    }

    /**
     * Wraps the point in a box 1e-5 wide on each side and reports whether clipToWorld keeps any of
     * it.
     */
    public static boolean visiblePoint(String id, class_243 p) {
        return clipToWorld(id, new class_238(p.field_1352 - 1.0E-5, p.field_1351 - 1.0E-5,
                p.field_1350 - 1.0E-5, p.field_1352 + 1.0E-5, p.field_1351 + 1.0E-5, p.field_1350 + 1.0E-5)) != null;
    }

    public static void action(int action, String ship, String destination,
                              class_243 point, float yaw) {
        class_2540 b = ShipPayloads.newBuf(); b.method_52997(action); string(b, ship);
        // Only action 2 carries a destination, a point and a yaw; other actions send just the
        // action and the ship id.
        if (action == 2) {
            string(b, destination); b.method_52940(point.field_1352); b.method_52940(point.field_1351);
            b.method_52940(point.field_1350); b.method_52941(yaw);
        }
        send(b);
    }

    private static void send(class_2540 b) {
        try {
            // The payload is dropped when the channel cannot be sent on; the buffer is always released.
            if (ClientPlayNetworking.canSend(ShipPayloads.MagicShipPayload.ID))
                ClientPlayNetworking.send(new ShipPayloads.MagicShipPayload(ShipPayloads.toBytes(b)));
        } finally { b.release(); }
    }

    /**
     * Reads an int length followed by that many UTF-8 bytes; a negative length, a length over 512
     * or one longer than the remaining bytes throws IllegalArgumentException.
     */
    private static String string(class_2540 b) {
        int length = b.readInt();
        if (length < 0 || length > 512 || length > b.readableBytes())
            throw new IllegalArgumentException("Invalid magic string");
        byte[] bytes = new byte[length]; b.method_52979(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Writes the byte length and then the UTF-8 bytes, the layout the reader above expects.
     */
    private static void string(class_2540 b, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        b.method_53002(bytes.length); b.method_52983(bytes);
    }

    /**
     * Reads three doubles in order; vec and mc below convert between this point type and
     * MagicTransitGeometry.Vec with the same component order.
     */
    private static class_243 point(class_2540 b) {
        return new class_243(b.readDouble(), b.readDouble(), b.readDouble());
    }

    private static MagicTransitGeometry.Vec vec(class_243 p) {
        return new MagicTransitGeometry.Vec(p.field_1352, p.field_1351, p.field_1350);
    }

    private static class_243 mc(MagicTransitGeometry.Vec p) {
        return new class_243(p.x(), p.y(), p.z());
    }
}

/*
 * Keeps players who stand inside a dense phantom hull visible by drawing them a second time after
 * the world's entities are drawn. Before entities are drawn, a hull scan fills `prepared` with
 * tentative riders. `capture` moves crew of a known ship into `riders`, either from the live
 * entity or from its `prepared` entry. After entities are drawn, both maps are merged and every
 * candidate not already drawn this frame is rendered at a ship-following position. `drawn` is
 * filled by `rendered` and cleared at frame start, so a player is not drawn twice.
 */
package com.daldelin.airships.client.phantom;

import com.daldelin.airships.client.magic.MagicIrisCompat;
import com.daldelin.airships.client.magic.MagicPortalClient;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipPositionPipeline;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.phantom.PhantomRules;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_761;

public final class PhantomCrew {
    /**
     * Each rider holds the ship id, the last player object seen, its offset from an anchor, and a
     * nanoTime deadline 10 seconds after the entry was made.
     */
    private record Rider(String ship, class_742 player, class_243 relative, long until) {}
    private static final Map<UUID, Rider> riders = new HashMap<>();
    private static final Map<UUID, Rider> prepared = new HashMap<>();
    private static final Set<UUID> drawn = new HashSet<>();

    /**
     * True only outside portal scenes and shadow passes, so those extra passes neither clear nor
     * fill the per-frame bookkeeping.
     */
    private static boolean mainScene() { return MagicPortalClient.scene() == null && !MagicIrisCompat.shadowPass(); }

    public static void rendered(class_742 player) { if (mainScene()) drawn.add(player.method_5667()); }

    public static boolean drawnThisFrame(UUID player) { return drawn.contains(player); }

    static void clear() { riders.clear(); prepared.clear(); drawn.clear(); }
    /**
     * Drops one ship's entries from both maps but leaves `drawn` alone, since that set is reset
     * every frame anyway.
     */
    static void forget(String ship) {
        riders.values().removeIf(r -> r.ship.equals(ship));
        prepared.values().removeIf(r -> r.ship.equals(ship));
    }

    /**
     * Nothing happens, and `prepared` is left untouched, unless the ship is registered and has a
     * control point.
     */
    static void capture(class_310 c, String ship, Set<UUID> crew) {
        ShipPacketHandler.ActiveShipClient vessel = ShipRegistry.ships.get(ship);
        if (vessel == null || vessel.controlPoint == null) return;
        for (UUID id : crew) {
            class_1657 p = c.field_1687.method_18470(id);
            // The prepared entry is removed even when the live player is found, so each tentative
            // entry is used at most once.
            Rider cached = prepared.remove(id);
            if (p instanceof class_742 a) {
                // The offset is measured from the control point, for example a player at (105, 70,
                // 200) with the point at (100, 64, 200) gives (5, 6, 0).
                riders.put(id, new Rider(ship, a, p.method_19538().method_1020(vessel.controlPoint),
                        System.nanoTime() + 10_000_000_000L));
            } else if (cached != null && cached.ship.equals(ship)) {
                riders.put(id, new Rider(ship, cached.player, cached.relative, System.nanoTime() + 10_000_000_000L));
            }
        }
    }
    static void register() {
        WorldRenderEvents.START.register(context -> { if (mainScene()) drawn.clear(); });
        WorldRenderEvents.BEFORE_ENTITIES.register(context -> {
            var c = net.minecraft.class_310.method_1551(); if (c.field_1687 == null || c.field_1724 == null || !mainScene()) return;
            // Tentative entries expire after their deadline or once the connection no longer
            // resolves their UUID.
            prepared.entrySet().removeIf(e -> System.nanoTime() > e.getValue().until || c.method_1562() == null ||
                    c.method_1562().method_2871(e.getKey()) == null);
            for (var state : PhantomClient.states.values()) {
                // Only GATHER or COVERED phases with density strictly above .8 count, and only
                // while the local player is aboard that phantom.
                if ((state.phase != PhantomRules.GATHER && state.phase != PhantomRules.COVERED)
                        || !(state.density() > .8)
                        || !PhantomClient.aboard(c, state)) continue;
                for (var p : c.field_1687.method_18456()) {
                    var relative = p.method_19538().method_1020(state.at);
                    // The offset is turned by minus the yaw into the hull's own frame before the
                    // containment test with margins 2 and 6. A re-put on each frame renews the
                    // deadline.
                    if (state.hull.contains(new PhantomRules.Point(relative.field_1352, relative.field_1351, relative.field_1350).rotate(-state.yaw), 2, 6))
                        prepared.put(p.method_5667(), new Rider(state.id, p, relative, System.nanoTime() + 10_000_000_000L));
                }
            }
        });
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            // Without a world, a player or a matrix stack, all state is dropped rather than kept
            // stale.
            var c = net.minecraft.class_310.method_1551(); if (c.field_1687 == null || c.field_1724 == null || context.matrixStack() == null) { clear(); return; }
            if (!mainScene()) return;
            // A rider whose entity still exists survives past its deadline; it is pruned early
            // only when its ship is no longer kept or its UUID stops resolving.
            riders.entrySet().removeIf(e -> !PhantomClient.keep(e.getValue().ship) ||
                    c.method_1562() == null || c.method_1562().method_2871(e.getKey()) == null ||
                    (System.nanoTime() > e.getValue().until && c.field_1687.method_18470(e.getKey()) == null));
            if (riders.isEmpty() && prepared.isEmpty()) return;
            // Confirmed riders overwrite tentative entries for the same player.
            var candidates = new HashMap<UUID, Rider>(prepared);
            candidates.putAll(riders);
            var buffers = c.method_22940().method_23000();
            boolean rendered = false;
            var camera = context.camera().method_19326();
            float delta = context.tickCounter().method_60637(false);
            for (var e : candidates.entrySet()) {
                var r = e.getValue(); var state = PhantomClient.states.get(r.ship);
                if (state == null || !PhantomClient.keep(r.ship) || !PhantomClient.aboard(c, state) || drawn.contains(e.getKey())) continue;
                boolean local = e.getKey().equals(c.field_1724.method_5667());
                if (local && c.field_1690.method_31044().method_31034()) continue;
                // The live entity is preferred, and the cached object is used once the player has
                // left the loaded world.
                var p = c.field_1687.method_18470(e.getKey()) instanceof class_742 a ? a : r.player;
                if (p.method_5767() || p.method_7325() || p.method_6032() <= 0) continue;
                var pose = ShipPositionPipeline.getPlayerWorldPosition(e.getKey(), delta, true);
                // The pipeline pose wins, then the local player's own position, and last the
                // phantom position plus the stored offset.
                var at = pose != null ? pose.worldPos : local ? p.method_19538() : state.at.method_1019(r.relative);
                // Both current and previous coordinates are saved because both are overwritten
                // below.
                var old = p.method_19538(); double px = p.field_6014, py = p.field_6036, pz = p.field_5969, lx = p.field_6038, ly = p.field_5971, lz = p.field_5989;
                try {
                    p.method_33574(at);
                    // Setting previous and current coordinates to the same point makes any blend
                    // by `delta` land exactly on `at`.
                    p.field_6014 = p.field_6038 = at.field_1352; p.field_6036 = p.field_5971 = at.field_1351; p.field_5969 = p.field_5989 = at.field_1350;
                    c.method_1561().method_3954(p, at.field_1352 - camera.field_1352, at.field_1351 - camera.field_1351, at.field_1350 - camera.field_1350,
                            p.method_36454(), delta, context.matrixStack(), buffers, class_761.method_23794(c.field_1687, p.method_24515()));
                    rendered = true;
                } finally { p.method_33574(old); p.field_6014 = px; p.field_6036 = py; p.field_5969 = pz; p.field_6038 = lx; p.field_5971 = ly; p.field_5989 = lz; }
            }
            // Buffers are flushed only when at least one player was submitted.
            if (rendered) buffers.method_22993();
        });
    }
}

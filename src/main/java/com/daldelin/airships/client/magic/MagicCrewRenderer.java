/*
 * Keeps one record per crew member from network snapshots (receive), moves each record's
 * ship-relative position once per client tick, and after entities are rendered draws every
 * eligible member at the ship's render pose, rotated by the pose yaw. A member whose entity the
 * current world lacks is drawn through a proxy entity added to the owning world with a descending
 * negative id. The tick handler removes a proxy once its member leaves the map, and disconnect
 * removes them all. The static flag manual is raised only during the hand-made draw, so
 * suppressNormal and clipFor step aside for it. receive parses on the calling thread and hands the
 * map update to the client thread through client.execute, where the tick and render handlers also
 * run.
 */
package com.daldelin.airships.client.magic;

import com.mojang.authlib.GameProfile;
import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.ships.ShipEntityLight;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_761;

/**
 * Draws the crew of a ship on a magic voyage with the game's own entity renderer. Crew members the
 * client has no player entity for are drawn through proxy players spawned into the ghost world, and
 * the model is clipped at the ship's cut plane through {@link MagicClippedConsumers}.
 */
public final class MagicCrewRenderer {

    /**
     * Index i of Appearance.gear is put on SLOTS[i] when the entity is dressed, and receive reads
     * the six blobs in this same index order, so the two must stay aligned.
     */
    private static final class_1304[] SLOTS = { class_1304.field_6173, class_1304.field_6171, class_1304.field_6166,
            class_1304.field_6172, class_1304.field_6174, class_1304.field_6169 };

    /** What the last snapshot said about one crew member, plus the interpolated position on the ship. */
    private static final class Appearance {
        /**
         * Key into ShipRegistry.ships and MagicVoyageClient.route; a member whose ship has no
         * route is pruned on the next tick.
         */
        String ship;
        String name;
        boolean invisible;
        boolean sneaking;
        class_1799[] gear;
        /**
         * Wall-clock milliseconds of the last snapshot; records older than 3000 ms are pruned each
         * tick.
         */
        long received;
        /**
         * previous and current are ship-relative positions set by the tick handler; each frame
         * blends from previous to current by the partial tick.
         */
        class_243 previous;
        class_243 current;
        /**
         * Yaw relative to the ship; the drawn yaw is the pose yaw plus this.
         */
        float heading;
        float pitch;
        /**
         * Counts ticks that updated the position; compared with the entity's field_6012 so the
         * walk animation steps once per tick rather than once per frame.
         */
        int age;
    }

    /**
     * Enough to remove the proxy later; the world is held weakly, and a cleared reference just
     * drops the record.
     */
    private record Proxy(UUID id, int entityId, WeakReference<class_638> world) {}

    /**
     * Capped at 128 entries by receive.
     */
    private static final Map<UUID, Appearance> crew = new HashMap<>();
    private static final List<Proxy> proxies = new ArrayList<>();
    /**
     * (crew, world) → {@link System#nanoTime()} of the last draw there. Written only once someone has
     * asked through {@link #lastDrawn}.
     */
    private static final Map<String, Long> stamps = new HashMap<>();
    /**
     * Latched true by the first lastDrawn call; neither clear nor anything else resets it.
     */
    private static boolean stampsWanted;
    /**
     * Counts down by one for each proxy created.
     */
    private static int nextEntityId = -1_900_000_000;
    /** True only while a crew model is drawn here by hand. */
    private static boolean manual;
    /**
     * Reset at each frame start outside a portal scene and set by rendered; if still false after
     * entities, the crossing fallback draws the local player.
     */
    private static boolean renderedLocal;
    /**
     * Frames left for dbg logging, counted down once per frame outside a portal scene.
     */
    private static int debugFrames;
    /**
     * Read once, at class load, from the system property daldelin.magic.jitter.
     */
    private static final boolean JITTER = Boolean.getBoolean("daldelin.magic.jitter");
    private static int jitterFrames;
    private static String jitterRoute;

    private MagicCrewRenderer() {
    }

    /**
     * Lets other render code tell the hand-made draw here from the normal one.
     */
    public static boolean manual() {
        return manual;
    }

    /** Log what happens to the local player's own model for the next {@code frames} frames. */
    public static void debugLocal(int frames) {
        debugFrames = frames;
    }

    /**
     * Logs only while debugFrames is positive.
     */
    private static void dbg(String message) {
        if (debugFrames > 0) {
            DaldelinAirshipsClient.LOGGER.info("[crew] \u0441\u0432\u043e\u0439 \u0430\u0432\u0430\u0442\u0430\u0440: {}",
                    message);
        }
    }

    /** Logs the camera offset in the ship's frame for the first 400 frames of each route. */
    private static void jitter(MagicVoyageClient.Route route, MagicVoyageClient.RenderPose pose, class_243 at,
            class_243 camera, float delta) {
        if (!JITTER) {
            return;
        }
        // A new route id restarts the 400-frame count.
        if (!route.id().equals(jitterRoute)) {
            jitterRoute = route.id();
            jitterFrames = 0;
        }
        if (jitterFrames++ >= 400) {
            return;
        }
        // Rotating by the negative pose yaw takes the world offset into the ship's frame, undoing
        // the rotation used to place crew; with yaw 90, cos is 0 and sin is -1, so an offset
        // (1,0,0) gives lx 0, lz -1.
        double angle = Math.toRadians(-pose.yaw());
        class_243 offset = camera.method_1020(at);
        double lx = offset.field_1352 * Math.cos(angle) - offset.field_1350 * Math.sin(angle);
        double lz = offset.field_1352 * Math.sin(angle) + offset.field_1350 * Math.cos(angle);
        DaldelinAirshipsClient.LOGGER.info(String.format(Locale.ROOT,
                "[jitter] t=%.3f cam-at=(%.4f,%.4f,%.4f) ship=(%.3f,%.3f,%.3f) yaw=%.2f", delta,
                lx, offset.field_1351, lz,
                pose.position().field_1352, pose.position().field_1351,
                pose.position().field_1350, pose.yaw()));
    }

    /**
     * True only outside the manual draw, for a known member whose ship has a route, while a portal
     * scene is active.
     */
    public static boolean suppressNormal(class_742 player) {
        if (manual) {
            return false;
        }
        Appearance appearance = crew.get(player.method_5667());
        if (appearance == null || MagicVoyageClient.route(appearance.ship) == null) {
            return false;
        }
        return MagicPortalClient.scene() != null;
    }

    /** A consumer clipped at the cut plane, or {@code null} where the model is drawn whole. */
    public static MagicClippedConsumers clipFor(class_742 player, class_4597 buffers, float delta) {
        // Inside the manual draw the caller builds its own clip, and during a portal scene nothing
        // is clipped here.
        if (manual || MagicPortalClient.scene() != null) {
            return null;
        }
        Appearance appearance = crew.get(player.method_5667());
        if (appearance == null) {
            return null;
        }
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(appearance.ship);
        MagicVoyageClient.Route route = MagicVoyageClient.route(appearance.ship);
        if (ship == null || route == null) {
            return null;
        }
        MagicVoyageClient.RenderPose pose = MagicVoyageClient.renderPose(ship, delta);
        if (pose == null) {
            return null;
        }
        // Stamps draws made by the normal renderer under the current voyage world; the manual draw
        // stamps its own.
        if (stampsWanted) {
            stamps.put(player.method_5667() + "@" + MagicVoyageClient.world, System.nanoTime());
        }
        // A keep of zero means no cut, so the model is drawn whole.
        if (pose.keep() == 0) {
            return null;
        }
        class_310 client = class_310.method_1551();
        return new MagicClippedConsumers(buffers, pose.position(), client.field_1773.method_19418().method_19326(),
                pose.yaw(), pose.cutZ(), pose.keep());
    }

    /**
     * Only the local player outside a portal scene counts; this stops the after-entities pass from
     * drawing them a second time.
     */
    public static void rendered(class_742 player) {
        if (player == class_310.method_1551().field_1724 && MagicPortalClient.scene() == null) {
            renderedLocal = true;
        }
    }

    /** When the model was last drawn on the given world, zero if never. */
    public static long lastDrawn(UUID id, String scene) {
        // One call turns on stamping for all later draws; keys are the member id and the world or
        // scene name joined by '@'.
        stampsWanted = true;
        return stamps.getOrDefault(id + "@" + scene, 0L);
    }

    public static Collection<UUID> members() {
        // A copy, so callers can iterate while the tick handler edits the map.
        return List.copyOf(crew.keySet());
    }

    /**
     * slot must be 0 to 5 in SLOTS order; an unknown id returns class_1799.field_8037.
     */
    public static class_1799 held(UUID id, int slot) {
        Appearance appearance = crew.get(id);
        if (appearance == null) {
            return class_1799.field_8037;
        } else {
            return appearance.gear[slot];
        }
    }

    public static void receive(class_2540 buffer, class_310 client) {
        // Wire order: ship string, member id, name string, invisible and sneaking flags, then six
        // int-length-prefixed gear blobs.
        String ship = string(buffer);
        UUID id = buffer.method_10790();
        String name = string(buffer);
        boolean invisible = buffer.readBoolean();
        boolean sneaking = buffer.readBoolean();
        byte[][] raw = new byte[6][];
        for (int i = 0; i < 6; i++) {
            int length = buffer.readInt();
            // A negative length, one over 16 000, or one longer than what remains drops the whole
            // packet before any crew state changes.
            if (length < 0 || length > 16_000 || length > buffer.readableBytes()) {
                return;
            }
            raw[i] = new byte[length];
            buffer.method_52979(raw[i]);
        }
        // The map is changed only on the client thread, where the tick and render handlers also
        // read it.
        client.execute(() -> {
            if (client.field_1687 == null) {
                return;
            }
            // Snapshots for a ship with no active route are ignored, and once 128 members are held
            // only existing ones are updated.
            if (MagicVoyageClient.route(ship) == null || crew.size() >= 128 && !crew.containsKey(id)) {
                return;
            }
            Appearance appearance = crew.computeIfAbsent(id, ignored -> new Appearance());
            appearance.ship = ship;
            appearance.name = name;
            appearance.invisible = invisible;
            appearance.sneaking = sneaking;
            appearance.received = System.currentTimeMillis();
            // Gear is replaced whole with each snapshot; an empty blob, an empty result or any
            // exception leaves class_1799.field_8037 in that slot.
            appearance.gear = new class_1799[6];
            for (int i = 0; i < 6; i++) {
                try {
                    // Each blob goes through class_2507.method_10629 with
                    // class_2505.method_53899(1L << 21), a limit of 2 097 152, then method_57360
                    // with the world's method_30349.
                    appearance.gear[i] = raw[i].length == 0 ? class_1799.field_8037
                            : class_1799.method_57360(client.field_1687.method_30349(),
                            class_2507.method_10629(new ByteArrayInputStream(raw[i]), class_2505.method_53899(1L << 21)))
                            .orElse(class_1799.field_8037);
                } catch (Exception bad) {
                    appearance.gear[i] = class_1799.field_8037;
                }
            }
        });
    }

    private static String string(class_2540 buffer) {
        // An int byte count, at most 512 and no more than remains, then that many UTF-8 bytes; a
        // bad length throws out of receive instead of returning.
        int length = buffer.readInt();
        if (length < 0 || length > 512 || length > buffer.readableBytes()) {
            throw new IllegalArgumentException("Crew string");
        }
        return buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
    }

    public static void register() {
        // Clearing is posted to the client thread like every other change to this state.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(MagicCrewRenderer::clear));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Members go when their ship loses its route or no snapshot came for over 3000 ms.
            crew.entrySet().removeIf(entry -> MagicVoyageClient.route(entry.getValue().ship) == null
                    || System.currentTimeMillis() - entry.getValue().received > 3_000L);
            // A proxy goes when its world was collected or its member was pruned just above, in
            // which case its entity is removed from that world with class_5529.field_26999.
            proxies.removeIf(proxy -> {
                class_638 world = proxy.world.get();
                if (world == null) {
                    return true;
                }
                if (!crew.containsKey(proxy.id)) {
                    world.method_2945(proxy.entityId, class_1297.class_5529.field_26999);
                    return true;
                }
                return false;
            });
            for (Map.Entry<UUID, Appearance> entry : crew.entrySet()) {
                ShipPacketHandler.PassengerPosCache cache = ShipRegistry.otherPlayersPositions.get(entry.getKey());
                // A member with no cached ship-relative position keeps its last values and age.
                if (cache == null || cache.targetRelativePosition == null) {
                    continue;
                }
                Appearance appearance = entry.getValue();
                // The captain's snapshot sits one block higher than where the model stands.
                class_243 target = cache.targetRelativePosition.method_1031(0.0, cache.isCaptain ? -1.0 : 0.0, 0.0);
                // The first sighting sets previous and current both to target, so the first frame
                // draws with no blend.
                appearance.previous = appearance.current == null ? target : appearance.current;
                // A method_1025 result above 64.0 snaps current to target; otherwise current is
                // blended toward target by 0.5, and previous keeps the old current for the
                // per-frame blend.
                appearance.current = appearance.current == null || target.method_1025(appearance.current) > 64.0
                        ? target : appearance.current.method_35590(target, 0.5);
                appearance.heading = cache.targetYaw;
                appearance.pitch = cache.targetPitch;
                appearance.age++;
            }
        });
        WorldRenderEvents.START.register(context -> {
            // Only frames outside a portal scene reset renderedLocal and spend a debug frame.
            if (MagicPortalClient.scene() == null) {
                renderedLocal = false;
                if (debugFrames > 0) {
                    debugFrames--;
                }
            }
        });
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            class_310 client = class_310.method_1551();
            if (client.field_1724 == null || client.field_1687 == null) {
                return;
            }
            String scene = MagicPortalClient.scene();
            // delta drives both the ship pose and the previous-to-current blend.
            float delta = context.tickCounter().method_60637(false);
            class_243 camera = context.camera().method_19326();
            class_4597.class_4598 immediate = client.method_22940().method_23000();
            for (Map.Entry<UUID, Appearance> entry : crew.entrySet()) {
                Appearance appearance = entry.getValue();
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(appearance.ship);
                MagicVoyageClient.Route route = MagicVoyageClient.route(appearance.ship);
                boolean local = entry.getKey().equals(client.field_1724.method_5667());
                // Invisible members and those lacking a ship, a route or a first position are not
                // drawn.
                if (ship == null || route == null || appearance.current == null || appearance.invisible) {
                    if (local && scene == null && debugFrames > 0) {
                        dbg("\u043f\u0440\u043e\u043f\u0443\u0441\u043a: \u043a\u043e\u0440\u0430\u0431\u043b\u044c "
                                + (ship != null) + ", \u043c\u0430\u0440\u0448\u0440\u0443\u0442 " + (route != null)
                                + ", \u043f\u043e\u0437\u0438\u0446\u0438\u044f " + (appearance.current != null)
                                + ", \u043d\u0435\u0432\u0438\u0434\u0438\u043c " + appearance.invisible);
                    }
                    continue;
                }
                // When the camera mode reports method_31034, the local player's own model is
                // skipped.
                if (local && scene == null && client.field_1690.method_31044().method_31034()) {
                    dbg("\u043f\u0435\u0440\u0432\u043e\u0435 \u043b\u0438\u0446\u043e");
                    continue;
                }
                MagicVoyageClient.RenderPose pose = MagicVoyageClient.renderPose(ship, delta);
                if (pose == null) {
                    if (local && debugFrames > 0) {
                        dbg("\u043d\u0435\u0442 \u043f\u043e\u0437\u044b (\u0441\u0446\u0435\u043d\u0430 "
                                + scene + ")");
                    }
                    continue;
                }
                // Everyone else is drawn between the last two tick positions by the partial tick.
                class_243 relative = appearance.previous.method_35590(appearance.current, delta);
                if (local) {
                    // The local player follows the latest snapshot directly, without interpolation.
                    ShipPacketHandler.PassengerPosCache cache = ShipRegistry.otherPlayersPositions.get(entry.getKey());
                    if (cache != null && cache.targetRelativePosition != null) {
                        relative = cache.targetRelativePosition.method_1031(0.0, cache.isCaptain ? -1.0 : 0.0, 0.0);
                    }
                }
                // Members more than 0.8 blocks on the cut-away side are skipped: cutZ 4, keep 1, z
                // 3 gives (3-4)*1 = -1 < -0.8, skipped, while z 3.5 gives -0.5 and is drawn
                // clipped; keep 0 makes the product 0, so nobody is skipped.
                if ((relative.field_1350 - pose.cutZ()) * pose.keep() < -0.8) {
                    if (local && scene == null && debugFrames > 0) {
                        dbg(String.format(Locale.ROOT,
                                "\u0437\u0430 \u0441\u0440\u0435\u0437\u043e\u043c: z=%.2f cut=%.2f keep=%d",
                                relative.field_1350, pose.cutZ(), pose.keep()));
                    }
                    continue;
                }
                // A player the world already has is drawn by the normal renderer.
                class_742 player = scene == null ? (class_742) client.field_1687.method_18470(entry.getKey()) : null;
                if (player != null) {
                    if (local && debugFrames > 0) {
                        dbg(String.format(Locale.ROOT, "\u0432\u0430\u043d\u0438\u043b\u044c, cut=%.2f keep=%d",
                                pose.cutZ(), pose.keep()));
                    }
                    continue;
                }
                if (player == null) {
                    // In a portal scene the current world holds the entity; otherwise it lives in
                    // the ghost of whichever route end the client is not in.
                    class_638 owner = scene != null ? client.field_1687
                            : MagicPortalClient.ghost(MagicVoyageClient.world.equals(route.source())
                            ? route.destination() : route.source());
                    if (owner == null) {
                        continue;
                    }
                    // An entity the owner already has under this id is reused, so one proxy is
                    // made per member and world.
                    player = (class_742) owner.method_18470(entry.getKey());
                    if (player == null) {
                        // The profile comes from the player list entry if there is one, else from
                        // the id and the snapshot name.
                        class_640 listed = client.method_1562().method_2871(entry.getKey());
                        GameProfile profile = listed == null ? new GameProfile(entry.getKey(), appearance.name)
                                : listed.method_2966();
                        player = new class_745(owner, profile);
                        // The id and world are recorded so the tick handler or clear can remove
                        // the entity later.
                        player.method_5838(nextEntityId--);
                        owner.method_53875(player);
                        proxies.add(new Proxy(entry.getKey(), player.method_5628(), new WeakReference<>(owner)));
                    }
                    // Gear and sneaking are copied onto the entity each frame from the latest
                    // snapshot.
                    for (int i = 0; i < 6; i++) {
                        player.method_5673(SLOTS[i], appearance.gear[i]);
                    }
                    player.method_5660(appearance.sneaking);
                    // Advance the walking animation once per received tick.
                    if (player.field_6012 != appearance.age) {
                        player.field_42108.method_48568((float) Math.min(1.0,
                                appearance.current.method_1022(appearance.previous) * 4.0), 0.4F);
                        // Storing age marks this tick as done, so later frames in the same tick
                        // skip the animation step.
                        player.field_6012 = appearance.age;
                    }
                }
                // Rotates the ship-relative offset by the pose yaw and adds the pose position,
                // leaving y unrotated; yaw 90 turns (0,0,-1) into (+1,0,0).
                double angle = Math.toRadians(pose.yaw());
                class_243 at = pose.position().method_1031(
                        relative.field_1352 * Math.cos(angle) - relative.field_1350 * Math.sin(angle),
                        relative.field_1351,
                        relative.field_1352 * Math.sin(angle) + relative.field_1350 * Math.cos(angle));
                // A model whose method_1025 to the camera is below 0.1 is skipped.
                if (at.method_1025(camera) < 0.1) {
                    if (local && scene == null) {
                        dbg("\u043a\u0430\u043c\u0435\u0440\u0430 \u0432\u043d\u0443\u0442\u0440\u0438 \u043c\u043e\u0434\u0435\u043b\u0438");
                    }
                    continue;
                }
                // Rotation and position are saved here and restored in finally, so the entity's
                // own state is unchanged after the draw even if rendering throws.
                float oldYaw = player.method_36454();
                float oldPitch = player.method_36455();
                float oldBody = player.field_6283;
                float oldHead = player.field_6241;
                float oldPrevYaw = player.field_5982;
                float oldPrevPitch = player.field_6004;
                float oldPrevBody = player.field_6220;
                float oldPrevHead = player.field_6259;
                class_243 old = player.method_19538();
                player.method_33574(at);
                player.method_36456(pose.yaw() + appearance.heading);
                // Each previous-frame angle is set equal to its current one, so any blending
                // between them by delta yields the same angle.
                player.field_5982 = player.method_36454();
                player.method_36457(appearance.pitch);
                player.field_6004 = appearance.pitch;
                player.field_6259 = player.field_6241 = player.field_6220 = player.field_6283 = player.method_36454();
                // Built against the same pose and camera as the placement; keep 0 draws straight
                // into immediate.
                MagicClippedConsumers clip = pose.keep() == 0 ? null
                        : new MagicClippedConsumers(immediate, pose.position(), camera, pose.yaw(), pose.cutZ(),
                        pose.keep());
                try {
                    // With manual raised, suppressNormal and clipFor, if reached during this draw,
                    // return false and null.
                    manual = true;
                    int light = class_761.method_23794(client.field_1687, player.method_24515());
                    // The world light at the entity's position is combined with the ship's block
                    // light there.
                    light = ShipEntityLight.enhanceLightmap(light, ShipEntityLight.getShipBlockLight(player));
                    client.method_1561().method_3954(player, at.field_1352 - camera.field_1352,
                            at.field_1351 - camera.field_1351, at.field_1350 - camera.field_1350,
                            player.method_36454(), delta, context.matrixStack(), clip == null ? immediate : clip,
                            light);
                    // The clip wraps immediate, so it is finished before immediate is flushed by
                    // method_22993.
                    if (clip != null) {
                        clip.finish();
                    }
                    immediate.method_22993();
                    // In a portal scene the stamp is keyed to the scene name instead of the voyage
                    // world.
                    if (stampsWanted) {
                        stamps.put(entry.getKey() + "@" + (scene == null ? MagicVoyageClient.world : scene),
                                System.nanoTime());
                    }
                    if (local && scene == null) {
                        if (debugFrames > 0) {
                            dbg(String.format(Locale.ROOT,
                                    "\u043d\u0430\u0440\u0438\u0441\u043e\u0432\u0430\u043d at=(%.2f,%.2f,%.2f) rel=(%.2f,%.2f,%.2f) cut=%.2f keep=%d \u0441\u0432\u0435\u0442=%d",
                                    at.field_1352, at.field_1351, at.field_1350,
                                    relative.field_1352, relative.field_1351, relative.field_1350,
                                    pose.cutZ(), pose.keep(), light));
                        }
                        // Jitter logging covers only the local player outside a portal scene.
                        jitter(route, pose, at, camera, delta);
                    }
                } finally {
                    manual = false;
                    player.method_33574(old);
                    player.method_36456(oldYaw);
                    player.method_36457(oldPitch);
                    player.field_6283 = oldBody;
                    player.field_6241 = oldHead;
                    player.field_5982 = oldPrevYaw;
                    player.field_6004 = oldPrevPitch;
                    player.field_6220 = oldPrevBody;
                    player.field_6259 = oldPrevHead;
                }
            }
            // While crossing, the local player is not in the crew list; draw them here if nothing else did.
            if (!renderedLocal && MagicVoyageClient.crossing() && scene == null
                    && !crew.containsKey(client.field_1724.method_5667()) && !client.field_1724.method_5767()
                    && !client.field_1690.method_31044().method_31034()) {
                // Drawn at the entity's own position with plain world light and no clip.
                class_746 self = client.field_1724;
                class_243 at = self.method_19538();
                client.method_1561().method_3954(self, at.field_1352 - camera.field_1352,
                        at.field_1351 - camera.field_1351, at.field_1350 - camera.field_1350,
                        self.method_36454(), delta, context.matrixStack(), immediate,
                        class_761.method_23794(client.field_1687, self.method_24515()));
                immediate.method_22993();
            }
        });
    }

    private static void clear() {
        // Every proxy still reachable is removed from its world before the list is emptied;
        // stampsWanted keeps its value.
        crew.clear();
        stamps.clear();
        for (Proxy proxy : proxies) {
            class_638 world = proxy.world.get();
            if (world != null) {
                world.method_2945(proxy.entityId, class_1297.class_5529.field_26999);
            }
        }
        proxies.clear();
    }
}

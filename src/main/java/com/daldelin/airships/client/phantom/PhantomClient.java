/*
 * Keeps the client's picture of phantom vessels, which are ships the server moves in hidden
 * crossings, and runs the client side of that crossing handshake. receive parses versioned binary
 * packets that can arrive off the client thread, then passes snapshots, map opens, morph data and
 * shifts to the client thread through client.execute. The end-of-tick handler expires old
 * snapshots, advances each local arrival cover and sends cover and arrival acknowledgements tagged
 * with the vessel's token. A server teleport that lands while the player is aboard a dense,
 * covering vessel is held by deferTeleport and replayed by releaseTeleport. afterTeleport then
 * restores the look and motion saved before the crossing.
 */
package com.daldelin.airships.client.phantom;

import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.network.ShipPayloads;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipPositionPipeline;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.phantom.PhantomArrivalCover;
import com.daldelin.airships.phantom.PhantomRules;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2708;
import net.minecraft.class_310;
import net.minecraft.class_5944;
import net.minecraft.class_746;

public final class PhantomClient {
    /**
     * Snapshots keyed by vessel id. Each kind 0 packet replaces an entry with a fresh State, and
     * shift and the tick handler edit entries in place; all of these run on the client thread.
     */
    public static final Map<String, State> states = new HashMap<>();
    private static int helloTicks;
    private static boolean hello;
    /**
     * The held teleport packet and the nanoTime it was held at; at most one is kept, so a newer
     * one replaces it.
     */
    private static class_2708 deferredTeleport;
    private static long deferredAt;
    /**
     * nanoTime deadline for the expected teleport; 0 means no wait is active, which
     * releaseTeleport and afterTeleport both test.
     */
    private static long awaitingUntil;
    /**
     * Token of the last shift that carried the local player; deferTeleport no longer holds
     * teleports for that vessel's crossing.
     */
    private static long shiftedToken;
    /**
     * Set only while releaseTeleport replays a packet, so deferTeleport lets that replay through
     * instead of holding it again.
     */
    private static boolean replayingTeleport;
    private static float crossingYaw;
    private static float crossingPitch;
    private static class_243 crossingVelocity = class_243.field_1353;

    /**
     * One server snapshot plus client-side bookkeeping; the fields after waterY are filled in
     * locally rather than read from the packet.
     */
    public static final class State {
        public String id;
        public String world;
        /**
         * Identifies one crossing; acks echo it, and shift ignores a packet whose token differs.
         */
        public long token;
        public boolean dark;
        public boolean mist;
        public int phase;
        public int age;
        public int wakeAge;
        public class_243 at;
        public class_243 wake;
        public double yaw;
        public double waterY;
        public double mistFrom;
        public double mistTarget;
        public long mistChanged;
        public PhantomRules.Bounds hull;
        public PhantomRules.Bounds fogFrom;
        public long fogChanged;
        /**
         * nanoTime when the snapshot arrived; it drives ticks() and the ten-second expiry.
         */
        public long received;
        public boolean coverSent;
        public boolean arrivalSent;
        public int coveredFrames;
        public int loadedTicks;
        public long nextArrivalAck;
        public PhantomArrivalCover arrival;

        /**
         * Extrapolates the server age by counting 50 ms as one tick, e.g. age 10 received 100 ms
         * ago gives 12.0.
         */
        public double ticks() {
            return age + (System.nanoTime() - received) / 5.0e7d;
        }

        /**
         * The stronger of the phase-driven density and the local arrival cover's density, so
         * either one can hold the cover up.
         */
        public double density() {
            return Math.max(PhantomRules.density(phase, ticks()),
                    arrival == null ? 0 : arrival.density(System.nanoTime()));
        }

        /**
         * Eases from mistFrom to mistTarget over two seconds of wall time, using
         * PhantomRules.smooth on the 0..1 fraction of that time.
         */
        public double mistAmount() {
            return mistFrom + (mistTarget - mistFrom)
                    * PhantomRules.smooth((System.nanoTime() - mistChanged) / 2.0e9d);
        }

        /**
         * Interpolates each of the six bounds from fogFrom towards hull with the same two-second
         * ease; with no start bounds it returns the hull itself.
         */
        public PhantomRules.Bounds fogBounds() {
            if (fogFrom == null) return hull;
            double t = PhantomRules.smooth((System.nanoTime() - fogChanged) / 2.0e9d);
            return new PhantomRules.Bounds(
                    fogFrom.minX() + (hull.minX() - fogFrom.minX()) * t,
                    fogFrom.minY() + (hull.minY() - fogFrom.minY()) * t,
                    fogFrom.minZ() + (hull.minZ() - fogFrom.minZ()) * t,
                    fogFrom.maxX() + (hull.maxX() - fogFrom.maxX()) * t,
                    fogFrom.maxY() + (hull.maxY() - fogFrom.maxY()) * t,
                    fogFrom.maxZ() + (hull.maxZ() - fogFrom.maxZ()) * t);
        }
    }

    /**
     * Lets send write the version byte first and then the caller's body.
     */
    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    private PhantomClient() {
    }

    // Drops all vessel state; always runs on the client thread.
    public static void clearWorld() {
        class_310 client = class_310.method_1551();
        // Off the client thread the call reschedules itself on that thread and returns at once.
        if (!client.method_18854()) {
            client.execute(PhantomClient::clearWorld);
            return;
        }
        states.clear();
        deferredTeleport = null;
        shiftedToken = 0;
        awaitingUntil = 0;
        replayingTeleport = false;
        crossingVelocity = class_243.field_1353;
        PhantomMap.clear();
        PhantomCrew.clear();
        PhantomMorph.clear();
        PhantomFog.clearWorld();
    }

    // Drops one vessel's snapshot together with its morph and crew data.
    public static void forget(String id) {
        // Leaves any held teleport and the saved crossing look untouched.
        states.remove(id);
        PhantomMorph.forget(id);
        PhantomCrew.forget(id);
    }

    public static boolean has(String id) {
        return states.containsKey(id);
    }

    // True while the arrival cover is still showing or the vessel's phase needs it kept.
    public static boolean keep(String id) {
        // Because && binds tighter than ||, the density test applies only to GATHER; ARRIVED,
        // REVEAL and COVERED keep the vessel whatever their density.
        State state = states.get(id);
        return state != null
                && ((state.arrival != null && state.arrival.density(System.nanoTime()) > 0)
                || state.phase == PhantomRules.ARRIVED
                || state.phase == PhantomRules.REVEAL
                || state.phase == PhantomRules.COVERED
                || state.phase == PhantomRules.GATHER && state.density() > 0.99);
    }

    /**
     * The join handler restarts the hello countdown, so each connection greets the server again
     * after 20 ticks.
     */
    public static void register() {
        PhantomFog.register();
        PhantomMap.register();
        PhantomCrew.register();
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            hello = false;
            helloTicks = 0;
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            clearWorld();
            hello = false;
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Nothing below runs without both a player and a world.
            if (client.field_1724 == null || client.field_1687 == null) return;
            PhantomMorph.tick();
            // Stop waiting for the teleport once its deadline has passed.
            if (awaitingUntil != 0 && System.nanoTime() > awaitingUntil) awaitingUntil = 0;
            // A deferred teleport is released after at most one second.
            if (deferredTeleport != null && System.nanoTime() - deferredAt > 1_000_000_000L) {
                releaseTeleport(client);
            }
            // After hello is set the short circuit stops the counter. While the channel cannot
            // send, the check repeats every tick after the twentieth.
            if (!hello && ++helloTicks >= 20) {
                // Greet the server once it accepts the phantom channel.
                if (ClientPlayNetworking.canSend(ShipPayloads.PhantomPayload.ID)) {
                    send(out -> out.writeByte(PhantomRules.HELLO));
                    hello = true;
                }
            }
            // Drop snapshots older than ten seconds unless we are aboard a vessel that is
            // still covered or crossing.
            states.entrySet().removeIf(entry -> System.nanoTime() - entry.getValue().received > 10_000_000_000L
                    && (!aboard(client, entry.getValue())
                    || entry.getValue().arrival == null && entry.getValue().phase != PhantomRules.COVERED
                    && entry.getValue().phase != PhantomRules.ARRIVED));
            // Vessels the player is not aboard lose their local arrival cover at once.
            for (State state : states.values()) {
                if (!aboard(client, state)) {
                    state.arrival = null;
                    continue;
                }
                // The cover ack goes out once per token, only after full density and at least
                // three covered frames; coverSent survives new snapshots with the same token.
                if (!state.coverSent && (state.phase == PhantomRules.GATHER || state.phase == PhantomRules.COVERED)
                        && state.density() > 0.999 && state.coveredFrames >= 3) {
                    ack(state, PhantomRules.COVER_ACK);
                    state.coverSent = true;
                }
                long now = System.nanoTime();
                if (state.arrival != null) {
                    // The cover is told whether the scene is ready and whether the server phase
                    // has moved on to REVEAL or IDLE.
                    state.arrival.tick(ready(client, state),
                            state.phase == PhantomRules.REVEAL || state.phase == PhantomRules.IDLE, now);
                    // While ARRIVED and ready, the arrival ack repeats at most once per second;
                    // shift zeroes nextArrivalAck, so the first ack can go out on the first ready
                    // tick.
                    if (state.phase == PhantomRules.ARRIVED && state.arrival.ready()
                            && now >= state.nextArrivalAck) {
                        ack(state, PhantomRules.ARRIVAL_ACK);
                        state.arrivalSent = true;
                        state.nextArrivalAck = now + 1_000_000_000L;
                    }
                    // The cover is dropped only after the server has moved past the arrival and
                    // the cover has fully faded.
                    if ((state.phase == PhantomRules.REVEAL || state.phase == PhantomRules.IDLE)
                            && state.arrival.density(now) == 0) state.arrival = null;
                }
            }
        });
    }

    /**
     * Returns true when the packet is now held. That happens only on the client thread, outside a
     * replay, and while the player is aboard a GATHER or COVERED vessel above 0.95 density whose
     * token is not the one already shifted.
     */
    public static boolean deferTeleport(class_2708 packet) {
        class_310 client = class_310.method_1551();
        if (!client.method_18854() || replayingTeleport) return false;
        for (State state : states.values()) {
            if (state.token != shiftedToken
                    && (state.phase == PhantomRules.GATHER
                    || state.phase == PhantomRules.COVERED)
                    && state.density() > .95 && aboard(client, state)) {
                deferredTeleport = packet;
                deferredAt = System.nanoTime();
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the held packet before replaying it. A hold ends after one second in the tick
     * handler, on an IDLE or REVEAL snapshot, or when a shift carries the local player.
     */
    private static void releaseTeleport(class_310 client) {
        class_2708 packet = deferredTeleport;
        deferredTeleport = null;
        if (packet == null || client.method_1562() == null) return;
        // No shift has started the wait yet, so capture the look and motion now.
        if (awaitingUntil == 0 && client.field_1724 != null) {
            crossingYaw = client.field_1724.method_36454();
            crossingPitch = client.field_1724.method_36455();
            crossingVelocity = client.field_1724.method_18798();
            awaitingUntil = System.nanoTime() + 1_000_000_000L;
        }
        // The flag is cleared in finally so a throwing handler cannot leave deferTeleport
        // disabled.
        replayingTeleport = true;
        try {
            client.method_1562().method_11157(packet);
        } finally {
            replayingTeleport = false;
        }
    }

    public static boolean awaitingTeleport() {
        return System.nanoTime() < awaitingUntil;
    }

    /**
     * Acts once per wait, since it zeroes awaitingUntil first. Both older position fields on each
     * axis are set to the current position before the saved look and velocity are applied.
     */
    public static void afterTeleport() {
        if (awaitingUntil == 0) return;
        awaitingUntil = 0;
        ShipPositionPipeline.resetForWorldTeleport();
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return;
        player.field_6014 = player.field_6038 = player.method_23317();
        player.field_6036 = player.field_5971 = player.method_23318();
        player.field_5969 = player.field_5989 = player.method_23321();
        // Snap every rotation field to the saved look.
        player.method_36456(crossingYaw);
        player.field_5982 = crossingYaw;
        player.field_6220 = player.field_6283 = player.field_6259 = player.field_6241 = crossingYaw;
        player.method_36457(crossingPitch);
        player.field_6004 = crossingPitch;
        // Restore the velocity saved before the crossing.
        player.method_18799(crossingVelocity);
    }

    /**
     * Moves the player's offset from the vessel centre into the hull's frame by rotating it by
     * -yaw, then tests it against the hull with the extra arguments 2 and 6.
     */
    static boolean aboard(class_310 client, State state) {
        if (client.field_1724 == null) return false;
        class_243 offset = client.field_1724.method_19538().method_1020(state.at);
        return state.hull.contains(new PhantomRules.Point(offset.field_1352, offset.field_1351, offset.field_1350)
                        .rotate(-state.yaw),
                2, 6);
    }

    /**
     * Ready means the ship is registered and its mesh is not dirty. Its control point must also be
     * within a method_1025 measure of 1 of the snapshot position, every chunk in the visible
     * window around the placed hull grown by 16 must be loaded, and at least three covered frames
     * must have passed.
     */
    private static boolean ready(class_310 client, State state) {
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(state.id);
        if (ship == null || ship.meshDirty || ship.controlPoint == null
                || ship.controlPoint.method_1025(state.at) > 1) return false;
        PhantomRules.Bounds bounds = state.hull.at(new PhantomRules.Point(
                state.at.field_1352, state.at.field_1351, state.at.field_1350), state.yaw).expand(16);
        PhantomRules.ChunkWindow chunks = PhantomRules.visibleChunks(bounds, new PhantomRules.Point(
                        client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321()),
                client.field_1690.method_38521());
        for (int x = chunks.minX(); x <= chunks.maxX(); x++)
            for (int z = chunks.minZ(); z <= chunks.maxZ(); z++)
                if (!client.field_1687.method_2935().method_12123(x, z)) return false;
        return state.coveredFrames >= 3;
    }

    public static void hullUniforms(class_5944 shader, String id) {
        PhantomMorph.uniforms(shader, id);
    }

    /**
     * Layout: version byte, kind byte and UTF id, then a kind-specific body. Kind 0 is a snapshot,
     * 1 opens the map, 2 is a shift and 3 is morph data; other kinds are ignored. The buffer is
     * copied to an array first so parsing never touches it again.
     */
    public static void receive(class_2540 buffer, class_310 client) {
        // Ignore oversized packets.
        if (buffer.readableBytes() > 32_768) return;
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.method_52979(bytes);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // A packet with another protocol version is dropped silently.
            if (in.readUnsignedByte() != PhantomRules.VERSION) return;
            int kind = in.readUnsignedByte();
            String id = in.readUTF();
            if (id.length() > 64) return;
            if (kind == 0) {
            State state = new State();
            state.id = id;
            state.world = in.readUTF();
            state.token = in.readLong();
            state.dark = in.readBoolean();
            state.mist = in.readBoolean();
            state.phase = in.readUnsignedByte();
            state.age = in.readInt();
            state.at = read(in);
            state.yaw = in.readDouble();
            // Hull bounds are read as min x, y, z and then max x, y, z, relative to the vessel
            // centre.
            state.hull = new PhantomRules.Bounds(in.readDouble(), in.readDouble(), in.readDouble(),
                    in.readDouble(), in.readDouble(), in.readDouble());
            state.waterY = in.readDouble();
            // A boolean flag says whether a wake position and its age follow.
            if (in.readBoolean()) {
                state.wake = read(in);
                state.wakeAge = in.readInt();
            }
            state.received = System.nanoTime();
                // Phases above REVEAL, negative ages, and non-finite positions or yaws are
                // rejected before anything is scheduled.
                if (state.phase > PhantomRules.REVEAL || state.age < 0 || !finite(state.at)
                        || !Double.isFinite(state.yaw)) return;
                client.execute(() -> {
                    // Only accept snapshots for the world we are currently in.
                    if (client.field_1687 == null || !client.field_1687.method_27983().method_29177()
                            .toString().equals(state.world)) return;
                    State old = states.get(id);
                    // A changed hull starts its fog animation from wherever the old fog currently
                    // is, so the fog never jumps; a first snapshot starts from its own hull.
                    state.fogFrom = old == null ? state.hull : old.fogBounds();
                    state.fogChanged = state.received;
                    // An unchanged hull keeps the fog animation that is already running.
                    if (old != null && old.hull.equals(state.hull)) {
                        state.fogFrom = old.fogFrom;
                        state.fogChanged = old.fogChanged;
                    }
                    // Mist fades in only when the vessel is both dark and misty.
                    state.mistTarget = state.dark && state.mist ? 1 : 0;
                    state.mistChanged = state.received;
                    if (old != null) {
                        state.arrival = old.arrival;
                        state.mistFrom = old.mistAmount();
                        // With an unchanged target the fade already running keeps its start and
                        // clock; a new target fades from the old current amount.
                        if (old.mistTarget == state.mistTarget) {
                            state.mistFrom = old.mistFrom;
                            state.mistChanged = old.mistChanged;
                        }
                    }
                    // Within the same token, ack and readiness progress carries over; a new token
                    // starts from the defaults so acks go out again.
                    if (old != null && old.token == state.token) {
                        state.coverSent = old.coverSent;
                        state.arrivalSent = old.arrivalSent;
                        state.coveredFrames = old.coveredFrames;
                        state.loadedTicks = old.loadedTicks;
                        state.nextArrivalAck = old.nextArrivalAck;
                    }
                    // A new token, or a restart from phase 0, snaps the ship straight to the
                    // snapshot position instead of smoothing towards it.
                    if ((state.phase == PhantomRules.GATHER || state.phase == PhantomRules.TRANSFORM)
                            && (old == null || old.token != state.token || old.phase == PhantomRules.IDLE)) {
                        var ship = ShipRegistry.ships.get(id);
                        if (ship != null) {
                            ship.snapMagicPosition(state.at, state.yaw);
                            // When the local player is aboard, the position pipeline is reset too,
                            // so the snap does not look like motion.
                            if (aboard(client, state)) ShipPositionPipeline.resetForWorldTeleport();
                        }
                    }
                    states.put(id, state);
                    // Once the vessel has reached IDLE or REVEAL, a teleport still held is
                    // released.
                    if (deferredTeleport != null && (state.phase == PhantomRules.IDLE
                            || state.phase == PhantomRules.REVEAL)) releaseTeleport(client);
                });
                return;
            }
            if (kind == 1) {
                client.execute(() -> PhantomMap.open(id));
                return;
            }
            if (kind != 2) {
                if (kind == 3) PhantomMorph.receive(in, client, id);
                return;
            }
            // Shift body: token, source and destination positions, crew count, then each UUID as
            // two longs.
            long token = in.readLong();
            class_243 from = read(in);
            class_243 to = read(in);
            int n = in.readInt();
            // Reject bad crew counts and non-finite positions.
            if (n < 0 || n > 200 || !finite(from) || !finite(to)) return;
            Set<UUID> crew = new HashSet<>();
            // Duplicate UUIDs collapse in the set.
            for (int i = 0; i < n; i++) crew.add(new UUID(in.readLong(), in.readLong()));
            client.execute(() -> shift(client, id, token, from, to, crew));
        } catch (IOException | IllegalArgumentException exception) {
            DaldelinAirshipsClient.LOGGER.warn("Invalid phantom vessel packet: {}", exception.toString());
        }
    }

    /**
     * Runs on the client thread. It is ignored unless a snapshot with the same token exists, which
     * ties the move to that crossing.
     */
    private static void shift(class_310 client, String id, long token, class_243 from,
                              class_243 to, Set<UUID> crew) {
        if (client.field_1687 == null || client.field_1724 == null) return;
        State state = states.get(id);
        if (state == null || state.token != token) return;
        class_243 delta = to.method_1020(from);
        // Move the hull to the destination.
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
        if (ship != null) {
            // Only the position moves; the ship keeps its current yaw.
            ship.snapMagicPosition(to, ship.yaw);
            ship.lastUpdateTime = System.currentTimeMillis();
        }
        for (UUID uuid : crew) {
            class_1657 player = client.field_1687.method_18470(uuid);
            if (player == null) continue;
            // Carry each crew member by the shift; other players follow the ship pipeline's pose.
            class_243 at = player.method_19538().method_1019(delta);
            if (player != client.field_1724) {
                ShipPositionPipeline.PositionResult pose = ShipPositionPipeline.getPlayerWorldPosition(
                        uuid, 1, false);
                if (pose != null) at = pose.worldPos;
                // A player already nearer the destination stays where they are.
                else if (player.method_19538().method_1025(to) < player.method_19538().method_1025(from))
                    at = player.method_19538();
            }
            // Setting the previous-position fields to the new spot as well keeps the move from
            // being treated as motion.
            player.method_33574(at);
            player.field_6014 = player.field_6038 = at.field_1352;
            player.field_6036 = player.field_5971 = at.field_1351;
            player.field_5969 = player.field_5989 = at.field_1350;
        }
        PhantomCrew.capture(client, id, crew);
        // Recording shiftedToken stops deferTeleport from holding the teleport for this crossing.
        if (crew.contains(client.field_1724.method_5667())) {
            // Save the look and motion to restore once the teleport lands.
            crossingYaw = client.field_1724.method_36454();
            crossingPitch = client.field_1724.method_36455();
            crossingVelocity = client.field_1724.method_18798();
            shiftedToken = token;
            awaitingUntil = System.nanoTime() + 1_000_000_000L;
            ShipPositionPipeline.resetForWorldTeleport();
        }
        // Restarts the snapshot as a fresh ARRIVED phase at the destination, with the wake left at
        // the source and arrival bookkeeping cleared.
        state.wake = from;
        state.wakeAge = 0;
        state.at = to;
        state.phase = PhantomRules.ARRIVED;
        state.age = 0;
        state.received = System.nanoTime();
        state.loadedTicks = 0;
        state.coveredFrames = 0;
        state.arrivalSent = false;
        state.nextArrivalAck = 0;
        // We are in the crew: show the arrival cover locally and release any held teleport.
        if (crew.contains(client.field_1724.method_5667())) {
            state.arrival = new PhantomArrivalCover();
            releaseTeleport(client);
        }
    }

    private static boolean finite(class_243 point) {
        return Double.isFinite(point.field_1352) && Double.isFinite(point.field_1351)
                && Double.isFinite(point.field_1350);
    }

    private static class_243 read(DataInputStream in) throws IOException {
        return new class_243(in.readDouble(), in.readDouble(), in.readDouble());
    }

    /**
     * Block coordinates become block centres, e.g. x 10 is sent as 10.5.
     */
    public static void navigate(String id, int x, int z) {
        send(out -> {
            out.writeByte(PhantomRules.NAVIGATE);
            out.writeUTF(id);
            out.writeDouble(x + .5);
            out.writeDouble(z + .5);
        });
    }

    /**
     * Ack body: action byte, vessel id and the token being acknowledged.
     */
    static void ack(State state, int action) {
        send(out -> {
            out.writeByte(action);
            out.writeUTF(state.id);
            out.writeLong(state.token);
        });
    }

    /**
     * Writing to an in-memory stream is not expected to fail, but any IOException is rethrown
     * unchecked rather than ignored.
     */
    private static void send(Writer writer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(PhantomRules.VERSION);
            writer.write(out);
            ClientPlayNetworking.send(new ShipPayloads.PhantomPayload(bytes.toByteArray()));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

}

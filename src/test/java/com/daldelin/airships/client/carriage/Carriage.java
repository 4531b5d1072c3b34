/*
 * Acts as the server for one carriage inside the test JVM. Its mutable fields feed snapshot, which
 * wraps them in a CarriageWire.Snapshot at height 64. deliver hands those bytes, or motion,
 * control and removal payloads, to ClientPlayNetworking on a named channel. Tests call boot first.
 * sent and actions read back what the client sent after an index of ClientPlayNetworking.SENT that
 * the caller records before acting.
 */
package com.daldelin.airships.client.carriage;

import com.daldelin.airships.carriage.CarriageControlWire;
import com.daldelin.airships.carriage.CarriageGeometry.Pose;
import com.daldelin.airships.carriage.CarriageGeometry.Vec;
import com.daldelin.airships.carriage.CarriageLayout;
import com.daldelin.airships.carriage.CarriageMotionWire;
import com.daldelin.airships.carriage.CarriageRig;
import com.daldelin.airships.carriage.CarriageState;
import com.daldelin.airships.carriage.CarriageWire;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;

import stubs.ClientHost;

/** The server's side of one carriage, its payloads built with the mod's own wire encoders. */
final class Carriage {
    /**
     * A random id keeps carriages from different tests apart in the ShipRegistry they share.
     */
    final String id = UUID.randomUUID().toString();
    final CarriageState state = new CarriageState();
    /**
     * The default spot, 8.5 and 14.5, is six blocks south of where boot stands the player.
     */
    double x = 8.5, z = 14.5, yaw, speed;
    boolean access = true;
    List<CarriageWire.Seat> seats = List.of();

    Carriage(String model) {
        state.model = model;
    }

    /** Boots (once) and stands the player at 8.5 64 8.5 looking south. */
    static class_310 boot() {
        class_310 client = ClientHost.boot();
        run("move 8.5 64 8.5", "look 0 0");
        return client;
    }

    static void run(String... lines) {
        ClientHost.run(List.of(lines));
    }

    static UUID me() {
        return class_310.method_1551().field_1724.method_5667();
    }

    static CarriageWire.Seat bench(UUID player, int seat) {
        // A bench seat sits at the layout's passenger-seat feet with the last flag false. driver
        // differs in using the dilizhans driver position and setting that flag, which the client
        // test reads back as captain.
        return new CarriageWire.Seat(player, CarriageLayout.passengerSeat(seat).feet(), 0, false);
    }

    static CarriageWire.Seat driver(UUID player) {
        return new CarriageWire.Seat(player, CarriageLayout.DILIZHANS.driver, 0, true);
    }

    /** What the mod sent on a channel since SENT held {@code from} payloads. */
    static List<byte[]> sent(String channel, int from) {
        var all = ClientPlayNetworking.SENT;
        // from is a size of SENT taken earlier; a value past the current size makes subList throw.
        return all.subList(from, all.size()).stream().filter(s -> s.id().toString().equals(channel))
                .map(ClientPlayNetworking.Sent::bytes).toList();
    }

    /** The carriage actions among them. */
    static List<CarriageWire.Action> actions(int from) throws IOException {
        List<CarriageWire.Action> out = new ArrayList<>();
        // Each payload on the carriage channel is parsed as an action; a payload that is not one
        // surfaces as the IOException.
        for (byte[] b : sent(CarriageWire.CHANNEL, from)) out.add(CarriageWire.readAction(b));
        return out;
    }

    Carriage send() throws IOException {
        deliver("votivemods:carriage", snapshot());
        return this;
    }

    byte[] snapshot() throws IOException {
        var pose = new Pose(new Vec(x, 64, z), yaw, 0, 0);
        return CarriageWire.snapshot(new CarriageWire.Snapshot(id, pose, speed, state, access, false, seats), true);
    }

    /** A host script line that delivers these bytes on the channel. */
    static String line(String channel, byte[] bytes) {
        StringBuilder line = new StringBuilder(channel);
        // Each byte is written as a signed decimal, so 0xC1 becomes byte -63, the form a host
        // script's byte token takes.
        for (byte b : bytes) line.append(" byte ").append(b);
        return line.toString();
    }

    void motion(CarriageRig.Frame frame) throws IOException {
        deliver("votivemods:carriage_motion", CarriageMotionWire.write(id, frame));
    }

    void status(int flags) throws IOException {
        deliver("votivemods:carriage_control", CarriageControlWire.encode(CarriageControlWire.STATUS, id, flags));
    }

    void remove() throws IOException {
        deliver("votivemods:carriage", CarriageWire.action(CarriageWire.REMOVE, id, 0));
    }

    ShipPacketHandler.ActiveShipClient ship() {
        return ShipRegistry.ships.get(id);
    }

    static boolean deliver(String channel, byte[] bytes) {
        // The return value is passed straight through. The tests use it to see whether a channel
        // accepted the payload; an oversized payload throws instead.
        return ClientPlayNetworking.deliver(new class_8710.class_9154<>(class_2960.method_60654(channel)), bytes);
    }
}

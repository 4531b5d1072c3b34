/*
 * Lets a passenger on a carriage bench, but not the driver, control the carriage through the
 * server. onKey queues a G press; tick, called once per client tick, turns that press into a
 * TOGGLE request and, while the server-reported controlFlags contain OWN, sends movement flags as
 * INPUT packets on change and as a periodic heartbeat. Incoming STATUS packets set
 * ship.carriage.controlFlags, which gates both paths. register() must run first so the payload
 * type exists, and the send state resets on disconnect, on leaving the bench, or when OWN is lost.
 */
package com.daldelin.airships.client.carriage;

import com.daldelin.airships.carriage.CarriageControlWire;
import com.daldelin.airships.carriage.CarriageLayout;
import com.daldelin.airships.carriage.CarriageWire;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;

import java.io.IOException;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.lwjgl.glfw.GLFW;

public final class CarriageCabinControls {
    /**
     * Set by onKey and cleared at the start of every tick, so each press is acted on at most once.
     */
    private static boolean toggleQueued;
    /**
     * Used only in a canSend check, so the sprint bit is sent only when the server accepts this
     * channel.
     */
    private static final class_8710.class_9154<class_8710> SPRINT_ID =
            new class_8710.class_9154<>(class_2960.method_60654("votivemods:carriage_sprint"));
    private static String inputShip;
    /**
     * -1 marks that nothing has been sent yet for inputShip.
     */
    private static int lastInput = -1;
    private static int heartbeat;

    private CarriageCabinControls() {}

    public static void register() {
        // Registered in both directions because requests and server status share one payload ID.
        PayloadTypeRegistry.playC2S().register(Payload.ID, Payload.CODEC);
        PayloadTypeRegistry.playS2C().register(Payload.ID, Payload.CODEC);
        // Decoding runs on the client thread; undecodable payloads and unknown ships are ignored.
        ClientPlayNetworking.registerGlobalReceiver(Payload.ID, (payload, context) -> context.client().execute(() -> {
            try {
                CarriageControlWire.Packet packet = CarriageControlWire.decode(payload.bytes);
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(packet.id());
                // Type 2 carries the server's control state for the carriage
                if (packet.type() == CarriageControlWire.STATUS && ship != null && ship.carriage != null) {
                    ship.carriage.controlFlags = packet.flags();
                }
            } catch (IOException ignored) {
            }
        }));
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> client.execute(CarriageCabinControls::reset));
    }

    public static void reset() {
        inputShip = null;
        lastInput = -1;
        heartbeat = 0;
        toggleQueued = false;
    }

    /**
     * Consumes G only while no screen is open, the player is the camera and the key tick passes as
     * sneak is not held; repeat events are consumed but do not queue a toggle.
     */
    public static boolean onKey(class_310 c, int key, int action) {
        if (key != GLFW.GLFW_KEY_G || action == GLFW.GLFW_RELEASE || c.field_1724 == null || c.field_1687 == null
                || c.field_1755 != null || !c.method_1569() || c.method_1560() != c.field_1724
                || c.field_1690.field_1832.method_1434()) return false;
        CarriageWire.Seat seat = CarriageClient.seat(c.field_1724.method_5667());
        if (seat == null || seat.driver()) return false;
        boolean bench = false;
        for (int i = 0; i < 4; i++) {
            if (CarriageLayout.passengerSeat(i).feet().equals(seat.feet())) bench = true;
        }
        if (!bench) return false;
        if (action == GLFW.GLFW_PRESS) toggleQueued = true;
        return true;
    }

    /**
     * Silently drops the packet if the channel cannot be sent on or encoding fails.
     */
    private static void send(int type, String ship, int flags) {
        if (!ClientPlayNetworking.canSend(Payload.ID)) return;
        try {
            ClientPlayNetworking.send(new Payload(CarriageControlWire.encode(type, ship, flags)));
        } catch (IOException ignored) {
        }
    }

    // 16 marks input that must not drive the carriage
    static int inputFlags(boolean playerCamera, boolean freeCamera, boolean blockedUi, boolean sneak, int movement) {
        // Blocked UI wins over free camera; free camera sends 0 rather than SUSPEND, and sneaking
        // with the player camera also suspends. Holding forward and right with the player camera
        // gives FORWARD | RIGHT.
        if (blockedUi) return CarriageControlWire.SUSPEND;
        if (freeCamera) return 0;
        return playerCamera && !sneak ? movement : CarriageControlWire.SUSPEND;
    }

    public static void tick(class_310 c) {
        boolean pressed = toggleQueued;
        toggleQueued = false;
        // Without a player or world, the press already cleared above is dropped.
        if (c.field_1724 == null || c.field_1687 == null) { reset(); return; }
        CarriageWire.Seat seat = CarriageClient.seat(c.field_1724.method_5667());
        ShipPacketHandler.PassengerPosCache cache = ShipRegistry.otherPlayersPositions.get(c.field_1724.method_5667());
        ShipPacketHandler.ActiveShipClient ship = cache == null ? null : ShipRegistry.ships.get(cache.shipId);
        if (seat == null || seat.driver() || ship == null || ship.carriage == null) { reset(); return; }

        class_1297 camera = c.method_1560();
        boolean playerCamera = camera == c.field_1724;
        // The free camera is recognised by the camera entity's exact class name, so no
        // compile-time dependency is needed.
        boolean freeCamera = camera != null
                && camera.getClass().getName().equals("net.xolt.freecam.util.FreeCamera");
        // Movement bits: forward 1, back 2, left 4, right 8, sprint 32
        int movement = (c.field_1690.field_1894.method_1434() ? CarriageControlWire.FORWARD : 0)
                | (c.field_1690.field_1881.method_1434() ? CarriageControlWire.BACKWARD : 0)
                | (c.field_1690.field_1913.method_1434() ? CarriageControlWire.LEFT : 0)
                | (c.field_1690.field_1849.method_1434() ? CarriageControlWire.RIGHT : 0)
                | (c.field_1690.field_1867.method_1434() && ClientPlayNetworking.canSend(SPRINT_ID)
                ? CarriageControlWire.SPRINT : 0);
        int flags = inputFlags(playerCamera, freeCamera, c.field_1755 != null || !c.method_1569(),
                c.field_1690.field_1832.method_1434(), movement);
        if (pressed && playerCamera && flags != CarriageControlWire.SUSPEND) {
            boolean bench = false;
            for (int i = 0; i < 4; i++) {
                if (CarriageLayout.passengerSeat(i).feet().equals(seat.feet())) bench = true;
            }
            if (bench) {
                // Only the first failing check shows a message; a TOGGLE is sent only when all
                // pass.
                if (!ship.playerHasAccess) {
                    c.field_1724.method_7353(class_2561.method_43471("message.votiveairships.carriage_no_access"), false);
                } else if (!ClientPlayNetworking.canSend(Payload.ID)) {
                    c.field_1724.method_7353(class_2561.method_43471("message.votiveairships.carriage_update"), false);
                } else if ((ship.carriage.controlFlags & CarriageControlWire.BUSY) != 0) {
                    c.field_1724.method_7353(class_2561.method_43471("message.votiveairships.carriage_busy"), false);
                } else send(CarriageControlWire.TOGGLE, ship.shipId, 0);
            }
        }
        // Without the OWN bit no input is sent, and the send state resets so it restarts cleanly
        // when OWN returns.
        if ((ship.carriage.controlFlags & CarriageControlWire.OWN) == 0) { reset(); return; }
        // Switching ships restarts change detection and the heartbeat.
        if (!ship.shipId.equals(inputShip)) {
            inputShip = ship.shipId;
            lastInput = -1;
            heartbeat = 0;
        }
        // Send on change, and resend periodically as a heartbeat
        if (flags != lastInput || ++heartbeat >= 10) {
            send(CarriageControlWire.INPUT, ship.shipId, flags);
            lastInput = flags;
            heartbeat = 0;
        }
    }

    public record Payload(byte[] bytes) implements class_8710 {
        public static final class_8710.class_9154<Payload> ID =
                new class_8710.class_9154<>(class_2960.method_60654("votivemods:carriage_control"));
        public static final class_9139<class_2540, Payload> CODEC =
                class_9139.method_56438((payload, buf) -> buf.method_52983(payload.bytes), buf -> {
                    // Oversized packets are rejected before the byte array is allocated.
                    if (buf.readableBytes() > CarriageControlWire.MAX_BYTES) {
                        throw new IllegalArgumentException("Cabin packet too large");
                    }
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.method_52979(bytes);
                    return new Payload(bytes);
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}

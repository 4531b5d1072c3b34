/*
 * Wraps the airship mod's client–server messages as opaque byte-array payloads, so callers can
 * write fields into a plain buffer and send them without a codec per message. register publishes
 * each payload identifier and its codec with the networking registry, split into client-to-server
 * and server-to-client directions, and must run before any send helper is used or any incoming
 * message is handled. A sender fills a buffer from newBuf, and the matching send helper drains it
 * through toBytes into a payload record. rawCodec gives every record the same encoding: the array
 * is written unframed, and on arrival everything left in the buffer becomes the array.
 */
package com.daldelin.airships.client.network;

import io.netty.buffer.Unpooled;

import java.util.function.Function;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * All members are static; the class only groups the shared codec factory, the buffer helpers,
 * registration and the payload records.
 */
public final class ShipPayloads {
    /**
     * Builds the shared codec from a record constructor and its accessor; because the encoder adds
     * no length prefix, the decoder must treat every remaining readable byte as the payload, so a
     * buffer with 12 readable bytes yields a 12-byte array and an empty one yields a zero-length
     * array.
     */
    private static <T extends class_8710> class_9139<class_2540, T> rawCodec(
            java.util.function.Function<byte[], T> ctor, java.util.function.Function<T, byte[]> getter) {
        // The encoder writes exactly the accessor's array; this codec adds no length or type
        // marker of its own.
        return class_9139.method_56438(
                (payload, buf) -> buf.method_52983(getter.apply(payload)),
                buf -> {
                    // Sized from readableBytes before the read, so the array matches the unread
                    // remainder exactly and nothing trailing is left behind.
                    byte[] data = new byte[buf.readableBytes()];
                    buf.method_52979(data);
                    // The constructor receives an array allocated just above, so the decoded
                    // record does not share storage with the network buffer.
                    return ctor.apply(data);
                });
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    /** Creates a new, empty buffer backed by an unpooled ByteBuf. */
    public static class_2540 newBuf() {
        // Unpooled.buffer() gives a growable heap buffer, so callers can write any number of
        // fields without choosing a capacity first.
        return new class_2540(Unpooled.buffer());
    }

    /** Extracts all readable bytes from a buffer into a plain byte array. */
    public static byte[] toBytes(class_2540 buf) {
        // Only the bytes between the reader and writer positions are copied; anything the caller
        // already read from the buffer is excluded from the payload.
        byte[] arr = new byte[buf.readableBytes()];
        buf.method_52979(arr);
        return arr;
    }

    // -----------------------------------------------------------------------
    // Registration + receivers
    // -----------------------------------------------------------------------

    public static void register() {
        // Registering an ID ties it to its CODEC for outgoing traffic; a record sent through
        // ClientPlayNetworking can only be encoded once its type is registered here.
        PayloadTypeRegistry.playC2S().register(PhantomPayload.ID, PhantomPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(MagicShipPayload.ID, MagicShipPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ShipInteractPayload.ID, ShipInteractPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ShipControlPayload.ID, ShipControlPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ShipPositionPayload.ID, ShipPositionPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ShipPassengerPayload.ID, ShipPassengerPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SiegePayload.ID, SiegePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(LoadAllShipsPayload.ID, LoadAllShipsPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(LoadChunkShipsPayload.ID, LoadChunkShipsPayload.CODEC);
        // Only these two types are registered for the server-to-client direction; the receiver
        // below comes after them so that its ID is already known to the registry.
        PayloadTypeRegistry.playS2C().register(ShipsPayload.ID, ShipsPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(MortarCapsPayload.ID, MortarCapsPayload.CODEC);
        
        // Register client receiver for MortarCapsPayload (currently a no-op)
        ClientPlayNetworking.registerGlobalReceiver(MortarCapsPayload.ID, (payload, context) -> {
        });
    }

    // -----------------------------------------------------------------------
    // C2S convenience send helpers
    // -----------------------------------------------------------------------

    public static void sendInteract(class_2540 buf) {
        // The buffer's contents are copied into the payload at this point, so the caller must
        // finish writing before calling; every send helper below follows the same pattern and
        // differs only in the record, and therefore the identifier, it uses.
        ClientPlayNetworking.send(new ShipInteractPayload(toBytes(buf)));
    }

    public static void sendSiege(class_2540 buf) {
        ClientPlayNetworking.send(new SiegePayload(toBytes(buf)));
    }

    public static void sendControl(class_2540 buf) {
        ClientPlayNetworking.send(new ShipControlPayload(toBytes(buf)));
    }

    public static void sendPosition(class_2540 buf) {
        ClientPlayNetworking.send(new ShipPositionPayload(toBytes(buf)));
    }

    public static void sendPassenger(class_2540 buf) {
        ClientPlayNetworking.send(new ShipPassengerPayload(toBytes(buf)));
    }

    public static void sendLoadAll(class_2540 buf) {
        ClientPlayNetworking.send(new LoadAllShipsPayload(toBytes(buf)));
    }

    public static void sendLoadChunkShips(class_2540 buf) {
        ClientPlayNetworking.send(new LoadChunkShipsPayload(toBytes(buf)));
    }

    // -----------------------------------------------------------------------
    // Payload records
    // -----------------------------------------------------------------------

    public record PhantomPayload(byte[] data) implements class_8710 {
        /**
         * Identifier in the votivemods namespace; method_56479 returns it so each instance can be
         * matched to the codec that register published for this ID.
         */
        public static final class_8710.class_9154<PhantomPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votivemods", "phantom_ship"));
        /**
         * Records compare array components by reference, so two payloads with equal bytes are not
         * equal records.
         */
        public static final class_9139<class_2540, PhantomPayload> CODEC =
                rawCodec(PhantomPayload::new, PhantomPayload::data);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Same shape as the other records: a raw byte array, an identifier and the shared codec,
     * registered for the client-to-server direction.
     */
    public record MagicShipPayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<MagicShipPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votivemods", "magic_ship"));
        public static final class_9139<class_2540, MagicShipPayload> CODEC =
                rawCodec(MagicShipPayload::new, MagicShipPayload::data);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ShipInteractPayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<ShipInteractPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votivemods", "ship_interact"));
        public static final class_9139<class_2540, ShipInteractPayload> CODEC =
                rawCodec(ShipInteractPayload::new, ShipInteractPayload::data);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ShipControlPayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<ShipControlPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votivemods", "ship_control"));
        public static final class_9139<class_2540, ShipControlPayload> CODEC =
                rawCodec(ShipControlPayload::new, ShipControlPayload::data);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ShipPositionPayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<ShipPositionPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votivemods", "ship_position"));
        public static final class_9139<class_2540, ShipPositionPayload> CODEC =
                rawCodec(ShipPositionPayload::new, ShipPositionPayload::data);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ShipPassengerPayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<ShipPassengerPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votivemods", "ship_passenger"));
        public static final class_9139<class_2540, ShipPassengerPayload> CODEC =
                rawCodec(ShipPassengerPayload::new, ShipPassengerPayload::data);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record SiegePayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<SiegePayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votivemods", "siege"));
        public static final class_9139<class_2540, SiegePayload> CODEC =
                rawCodec(SiegePayload::new, SiegePayload::data);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Like every client-to-server record, its bytes carry whatever the caller wrote into the
     * buffer before sendLoadAll; the codec imposes no layout.
     */
    public record LoadAllShipsPayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<LoadAllShipsPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votivemods", "load_all_ships"));
        public static final class_9139<class_2540, LoadAllShipsPayload> CODEC =
                rawCodec(LoadAllShipsPayload::new, LoadAllShipsPayload::data);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record LoadChunkShipsPayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<LoadChunkShipsPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votivemods", "load_chunk_ships"));
        public static final class_9139<class_2540, LoadChunkShipsPayload> CODEC =
                rawCodec(LoadChunkShipsPayload::new, LoadChunkShipsPayload::data);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /** Ship data — sent S2C by the server. */
    public record ShipsPayload(byte[] data) implements class_8710 {
        /**
         * Registered for the server-to-client direction; its array holds every byte left in the
         * incoming buffer after decoding starts.
         */
        public static final class_8710.class_9154<ShipsPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votivemods", "ships"));
        public static final class_9139<class_2540, ShipsPayload> CODEC =
                rawCodec(ShipsPayload::new, ShipsPayload::data);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /** Mortar cap data — sent S2C by the server. No-op on client. */
    public record MortarCapsPayload(byte[] data) implements class_8710 {
        /**
         * The identifier path is mortar while the record is named for mortar caps; the ID string,
         * not the record name, is what identifies the message.
         */
        public static final class_8710.class_9154<MortarCapsPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votivemods", "mortar"));
        public static final class_9139<class_2540, MortarCapsPayload> CODEC =
                rawCodec(MortarCapsPayload::new, MortarCapsPayload::data);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }
}

// Stand-in for Fabric API's ClientPlayNetworking: keeps receivers by payload id, records what the mod sends, lets a harness deliver payloads.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final PacketSender SENDER = ClientPlayNetworking::send;

    /** Stand-in addition: every payload the mod sent, in order, with the body its C2S codec wrote. */
    public static final List<Sent> SENT = new CopyOnWriteArrayList<>();
    /** Stand-in addition: called with each payload the mod sends (null for none). */
    public static volatile Consumer<Sent> sendListener;

    /** A payload sent by the mod: its id and its encoded body. */
    public record Sent(class_8710.class_9154<?> id, byte[] bytes) {}

    private ClientPlayNetworking() {}

    /** Keeps the handler for this payload id; false when one is already registered for it. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
            PlayPayloadHandler<T> handler) {
        if (type == null || handler == null) throw new NullPointerException("type/handler");
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** True when connected (the client has a network handler) and the server declared that it receives the channel. */
    public static boolean canSend(class_8710.class_9154<?> type) {
        class_310 client = class_310.method_1551();
        return client != null && client.method_1562() != null && client.method_1562().serverChannels().contains(type.comp_2242());
    }

    /** Encodes the payload with its registered client-to-server codec and records it. */
    public static void send(class_8710 payload) {
        byte[] bytes = PayloadTypeRegistry.playC2S().encode(payload);
        Sent sent = new Sent(payload.method_56479(), bytes);
        SENT.add(sent);
        Consumer<Sent> listener = sendListener;
        if (listener != null) listener.accept(sent);
    }

    public static PacketSender getSender() {
        return SENDER;
    }

    /**
     * Stand-in addition: hands an incoming payload to the receiver registered for its id, with a context of
     * MinecraftClient.getInstance() and its player. False when no receiver is registered.
     */
    @SuppressWarnings("unchecked")
    public static boolean deliver(class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (handler == null) return false;
        class_310 client = class_310.method_1551();
        class_746 player = client == null ? null : client.field_1724;
        handler.receive(payload, new ContextImpl(client, player, SENDER));
        return true;
    }

    /** Stand-in addition: decodes body bytes with the server-to-client codec of the id, then delivers the payload. */
    public static boolean deliver(class_8710.class_9154<?> id, byte[] bytes) {
        return deliver(PayloadTypeRegistry.playS2C().decode(id, bytes));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
    }

    private record ContextImpl(class_310 client, class_746 player, PacketSender responseSender) implements Context {}
}

// Stand-in for Fabric API's PayloadTypeRegistry: keeps each payload id's codec, per direction, to encode and decode bodies.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public interface PayloadTypeRegistry<B extends class_2540> {
    /** Registers the codec of a payload type; one id may be registered once per registry. */
    <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec);

    /** Stand-in addition: the codec registered for this id, or null. */
    class_9139<? super B, ? extends class_8710> codec(class_8710.class_9154<?> id);

    /** Stand-in addition: the ids registered, in order. */
    List<class_8710.class_9154<?>> ids();

    /** Stand-in addition: the body bytes of a payload, written by its registered codec. */
    byte[] encode(class_8710 payload);

    /** Stand-in addition: a payload read from body bytes by the codec registered for this id. */
    class_8710 decode(class_8710.class_9154<?> id, byte[] bytes);

    static PayloadTypeRegistry<class_2540> playC2S() {
        return Impl.PLAY_C2S;
    }

    static PayloadTypeRegistry<class_2540> playS2C() {
        return Impl.PLAY_S2C;
    }

    /** Stand-in implementation: a map from payload id to codec. */
    final class Impl implements PayloadTypeRegistry<class_2540> {
        private static final Impl PLAY_C2S = new Impl("play C2S");
        private static final Impl PLAY_S2C = new Impl("play S2C");

        private final String name;
        private final Map<class_8710.class_9154<?>, class_9139<? super class_2540, ? extends class_8710>> codecs =
                new LinkedHashMap<>();

        private Impl(String name) {
            this.name = name;
        }

        @Override
        public synchronized <T extends class_8710> void register(class_8710.class_9154<T> id,
                class_9139<? super class_2540, T> codec) {
            if (id == null || codec == null) throw new NullPointerException("id/codec");
            if (codecs.containsKey(id)) {
                throw new IllegalArgumentException("Payload type " + id + " is already registered in " + name);
            }
            codecs.put(id, codec);
        }

        @Override
        public synchronized List<class_8710.class_9154<?>> ids() {
            return List.copyOf(codecs.keySet());
        }

        @Override
        public synchronized class_9139<? super class_2540, ? extends class_8710> codec(class_8710.class_9154<?> id) {
            return codecs.get(id);
        }

        @SuppressWarnings("unchecked")
        private class_9139<class_2540, class_8710> require(class_8710.class_9154<?> id) {
            class_9139<? super class_2540, ? extends class_8710> codec = codec(id);
            if (codec == null) throw new IllegalArgumentException("Payload type " + id + " is not registered in " + name);
            return (class_9139<class_2540, class_8710>) codec;
        }

        @Override
        public byte[] encode(class_8710 payload) {
            class_9139<class_2540, class_8710> codec = require(payload.method_56479());
            class_2540 buf = new class_2540(Unpooled.buffer());
            codec.encode(buf, payload);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.method_52979(bytes);
            return bytes;
        }

        @Override
        public class_8710 decode(class_8710.class_9154<?> id, byte[] bytes) {
            class_9139<class_2540, class_8710> codec = require(id);
            return codec.decode(new class_2540(Unpooled.wrappedBuffer(bytes)));
        }
    }
}

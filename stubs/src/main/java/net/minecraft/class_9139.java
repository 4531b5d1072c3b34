// Stand-in for Minecraft 1.21.1's PacketCodec (net.minecraft.network.codec.PacketCodec): a decoder and encoder of one value type.
package net.minecraft;

public interface class_9139<B, V> extends class_9141<B, V>, class_9142<B, V> {
    /** of(encoder, decoder): a codec from a value-first encoder and a decoder. */
    static <B, V> class_9139<B, V> method_56438(class_9143<B, V> encoder, class_9141<B, V> decoder) {
        return new class_9139<>() {
            @Override
            public V decode(B buf) {
                return decoder.decode(buf);
            }

            @Override
            public void encode(B buf, V value) {
                encoder.encode(value, buf);
            }
        };
    }
}

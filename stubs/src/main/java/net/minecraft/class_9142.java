// Stand-in for Minecraft 1.21.1's PacketEncoder (net.minecraft.network.codec.PacketEncoder): writes a value into a buffer (buffer first).
package net.minecraft;

@FunctionalInterface
public interface class_9142<O, T> {
    void encode(O buf, T value);
}

// Stand-in for Minecraft 1.21.1's Packet (net.minecraft.network.packet.Packet): a network packet handled by a listener of type T, for the mod to run without the game.
package net.minecraft;

/** T is the listener that handles the packet: class_634 for server-to-client packets, Object for client-to-server ones (no server here). */
public interface class_2596<T> {
}

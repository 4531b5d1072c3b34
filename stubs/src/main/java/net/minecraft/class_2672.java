// Stand-in for Minecraft 1.21.1's ChunkDataS2CPacket (net.minecraft.network.packet.s2c.play.ChunkDataS2CPacket): one chunk's block data from the server, for the mod to run without the game.
package net.minecraft;

public final class class_2672 implements class_2596<class_634> {
}

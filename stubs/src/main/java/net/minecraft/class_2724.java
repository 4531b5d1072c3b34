// Stand-in for Minecraft 1.21.1's PlayerRespawnS2CPacket (net.minecraft.network.packet.s2c.play.PlayerRespawnS2CPacket): the server's respawn or dimension change, for the mod to run without the game.
package net.minecraft;

public final class class_2724 implements class_2596<class_634> {
}

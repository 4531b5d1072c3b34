// Stand-in for Minecraft 1.21.1's PlayerPositionLookS2CPacket (net.minecraft.network.packet.s2c.play.PlayerPositionLookS2CPacket): the server's teleport of the player, for the mod to run without the game.
package net.minecraft;

public final class class_2708 implements class_2596<class_634> {
}

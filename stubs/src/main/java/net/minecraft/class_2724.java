// Stand-in for Minecraft 1.21.1's PlayerRespawnS2CPacket (net.minecraft.network.packet.s2c.play.PlayerRespawnS2CPacket): the server's respawn or dimension change, for the mod to run without the game.
package net.minecraft;

/** In place of the game's CommonPlayerSpawnInfo only its dimension is kept. */
public record class_2724(class_5321<class_1937> dimension, byte comp_1729) implements class_2596<class_634> {
}

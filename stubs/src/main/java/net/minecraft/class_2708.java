// Stand-in for Minecraft 1.21.1's PlayerPositionLookS2CPacket (net.minecraft.network.packet.s2c.play.PlayerPositionLookS2CPacket): the server's teleport of the player, for the mod to run without the game.
package net.minecraft;

import java.util.Set;

public final class class_2708 implements class_2596<class_634> {
    /** x, y, z */
    private final double field_12395, field_12392, field_12390;
    /** yaw, pitch */
    private final float field_12393, field_12391;

    /** Every value absolute: the host sends no relative flags, so the flags and the teleport id are not kept. */
    public class_2708(double x, double y, double z, float yaw, float pitch, Set<?> flags, int teleportId) {
        this.field_12395 = x;
        this.field_12392 = y;
        this.field_12390 = z;
        this.field_12393 = yaw;
        this.field_12391 = pitch;
    }

    public double method_11734() { return field_12395; }
    public double method_11735() { return field_12392; }
    public double method_11738() { return field_12390; }
    public float method_11736() { return field_12393; }
    public float method_11739() { return field_12391; }
}

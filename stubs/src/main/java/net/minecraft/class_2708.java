// Stand-in for Minecraft 1.21.1's PlayerPositionLookS2CPacket (net.minecraft.network.packet.s2c.play.PlayerPositionLookS2CPacket): the server's teleport of the player, for the mod to run without the game.
package net.minecraft;

public final class class_2708 implements class_2596<class_634> {
    private final double x, y, z;
    private final float yaw, pitch;
    private final int teleportId;

    public class_2708(double x, double y, double z, float yaw, float pitch, int teleportId) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.teleportId = teleportId;
    }

    public double method_11734() { return x; }
    public double method_11735() { return y; }
    public double method_11738() { return z; }
    public float method_11736() { return yaw; }
    public float method_11739() { return pitch; }
    public int method_11737() { return teleportId; }

    @Override
    public String toString() {
        return "PlayerPositionLook[" + x + ", " + y + ", " + z + ", yaw=" + yaw + ", pitch=" + pitch + ", id=" + teleportId + "]";
    }
}

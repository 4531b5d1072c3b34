// Stand-in for Minecraft 1.21.1's PlayerMoveC2SPacket (net.minecraft.network.packet.c2s.play.PlayerMoveC2SPacket): the client's position and look, for the mod to run without the game.
package net.minecraft;

public abstract class class_2828 implements class_2596<Object> {
    protected final double x, y, z;
    protected final float yaw, pitch;
    protected final boolean onGround;

    protected class_2828(double x, double y, double z, float yaw, float pitch, boolean onGround,
                         boolean changePosition, boolean changeLook) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + x + ", " + y + ", " + z + ", yaw=" + yaw + ", pitch=" + pitch
                + ", onGround=" + onGround + "]";
    }

    /** PlayerMoveC2SPacket.Full: position and look. */
    public static class class_2830 extends class_2828 {
        public class_2830(double x, double y, double z, float yaw, float pitch, boolean onGround) {
            super(x, y, z, yaw, pitch, onGround, true, true);
        }
    }
}

// Stand-in for Minecraft 1.21.1's WorldTimeUpdateS2CPacket (net.minecraft.network.packet.s2c.play.WorldTimeUpdateS2CPacket): the server's world time and time of day, for the mod to run without the game.
package net.minecraft;

public final class class_2761 implements class_2596<class_634> {
    private final long time;

    /** Only the world time is kept: nothing reads the time of day back. */
    public class_2761(long time, long timeOfDay, boolean doDaylightCycle) {
        this.time = time;
    }

    public long method_11871() { return time; }
}

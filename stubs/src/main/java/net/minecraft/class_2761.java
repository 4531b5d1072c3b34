// Stand-in for Minecraft 1.21.1's WorldTimeUpdateS2CPacket (net.minecraft.network.packet.s2c.play.WorldTimeUpdateS2CPacket): the server's world time and time of day, for the mod to run without the game.
package net.minecraft;

public final class class_2761 implements class_2596<class_634> {
    private final long time;
    private final long timeOfDay;

    /** Without the daylight cycle the time of day is sent negated (-1 for 0), as the server does. */
    public class_2761(long time, long timeOfDay, boolean doDaylightCycle) {
        this.time = time;
        long sent = timeOfDay;
        if (!doDaylightCycle) {
            sent = -sent;
            if (sent == 0L) sent = -1L;
        }
        this.timeOfDay = sent;
    }

    public long method_11871() { return time; }
}

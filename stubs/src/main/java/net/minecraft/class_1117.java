// Stand-in for Minecraft 1.21.1's TickableSoundInstance (net.minecraft.client.sound.TickableSoundInstance): a sound ticked while it plays.
package net.minecraft;

public interface class_1117 extends class_1113 {
    /** isDone: the sound should stop. */
    boolean method_4793();

    /** tick: called once a client tick while the sound plays. */
    void method_16896();
}

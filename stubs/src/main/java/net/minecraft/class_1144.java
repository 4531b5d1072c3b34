// Stand-in for Minecraft 1.21.1's SoundManager (net.minecraft.client.sound.SoundManager): records which sounds play and ticks the tickable ones; no audio.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1144 {
    private final List<class_1113> playing = new ArrayList<>();

    /** play: starts the sound (no audio; it is kept as playing). */
    public void method_4873(class_1113 sound) {
        if (sound instanceof class_1117 tickable && tickable.method_4793()) return;
        if (!playing.contains(sound)) playing.add(sound);
    }

    /** stop. */
    public void method_4870(class_1113 sound) {
        playing.remove(sound);
    }

    /** isPlaying. */
    public boolean method_4877(class_1113 sound) {
        return playing.contains(sound);
    }

    /** Stand-in addition (SoundManager.stopAll). */
    public void stopAll() {
        playing.clear();
    }

    /**
     * Stand-in addition (SoundManager.tick): unless paused, ticks every tickable sound and drops those that are done.
     * Sounds that are not tickable stay listed until stopped.
     */
    public void tick(boolean paused) {
        if (paused) return;
        for (class_1113 sound : List.copyOf(playing)) {
            if (sound instanceof class_1117 tickable) {
                if (!tickable.method_4793()) tickable.method_16896();
                if (tickable.method_4793()) playing.remove(sound);
            }
        }
    }

    /** Stand-in addition: the sounds playing now, in start order. */
    public List<class_1113> playingSounds() {
        return List.copyOf(playing);
    }
}

// Stand-in for Minecraft 1.21.1's SoundManager (net.minecraft.client.sound.SoundManager): records which sounds play and ticks the tickable ones; no audio.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_1144 {
    private final List<class_1113> playing = new ArrayList<>();
    /** Each namespace's assets/<namespace>/sounds.json, or null where the classpath has none (the game's own). */
    private final Map<String, JsonObject> soundsJson = new HashMap<>();

    /** play: starts the sound (no audio; it is kept as playing). An event its namespace's sounds.json lacks is unknown, and does not play. */
    public void method_4873(class_1113 sound) {
        if (sound instanceof class_1117 tickable && tickable.method_4793()) return;
        if (sound instanceof class_1102 known && !isKnown(known.soundEvent().method_14833())) return;
        if (!playing.contains(sound)) playing.add(sound);
    }

    private boolean isKnown(class_2960 id) {
        JsonObject events = soundsJson.computeIfAbsent(id.method_12836(), namespace -> {
            try (var in = class_1144.class.getResourceAsStream("/assets/" + namespace + "/sounds.json")) {
                return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        return events == null || events.has(id.method_12832());
    }

    /** stop. */
    public void method_4870(class_1113 sound) {
        playing.remove(sound);
    }

    /** isPlaying. */
    public boolean method_4877(class_1113 sound) {
        return playing.contains(sound);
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

/*
 * Times frames during a window opened or extended by mark: each world-render start closes the
 * previous frame and splits it into world rendering (START to END) and client ticks summed since
 * the last frame start. Slow frames are counted and the five worst kept in descending order. The
 * first frame start after the window lapses writes one summary line and stops counting until mark
 * is called again. register must run once so the callbacks feed the static fields.
 */
package com.daldelin.airships.client.magic;

import com.daldelin.airships.client.DaldelinAirshipsClient;

import java.util.Arrays;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

import org.slf4j.Logger;

/**
 * A slow-frame journal: after {@link #mark}, every frame longer than {@link #SLOW_MS} is counted and
 * the five worst are kept with their split into world rendering, client ticking and the rest. When
 * the window closes, a summary is written to the log.
 */
public final class MagicFrameJournal {

    /**
     * Compared with whole milliseconds after truncation, so a 40.9 ms frame counts as 40 and is
     * not slow.
     */
    private static final long SLOW_MS = 40;

    /** Keep watching this long after the last mark. */
    private static final long WINDOW_MS = 4_000;

    /**
     * Wall-clock ms until which frames are counted; set to 0 once the summary is written.
     */
    private static long windowUntil;
    private static long windowStart;
    private static long frameStart;
    private static long worldStart;
    private static long tickStart;
    /**
     * Nanoseconds from this frame's START to its END, added at END and reset at each frame start.
     */
    private static long worldNs;
    /**
     * Sum of all tick durations since the last frame start; several ticks can fall into one frame.
     */
    private static long tickNs;
    private static String label;
    private static int frames;
    private static int slow;
    private static long worst;

    /** The five worst frames of the window, descending. */
    private static final long[] worstTotal = new long[5];
    /**
     * Ms from windowStart at which each worst frame was measured, kept parallel to worstTotal.
     */
    private static final long[] worstAt = new long[5];
    private static final String[] worstNote = new String[5];

    private MagicFrameJournal() {
    }

    public static void register() {
        WorldRenderEvents.START.register(context -> onFrameStart());
        WorldRenderEvents.END.register(context -> {
            // Skips until the first frame has started.
            if (worldStart != 0) {
                worldNs += System.nanoTime() - worldStart;
            }
        });
        ClientTickEvents.START_CLIENT_TICK.register(client -> tickStart = System.nanoTime());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (tickStart != 0) {
                tickNs += System.nanoTime() - tickStart;
            }
        });
    }

    /** Open the journal, or extend it if it is already open. */
    public static void mark(String event) {
        long now = System.currentTimeMillis();
        // A lapsed window resets the counters; an open one keeps them and only moves its end and
        // label.
        if (now > windowUntil) {
            frames = 0;
            slow = 0;
            worst = 0;
            Arrays.fill(worstTotal, 0L);
            windowStart = now;
        }
        label = event;
        windowUntil = now + WINDOW_MS;
        log().info("[frame] \u0436\u0443\u0440\u043d\u0430\u043b \u043e\u0442\u043a\u0440\u044b\u0442: {}", event);
    }

    private static void onFrameStart() {
        long now = System.nanoTime();
        // The very first frame and frames after the window lapses are not measured.
        if (frameStart != 0 && System.currentTimeMillis() <= windowUntil) {
            // A 55 ms frame with 30 ms world and 10 ms tick is slow and noted as 30, 10 and 15 for
            // the rest.
            long total = (now - frameStart) / 1_000_000;
            long world = worldNs / 1_000_000;
            long tick = tickNs / 1_000_000;
            frames++;
            if (total > SLOW_MS) {
                slow++;
                worst = Math.max(worst, total);
                long at = System.currentTimeMillis() - windowStart;
                String note = "\u043c\u0438\u0440 " + world + " \u043c\u0441, \u0442\u0438\u043a " + tick
                        + " \u043c\u0441, \u043f\u0440\u043e\u0447\u0435\u0435 " + Math.max(0, total - world - tick)
                        + " \u043c\u0441";
                // Insert into the five worst, keeping them in descending order.
                for (int i = 0; i < worstTotal.length; i++) {
                    // The first slot the total beats takes it; lower entries shift down one and
                    // the last falls off.
                    if (total > worstTotal[i]) {
                        for (int j = worstTotal.length - 1; j > i; j--) {
                            worstTotal[j] = worstTotal[j - 1];
                            worstAt[j] = worstAt[j - 1];
                            worstNote[j] = worstNote[j - 1];
                        }
                        worstTotal[i] = total;
                        worstAt[i] = at;
                        worstNote[i] = note;
                        break;
                    }
                }
            }
        } else if (frameStart != 0 && windowUntil != 0 && frames > 0) {
            StringBuilder sb = new StringBuilder();
            // Stops at the first zero total, so only slow frames from this window are listed.
            for (int i = 0; i < worstTotal.length && worstTotal[i] > 0; i++) {
                sb.append(i == 0 ? "" : "; ").append('+').append(worstAt[i]).append(" \u043c\u0441 \u2192 ")
                        .append(worstTotal[i]).append(" \u043c\u0441 (").append(worstNote[i]).append(')');
            }
            log().info("[frame] \u0441\u0432\u043e\u0434\u043a\u0430 \u00ab{}\u00bb: \u043a\u0430\u0434\u0440\u043e\u0432 {}, \u0434\u043b\u0438\u043d\u043d\u0435\u0435 {} \u043c\u0441 \u2014 {}, \u0445\u0443\u0434\u0448\u0438\u0439 {} \u043c\u0441; \u0445\u0443\u0434\u0448\u0438\u0435: {}",
                    label, frames, SLOW_MS, slow, worst, sb);
            frames = 0;
            windowUntil = 0;
        }
        // Every frame start opens the next measurement even outside a window, so the first frame
        // after mark is timed in full.
        frameStart = now;
        worldStart = now;
        worldNs = 0;
        tickNs = 0;
    }

    private static Logger log() {
        return DaldelinAirshipsClient.LOGGER;
    }
}

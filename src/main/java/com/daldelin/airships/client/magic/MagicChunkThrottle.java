package com.daldelin.airships.client.magic;

import com.daldelin.airships.client.DaldelinAirshipsClient;

import java.util.ArrayDeque;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2672;
import net.minecraft.class_310;

/**
 * Holds back chunk data packets for a short time after {@link #arm(long)} and replays them
 * at the start of each rendered frame within a fixed time budget, so that a burst of chunks
 * is spread over several frames instead of stalling one.
 */
public final class MagicChunkThrottle {

    private MagicChunkThrottle() {}

    /**
     * Budget per frame. Elapsed time is checked before each packet, so every drain replays at
     * least one packet, and a single slow packet can overrun the budget.
     */
    private static final long BUDGET_NS = 6_000_000L;

    private static final ArrayDeque<class_2672> queue = new ArrayDeque<>();

    /** System.currentTimeMillis() until which incoming chunk packets are captured. */
    private static long until;
    /** Reentrancy guard: packets replayed by {@link #drain()} are not captured again. */
    private static boolean draining;
    /** Counters of the last capture session, for diagnostics. */
    private static int captured, peak;
    /** Longest single drain in nanoseconds, for diagnostics. */
    private static long worstNs;

    public static void register() {
        // Replay queued packets at the start of every frame, unless a portal scene is active.
        WorldRenderEvents.START.register(c -> {
            // While a portal scene is active nothing is replayed. Packets captured in the meantime
            // wait in the queue until the scene ends.
            if (MagicPortalClient.scene() == null) drain();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            // Packets from a closed connection must not be replayed into the next world.
            queue.clear();
            until = 0L;
        });
    }

    /** Opens the capture window for the given number of milliseconds. */
    public static void arm(long ms) {
        until = System.currentTimeMillis() + ms;
        captured = 0;
        peak = 0;
    }

    /**
     * Queues the packet if the capture window is open.
     *
     * @return true = the packet is retained in the queue
     */
    public static boolean capture(class_2672 packet) {
        // A packet arriving exactly at the `until` millisecond is still captured.
        if (draining || System.currentTimeMillis() > until) return false;
        queue.add(packet);
        captured++;
        peak = Math.max(peak, queue.size());
        return true;
    }

    private static void drain() {
        if (queue.isEmpty()) {
            // Logged once per session, only after the window has closed and the queue has run dry.
            // The counters are then reset so the summary is not repeated.
            if (captured > 0 && System.currentTimeMillis() > until) {
                DaldelinAirshipsClient.LOGGER.info(
                    "[MagicShip] дроссель чанков: принято {}, пик очереди {}, худший кадр разбора {} мс",
                    captured, peak, worstNs / 1_000_000);
                captured = peak = 0;
                worstNs = 0;
            }
            return;
        }
        var mc = class_310.method_1551();
        var handler = mc.method_1562();
        if (handler == null || mc.field_1687 == null) {
            // No connection or no world: the queued packets can no longer be applied.
            queue.clear();
            return;
        }
        long t0 = System.nanoTime();
        draining = true;
        try {
            while (!queue.isEmpty() && System.nanoTime() - t0 < BUDGET_NS) {
                handler.method_11128(queue.poll());
            }
        } finally {
            draining = false;
        }
        // Includes any overrun caused by the last packet replayed.
        worstNs = Math.max(worstNs, System.nanoTime() - t0);
    }
}

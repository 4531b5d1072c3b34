package com.daldelin.airships.client.ships.siege;

import java.io.File;

import net.minecraft.class_310;
import net.minecraft.class_318;

/**
 * Screenshot series capture for projectile flights. Gated on
 * {@code -Ddaldelin.siege.shots=<label>} (optional:
 * {@code -Ddaldelin.siege.shots.step=N} for every N-th tick,
 * {@code -Ddaldelin.siege.shots.count=N}); no-op without the property.
 *
 * <p>A series arms on a projectile launch, or when the marker file
 * {@code screenshots/<label>.go} appears in the game directory, and captures
 * {@code count} screenshots (default 40) {@code step} ticks (default 2) apart,
 * named {@code <label>-<series>-NN.png}.
 */
public final class SiegeShotProbe {
    /**
     * These are read once when the class loads, so changing the properties later has no effect.
     */
    private static final String LABEL = System.getProperty("daldelin.siege.shots");
    private static final int STEP = Integer.getInteger("daldelin.siege.shots.step", 2);
    private static final int COUNT = Integer.getInteger("daldelin.siege.shots.count", 40);

    private static int series;
    private static int left;     // remaining captures in the current series
    private static int wait;    // ticks until the next capture
    private static int frame;

    private static int poll;

    private SiegeShotProbe() {}

    static void onLaunch() {
        if (LABEL == null) {
            return;
        }
        if (left > 0) {
            return; // a series in progress is not restarted
        }
        series++;
        left = COUNT;
        wait = 0;
        frame = 0;
    }

    static void tick(class_310 client) {
        // The marker file is polled only while no series is running.
        if (LABEL != null && left <= 0 && ++poll % 10 == 0) {
            // Marker-file trigger, checked every 10 ticks: deleting
            // screenshots/<LABEL>.go arms the series.
            File go = new File(client.field_1697,
                    "screenshots/" + LABEL + ".go");
            // The marker is consumed only if deleting it succeeds, so one file arms one series.
            if (go.isFile() && go.delete()) {
                onLaunch();
            }
        }
        // Without a world the series pauses and keeps its left and wait counts.
        if (left <= 0 || client.field_1687 == null) {
            return;
        }
        // wait starts at 0, so the first capture comes on the first tick after arming. With STEP 2
        // and COUNT 40, captures fall on ticks 0, 2, …, 78.
        if (wait-- > 0) {
            return;
        }
        wait = STEP - 1;
        String name = LABEL + "-" + series + "-" + String.format("%02d", frame++) + ".png";
        class_318.method_22690(client.field_1697, name,
                client.method_1522(), text -> {});
        left--;
    }
}

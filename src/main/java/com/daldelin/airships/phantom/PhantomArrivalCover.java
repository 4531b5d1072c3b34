/*
 * Tracks an arrival cover that loads after enough consecutive ready ticks and fades once a release
 * has been signalled, exposing its opacity through density.
 */
package com.daldelin.airships.phantom;

public final class PhantomArrivalCover {
    private int loadedTicks;
    private boolean loaded, released;
    private long fadeStarted = -1L;

    /** Loads after ten consecutive ready ticks; the fade starts then if the server has released. */
    public void tick(boolean ready, boolean serverReleased, long now) {
        // The release flag latches, so a release seen before loading still starts the fade at the
        // loading tick.
        released |= serverReleased;
        if (loaded) {
            if (released && fadeStarted < 0L) fadeStarted = now;
            return;
        }
        loadedTicks = ready ? loadedTicks + 1 : 0;
        if (loadedTicks >= 10) {
            loaded = true;
            if (released) fadeStarted = now;
        }
    }

    public boolean ready() { return loaded; }

    public double density(long now) {
        if (!loaded) return 1.0;
        if (fadeStarted < 0L) return 1.0;
        // A difference of 10_000_000_000 in now values completes the fade.
        return PhantomRules.dissolve((double)(now - fadeStarted) / 10_000_000_000.0);
    }
}

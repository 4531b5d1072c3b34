/*
 * Pins PhantomRules' calculations to worked numbers: arrival reveal timing, hull bounds turned by
 * a yaw, horizontal radius and margin checks, the chunk window a viewer sees, fog density in each
 * phase, and the map limits.
 */
package com.daldelin.airships.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.phantom.PhantomRules.Bounds;
import com.daldelin.airships.phantom.PhantomRules.Point;
import org.junit.jupiter.api.Test;

class PhantomRulesTest {
    @Test
    void arrivalRevealsOnceReadyAfterTwentyTicksOrAtTheTimeout() {
        // When ready, the reveal comes at tick 20 but not 19; when not ready, it waits for the
        // timeout, and 599 is still short of it.
        assertFalse(PhantomRules.revealArrival(19, true));
        assertTrue(PhantomRules.revealArrival(20, true));
        assertFalse(PhantomRules.revealArrival(599, false));
        assertTrue(PhantomRules.revealArrival(PhantomRules.ARRIVAL_TIMEOUT_TICKS, false));
    }

    @Test
    void boundsPlacedAtAYawCoverTheTurnedHull() {
        // Traced: local x -1..3 lands on world z 9..13, local z -2..4 lands on world x 6..12, and
        // y rises by 64.
        var hull = new Bounds(-1, 0, -2, 3, 5, 4);
        // Yaw 90 sends local z to world -x and local x to world z.
        assertEquals(new Bounds(6, 64, 9, 12, 69, 13), round(hull.at(new Point(10, 64, 10), 90)));
        // Only the horizontal extents count here, 5 and 4; if height were included the result
        // would be sqrt(42).
        assertEquals(Math.sqrt(25 + 16), new Bounds(-3, 0, -4, 5, 1, 2).radius(), 1e-12);
        assertTrue(hull.contains(new Point(3.5, -0.9, 0), 0.5, 2));
        assertFalse(hull.contains(new Point(3.5, -1.1, 0), 0.5, 2));
        assertTrue(hull.contains(new Point(0, 7, 0), 0.5, 2));
        assertFalse(hull.contains(new Point(0, 7.1, 0), 0.5, 2));
    }

    /**
     * Rounding to nine decimals keeps floating error from the turn out of the record's exact
     * equals.
     */
    private static Bounds round(Bounds b) {
        return new Bounds(Math.rint(b.minX() * 1e9) / 1e9, Math.rint(b.minY() * 1e9) / 1e9, Math.rint(b.minZ() * 1e9) / 1e9,
            Math.rint(b.maxX() * 1e9) / 1e9, Math.rint(b.maxY() * 1e9) / 1e9, Math.rint(b.maxZ() * 1e9) / 1e9);
    }

    @Test
    void visibleChunksClampTheHullToTheViewerWindow() {
        // The hull's chunks -3..2 contain the viewer's window, so nothing is cut: x -2..0 and z
        // -1..1.
        var hull = new Bounds(-40, 0, -40, 40, 10, 40);
        // x -0.5 is chunk -1; view distance 2 keeps one chunk each way.
        assertEquals(new PhantomRules.ChunkWindow(-2, 0, -1, 1), PhantomRules.visibleChunks(hull, new Point(-0.5, 64, 3), 2));
        // No overlap shows up as an inverted window, not as null.
        var empty = PhantomRules.visibleChunks(hull, new Point(1000, 64, 0), 4);
        assertTrue(empty.minX() > empty.maxX());
    }

    @Test
    void densityFollowsThePhase() {
        assertEquals(0, PhantomRules.density(PhantomRules.TRANSFORM, 50), 0);
        assertEquals(0.5, PhantomRules.density(PhantomRules.GATHER, PhantomRules.GATHER_TICKS / 2.0), 1e-12);
        assertEquals(1, PhantomRules.density(PhantomRules.COVERED, 999), 0);
        // Reveal fades as a 2.2 power: halfway gives about 0.22, and overshooting the end clamps
        // to 0.
        assertEquals(Math.pow(0.5, 2.2), PhantomRules.density(PhantomRules.REVEAL, PhantomRules.REVEAL_TICKS / 2.0), 1e-12);
        assertEquals(0, PhantomRules.density(PhantomRules.REVEAL, PhantomRules.REVEAL_TICKS * 2.0), 0);
        assertTrue(PhantomRules.validMapPoint(-29_998_999, 0));
        assertFalse(PhantomRules.validMapPoint(29_999_000, 0));
        assertFalse(PhantomRules.validMapPoint(0, Double.NaN));
    }
}

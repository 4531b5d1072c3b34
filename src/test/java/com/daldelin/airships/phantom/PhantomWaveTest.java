/*
 * Exercises PhantomWave: radius moves a front out from an origin over the ticks, and Layout swaps
 * each cell's current block for its target once the front passes, with advance reporting whether
 * the blocks changed.
 */
package com.daldelin.airships.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.phantom.PhantomRules.Point;
import com.daldelin.airships.phantom.PhantomWave.Cell;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PhantomWaveTest {
    @Test
    void frontWaitsThenSweepsPastTheRange() {
        // For range 10 the front sits 1.6 behind the origin at tick 12, reaches half the range at
        // tick 68 and ends 1.6 beyond the range at tick 124.
        assertEquals(-1.6, PhantomWave.radius(12, 10), 1e-12);
        assertEquals(5.0, PhantomWave.radius(68, 10), 1e-12);
        assertEquals(11.6, PhantomWave.radius(124, 10), 1e-12);
        // Height counts 0.72 of its length.
        assertEquals(7.2, PhantomWave.distance(new Point(0, 10, 0), new Point(0, 0, 0)), 1e-12);
    }

    @Test
    void layoutExchangesCellsNearestFirst() {
        var near = new Cell(1, 0, 0);
        var mid = new Cell(0, 0, 4);
        var far = new Cell(8, 0, 0);
        var wave = new PhantomWave.Layout<>(Map.of(near, "stone", far, "oak"), Map.of(near, "ghost", mid, "mist"), new Point(0, 0.5, 0));
        // Range 8 matches the far cell's x offset; the three cells are the union of both maps'
        // keys.
        assertEquals(8, wave.range, 1e-12);
        assertEquals(3, wave.totalCells());
        assertFalse(wave.advance(12));
        // Front near 2.3: only the nearest cell is crossed.
        double tick = 12 + 112 * 0.4;
        assertTrue(PhantomWave.radius(tick, wave.range) > 1 && PhantomWave.radius(tick, wave.range) < 4);
        assertTrue(wave.advance(tick));
        assertEquals(1, wave.crossedCells());
        // Near already shows ghost while far keeps oak; mid has no current block yet, so it is
        // absent.
        assertEquals(List.of("ghost", "oak"), wave.blocks().stream().sorted().toList());
        assertTrue(wave.advance(124));
        // The far cell, missing from the target, is removed; the new one is added.
        assertEquals(List.of("ghost", "mist"), wave.blocks().stream().sorted().toList());
        // Once every cell is crossed, neither later nor earlier ticks change anything.
        assertFalse(wave.advance(200));
        assertFalse(wave.advance(20));
        assertEquals(3, wave.crossedCells());
    }
}

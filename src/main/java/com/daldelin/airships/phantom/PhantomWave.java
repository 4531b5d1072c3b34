/*
 * Swaps one block layout for another in a fixed order. Every cell of either layout is ranked by
 * its vertically compressed distance from an origin. A front radius that grows with ticks crosses
 * cells in that order, writing each target block or removing the cell. Layout owns copies of both
 * maps and a cursor, so repeated advance calls only move forward.
 */
package com.daldelin.airships.phantom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Deterministic spherical block exchange. */
public final class PhantomWave {
    private PhantomWave() {}

    public record Cell(int x, int y, int z) {
        /**
         * x and z stay on the integer coordinate while y moves to mid-block.
         */
        public PhantomRules.Point center() { return new PhantomRules.Point(x, y + 0.5, z); }
    }

    /** Distance with the vertical axis compressed. */
    public static double distance(PhantomRules.Point cell, PhantomRules.Point origin) {
        // Scaling the vertical offset by 0.72 lets the front reach cells above and below sooner; a
        // cell 10 blocks straight up is at distance 7.2.
        double x = cell.x() - origin.x(), y = (cell.y() - origin.y()) * 0.72, z = cell.z() - origin.z();
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** Leads briefly, advances with an accelerating spherical cap, then rolls past the outermost cell. */
    public static double radius(double ticks, double range) {
        // Up to tick 12 the front sits at -1.6, below every distance. From tick 124 it reaches
        // range + 1.6, beyond the farthest cell, so a full run crosses every cell.
        return -1.6 + (range + 3.2) * PhantomRules.smooth((ticks - 12.0) / 112.0);
    }

    /** Block layout swapped cell by cell as the front passes; cells missing from {@code target} are removed. */
    public static final class Layout<T> {
        private final Map<Cell, T> current;
        private final Map<Cell, T> target;
        private final List<Cell> order;
        private final PhantomRules.Point origin;
        private int cursor;
        public final double range;

        public Layout(Map<Cell, T> source, Map<Cell, T> target, PhantomRules.Point origin) {
            this.current = new LinkedHashMap<>(source);
            this.target = new LinkedHashMap<>(target);
            this.origin = origin;
            Set<Cell> cells = new LinkedHashSet<>(source.keySet());
            cells.addAll(target.keySet());
            order = new ArrayList<>(cells);
            // Ties in distance are broken by x, y and then z, making the order independent of map
            // iteration.
            order.sort(Comparator.comparingDouble((Cell c) -> distance(c.center(), origin))
                .thenComparingInt(Cell::x).thenComparingInt(Cell::y).thenComparingInt(Cell::z));
            // range is the farthest cell's distance, at least 1; an empty layout uses 1.
            range = order.isEmpty() ? 1.0 : Math.max(1.0, distance(order.getLast().center(), origin));
        }

        /** Exchanges every newly-crossed source/destination pair for one visual-tick advance. */
        public boolean advance(double ticks) {
            double front = radius(ticks, range);
            int previous = cursor;
            // cursor only increases, so each cell is exchanged at most once, and a smaller ticks
            // value undoes nothing. The return value reports whether any cell changed.
            while (cursor < order.size() && distance(order.get(cursor).center(), origin) <= front) {
                Cell cell = order.get(cursor++);
                T value = target.get(cell);
                if (value == null) current.remove(cell); else current.put(cell, value);
            }
            return cursor != previous;
        }

        /**
         * Returns a fresh list in map order: replaced cells keep their place and newly added ones
         * come last.
         */
        public List<T> blocks() { return new ArrayList<>(current.values()); }
        public int crossedCells() { return cursor; }
        public int totalCells() { return order.size(); }
    }
}

/*
 * Gives the carriage ground code a flat world at one height: support lifts the ground only under
 * blocks that reach down to it, obstacles returns a floor slab plus every overlapping block, and
 * every region counts as loaded and inside the border.
 */
package com.daldelin.airships.carriage;

import com.daldelin.airships.carriage.CarriageGeometry.Box;
import java.util.ArrayList;
import java.util.List;

/** Flat loaded ground at one height; blocks standing on it raise the support, floating ones only obstruct. */
final class TestTerrain implements CarriageGround.Terrain {
    final double ground;
    final List<Box> blocks = new ArrayList<>();

    TestTerrain(double ground) { this.ground = ground; }

    TestTerrain block(Box box) { blocks.add(box); return this; }

    @Override public CarriageGround.Contact support(double x, double z, double expectedTop) {
        double top = ground;
        for (Box b : blocks) {
            // Blocks whose bottom sits above the ground never raise support. Bounds are half-open
            // on x and z: with ground 64 and a block spanning x 0..1, y 64..65, x 0.5 gives 65 but
            // x 1.0 gives 64.
            if (b.minY() <= ground && x >= b.minX() && x < b.maxX() && z >= b.minZ() && z < b.maxZ()) top = Math.max(top, b.maxY());
        }
        return new CarriageGround.Contact(top, true, true);
    }

    @Override public List<Box> obstacles(Box query) {
        var out = new ArrayList<Box>();
        // The floor slab is one unit thick just below the ground and one unit wider than the query
        // on each side, so it is returned even when no block overlaps.
        out.add(new Box(query.minX() - 1, ground - 1, query.minZ() - 1, query.maxX() + 1, ground, query.maxZ() + 1));
        for (Box b : blocks) if (b.overlaps(query)) out.add(b);
        return out;
    }

    @Override public boolean loaded(Box local) { return true; }

    @Override public boolean insideBorder(Box local) { return true; }
}

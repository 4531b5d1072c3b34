/*
 * Checks the magic transit geometry on one fixed plan. The plan takes the hull bounds, an origin
 * at yaw 30, a destination at yaw 120 and the two distances 4 and 2. It maps points that have
 * crossed the entry gate to the destination frame and back, sizes the gate aperture to the padded
 * hull, and builds the clearance regions reserved before and after the crossing. Regions are also
 * checked against voxels and boxes after turning.
 */
package com.daldelin.airships.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.magic.MagicTransitGeometry.Bounds;
import com.daldelin.airships.magic.MagicTransitGeometry.Vec;
import org.junit.jupiter.api.Test;

/** Transit gates and the clearance reserved on both sides of a crossing. */
class MagicGeometryTest {
    /**
     * The hull runs from z −10 to 10, so its bow is at z 10 and its length is 20.
     */
    private static final Bounds HULL = new Bounds(-3, 0, -10, 3, 8, 10);
    private static final Vec ORIGIN = new Vec(100, 64, 200), DESTINATION = new Vec(-50, 70, 20);
    private static final MagicTransitGeometry.Plan PLAN = MagicTransitGeometry.plan(HULL, ORIGIN, 30, DESTINATION, 120, 4, 2);

    private static void assertVec(Vec expected, Vec actual) {
        // Compares the squared distance between the vectors with zero.
        assertEquals(0, expected.subtract(actual).dot(expected.subtract(actual)), 1e-18, expected + " vs " + actual);
    }

    @Test
    void hullCrossingThePlanDistanceArrivesAtTheDestination() {
        // The hull length of 20 plus 4 plus 2.
        assertEquals(20 + 4 + 2, PLAN.distance(), 1e-12);
        for (int i = 0; i < 8; i++) {
            Vec corner = HULL.corner(i);
            // Each corner pushed forward by the plan distance in the origin frame must land on the
            // same corner in the destination frame, and the inverse must undo it.
            Vec crossed = ORIGIN.add(MagicTransitGeometry.rotate(corner.add(new Vec(0, 0, PLAN.distance())), 30));
            assertVec(DESTINATION.add(MagicTransitGeometry.rotate(corner, 120)), PLAN.transform(crossed));
            assertVec(crossed, PLAN.inverse(PLAN.transform(crossed)));
        }
        var forward = new Vec(0, 0, 1);
        // Directions only turn, from yaw 30 to yaw 120, with no offset.
        assertVec(MagicTransitGeometry.rotate(forward, 120), PLAN.transformDirection(MagicTransitGeometry.rotate(forward, 30)));
    }

    @Test
    void gateApertureReachesThePaddedHullCorners() {
        var entry = PLAN.entry();
        // The gate sits approachGap ahead of the bow, facing back at the hull.
        assertEquals(4, entry.distance(ORIGIN.add(MagicTransitGeometry.rotate(new Vec(0, 4, 10), 30))), 1e-9);
        // The half-width 3 and half-height 4 of the hull's cross-section, each padded by 2.
        Vec padded = new Vec(3 + 2, 4 + 2, 0);
        // The padded corner lies on the aperture edge, and 1% further out falls outside.
        assertTrue(entry.contains(entry.center().add(MagicTransitGeometry.rotate(padded, entry.yaw()))));
        assertFalse(entry.contains(entry.center().add(MagicTransitGeometry.rotate(padded.scale(1.01), entry.yaw()))));
        // This combination of yaws and distances is rejected.
        assertThrows(IllegalArgumentException.class, () -> MagicTransitGeometry.plan(HULL, ORIGIN, 0, DESTINATION, 0, 4, 0));
    }

    @Test
    void departureReservesFromHullToGateAndArrivalFromGateToBow() {
        var departure = MagicClearanceGeometry.departure(HULL, ORIGIN, 30, PLAN, 1).getFirst();
        // Departure, margin 1: front 10 + 4 + 1 = 15 and back −10 − 1 = −11.
        assertEquals(10 + 4 + 1, departure.local().maxZ(), 1e-9);
        assertEquals(-11, departure.local().minZ(), 1e-9);
        var arrival = MagicClearanceGeometry.arrival(HULL, DESTINATION, 120, PLAN, 1).getFirst();
        // Arrival: front 11 and back −10 − 2 − 1 = −13.
        assertEquals(-10 - 2 - 1, arrival.local().minZ(), 1e-9);
        assertEquals(11, arrival.local().maxZ(), 1e-9);
        // A hull shifted 10 along x still overlaps, while the two ends, far apart, do not.
        assertTrue(departure.overlaps(MagicClearanceGeometry.departure(HULL, ORIGIN.add(new Vec(10, 0, 0)), 30, PLAN, 1).getFirst()));
        assertFalse(departure.overlaps(arrival));
    }

    @Test
    void turnedRegionMatchesVoxelsExactly() {
        var region = new MagicClearanceGeometry.Region(new Vec(0, 64, 0), 90, new Bounds(-1, 0, 0, 0.9, 4, 10));
        // Yaw 90 lays local +z along world -x.
        assertTrue(region.intersectsVoxel(-10, 65, 0));
        // Local z 0–10 covers the voxels from −10 to −1, so −11 is out.
        assertFalse(region.intersectsVoxel(-11, 65, 0));
        // Height 0–4 above y 64 excludes voxel 68.
        assertFalse(region.intersectsVoxel(-5, 68, 0));
        // Local x −1 to 0.9 covers world z −0.9 to 1, so voxel 1 is missed and voxel −1 is hit.
        assertFalse(region.intersectsVoxel(-5, 65, 1));
        assertTrue(region.intersectsVoxel(-5, 65, -1));
        var turned = new MagicClearanceGeometry.Region(new Vec(0, 64, 0), 45, new Bounds(-1, 0, -1, 1, 1, 1));
        var world = turned.worldBounds();
        // A half-size 1 square turned 45° reaches √2 along x.
        assertEquals(Math.sqrt(2), world.maxX(), 1e-9);
        // Inside the conservative bounds, outside the turned square.
        assertTrue(world.maxX() > 1.2 && world.maxZ() > 1.2);
        // This box lies within the square's axis-aligned bounds but outside the turned square.
        assertFalse(turned.intersectsBox(1.1, 64, 1.1, 2, 65, 2));
        // This thin box reaches the corner at (√2, 0).
        assertTrue(turned.intersectsBox(1.3, 64, -0.05, 2, 65, 0.05));
    }
}

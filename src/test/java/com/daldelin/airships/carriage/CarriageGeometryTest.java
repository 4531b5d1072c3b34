/*
 * Checks the pose and box math on small numbers. Also provides assertVec, which the other carriage
 * tests share to compare vectors axis by axis.
 */
package com.daldelin.airships.carriage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.carriage.CarriageGeometry.Box;
import com.daldelin.airships.carriage.CarriageGeometry.Pose;
import com.daldelin.airships.carriage.CarriageGeometry.Vec;
import org.junit.jupiter.api.Test;

class CarriageGeometryTest {
    static void assertVec(Vec expected, Vec actual, double delta) {
        assertEquals(expected.x(), actual.x(), delta, "x of " + actual);
        assertEquals(expected.y(), actual.y(), delta, "y of " + actual);
        assertEquals(expected.z(), actual.z(), delta, "z of " + actual);
    }

    @Test
    void localUndoesWorldForAnyTilt() {
        var pose = new Pose(new Vec(12.5, 64, -3), 37, -12, 8);
        var point = new Vec(1.2, -0.4, 3.3);
        var world = pose.world(point);
        // Guards against a pose that barely moves the point, which would let the round trip pass
        // without undoing any rotation.
        assertTrue(world.subtract(pose.origin).subtract(point).lengthSquared() > 0.1);
        assertVec(point, pose.local(world), 1e-12);
    }

    @Test
    void yawNinetyFacesMinusXAndPitchTipsNoseDown() {
        assertVec(new Vec(-1, 0, 0), new Pose(new Vec(0, 0, 0), 90, 0, 0).rotate(new Vec(0, 0, 1)), 1e-12);
        // Local +x turns to world +z at yaw 90, so origin (5, 1, 3) plus that direction gives (5,
        // 1, 4).
        assertVec(new Vec(5, 1, 4), new Pose(new Vec(5, 1, 3), 90, 0, 0).world(new Vec(1, 0, 0)), 1e-12);
        // Pitch 10 sends (0, 0, 1) to y = -sin 10°, which is below zero.
        assertTrue(new Pose(new Vec(0, 0, 0), 0, 10, 0).rotate(new Vec(0, 0, 1)).y() < 0);
    }

    @Test
    void enclosingBoundsTheTurnedCorners() {
        var box = new Pose(new Vec(10, 0, 0), 45, 0, 0).enclosing(new Box(-0.5, 0, -0.5, 0.5, 1, 0.5));
        // The unit square turned 45 degrees reaches its corners at sqrt(0.5) along x and z; y is
        // untouched.
        double half = Math.sqrt(0.5);
        assertEquals(10 - half, box.minX(), 1e-12);
        assertEquals(10 + half, box.maxX(), 1e-12);
        assertEquals(-half, box.minZ(), 1e-12);
        assertEquals(0, box.minY(), 1e-12);
        assertEquals(1, box.maxY(), 1e-12);
    }

    @Test
    void overlapsTestsTheTurnedBoxNotItsEnclosure() {
        var pose = new Pose(new Vec(0, 0, 0), 45, 0, 0);
        var local = new Box(-0.5, 0, -0.5, 0.5, 1, 0.5);
        // Inside the enclosing box's corner but outside the diamond.
        var corner = new Box(0.45, 0, 0.45, 1, 1, 1);
        assertTrue(pose.enclosing(local).overlaps(corner));
        assertFalse(pose.overlaps(local, corner));
        // This slab meets the diamond's tip at x 0.707.
        assertTrue(pose.overlaps(local, new Box(0.6, 0, -0.1, 1, 1, 0.1)));
        // Touching faces do not overlap.
        assertFalse(new Pose(new Vec(0, 0, 0), 0, 0, 0).overlaps(local, new Box(0.5, 0, 0, 1, 1, 1)));
    }
}

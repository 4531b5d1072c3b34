/*
 * Checks where CarriageDismount.outside puts a rider: the first clear spot beside the door, the
 * spot on the other side when that one is blocked, and null when no candidate has firm footing.
 */
package com.daldelin.airships.carriage;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.daldelin.airships.carriage.CarriageGeometry.Box;
import com.daldelin.airships.carriage.CarriageGeometry.Pose;
import com.daldelin.airships.carriage.CarriageGeometry.Vec;
import org.junit.jupiter.api.Test;

class CarriageDismountTest {
    private static final Pose POSE = new Pose(new Vec(10, 64, 10), 90, 0, 0);
    private static final CarriageProfile PROFILE = CarriageProfile.DILIZHANS;

    @Test
    void firstClearCandidateBesideTheDoorWins() {
        var solids = PROFILE.layout.collisionBoxes(1, 1);
        var spot = CarriageDismount.outside(PROFILE, POSE, new TestTerrain(64), solids);
        // At yaw 90, local +x points to world +z and local +z to world -x. So the local spot (1.8,
        // 0.01, -0.35) has its feet at world (10.35, 64.01, 11.8).
        CarriageGeometryTest.assertVec(new Vec(1.8, 0.01, -0.35), spot, 1e-9);
    }

    @Test
    void obstructedCandidateFallsToTheOtherSide() {
        // The first candidate's feet land at world (10.35, 11.8); a block at head height there.
        var terrain = new TestTerrain(64).block(new Box(10, 65, 11, 11, 66, 12));
        var spot = CarriageDismount.outside(PROFILE, POSE, terrain, PROFILE.layout.collisionBoxes(0, 0));
        CarriageGeometryTest.assertVec(new Vec(-1.8, 0.01, -0.35), spot, 1e-9);
    }

    @Test
    void narrowPillarIsNoFirmPad() {
        // Each candidate stands on a post too small for the pad corners, a block above the ground.
        var terrain = new TestTerrain(64);
        for (double x : PROFILE.dismountX) for (double z : PROFILE.dismountZ) {
            var feet = POSE.world(new Vec(x, 0, z));
            // Each post is 0.4 wide, centered on a candidate's feet, and tops out at 65, one above
            // the flat ground at 64.
            terrain.block(new Box(feet.x() - 0.2, 63, feet.z() - 0.2, feet.x() + 0.2, 65, feet.z() + 0.2));
        }
        assertNull(CarriageDismount.outside(PROFILE, POSE, terrain, PROFILE.layout.collisionBoxes(0, 0)));
    }
}

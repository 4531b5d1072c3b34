/*
 * Drives carriage profiles over TestTerrain through CarriageGround in three cases: a straight move
 * on flat ground for every profile, a steered move whose change of steer is limited, and repeated
 * moves into a wall.
 */
package com.daldelin.airships.carriage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.carriage.CarriageGeometry.Box;
import com.daldelin.airships.carriage.CarriageGeometry.Pose;
import com.daldelin.airships.carriage.CarriageGeometry.Vec;
import org.junit.jupiter.api.Test;

class CarriageGroundTest {
    @Test
    void everyModelDrivesLevelOnFlatGround() {
        var flat = new TestTerrain(64);
        for (var profile : CarriageProfile.all()) {
            var start = new Pose(new Vec(0, 64, 0), 90, 0, 0);
            var result = CarriageGround.advance(profile, start, 2.0, 0, flat);
            assertEquals(CarriageGround.Blocked.NONE, result.blocked(), profile.model);
            // Yaw 90 drives toward -x; the wheels rest on the ground.
            CarriageGeometryTest.assertVec(new Vec(-2, 64, 0), result.pose().origin, 1e-6);
            assertEquals(0, result.pose().pitch, 1e-9, profile.model);
            assertEquals(0, result.pose().roll, 1e-9, profile.model);
        }
    }

    @Test
    void steeredMoveTurnsTowardTheSteer() {
        var profile = CarriageProfile.DILIZHANS;
        var start = new Pose(new Vec(0, 64, 0), 0, 0, 0);
        // Already steering 18 degrees; a 20-degree sweep from straight would exceed the 32 sub-steps.
        var steering = new CarriageRig.Frame(18, 0, 0, 0, 0, 0, 0, 0);
        var result = CarriageGround.advanceSteered(profile, start, steering, 1.0, 20, new TestTerrain(64));
        assertTrue(result.allowed());
        assertEquals(20, result.rig().steer(), 1e-9);
        // Starting at yaw 0, facing +z, a positive steer raises yaw and swings the carriage toward
        // -x.
        assertTrue(result.pose().yaw > 1 && result.pose().origin.x() < 0, "turned toward -x: " + result.pose().yaw);
        // The same target from a neutral rig, with steer 0, is refused.
        assertEquals(CarriageGround.Blocked.OBSTACLE,
            CarriageGround.advanceSteered(profile, start, CarriageRig.neutral(start), 1.0, 20, new TestTerrain(64)).blocked());
        var refused = CarriageGround.advanceSteered(profile, start, steering, 1.0, 30, new TestTerrain(64));
        assertEquals(CarriageGround.Blocked.OBSTACLE, refused.blocked());
        // Pose has no equals of its own, so this checks that the refused move hands back the very
        // same start instance.
        assertEquals(start, refused.pose());
    }

    @Test
    void teamStopsAtAWall() {
        var profile = CarriageProfile.DILIZHANS;
        double wallZ = 12;
        var terrain = new TestTerrain(64).block(new Box(-50, 63, wallZ, 50, 67, wallZ + 1));
        double horseFront = profile.hull.get(1).maxZ();
        var pose = new Pose(new Vec(0.3, 64, 0), 0, 0, 0);
        CarriageGround.Result result = null;
        // Runs at most 20 one-block steps. The loop keeps each result's pose and stops at the
        // first refused step.
        for (int i = 0; i < 20; i++) {
            result = CarriageGround.advance(profile, pose, 1.0, 0, terrain);
            pose = result.pose();
            if (!result.allowed()) break;
        }
        assertEquals(CarriageGround.Blocked.OBSTACLE, result.blocked());
        double front = pose.origin.z() + horseFront;
        // The team's front is hull entry 1's maxZ past the origin. It must end at the wall face or
        // less than 0.15 short of it.
        assertTrue(front <= wallZ + 1e-9 && front > wallZ - 0.15, "stopped with the team at " + front);
        // Stopping leaves the height on the ground at 64.
        assertEquals(64, pose.origin.y(), 1e-9);
    }
}

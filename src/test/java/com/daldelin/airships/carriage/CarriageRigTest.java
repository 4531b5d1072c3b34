/*
 * Checks CarriageRig on the dilizhans profile: horse and pole placement, per-horse lift and pitch,
 * and front-bogie steering. It also checks the steer rate and speed limits, and the arc of the
 * rear axle.
 */
package com.daldelin.airships.carriage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daldelin.airships.carriage.CarriageGeometry.Pose;
import com.daldelin.airships.carriage.CarriageGeometry.Vec;
import org.junit.jupiter.api.Test;

class CarriageRigTest {
    private static final CarriageProfile P = CarriageProfile.DILIZHANS;
    private static final Pose BODY = new Pose(new Vec(5, 64, -3), 90, 0, 0);

    @Test
    void neutralFramePutsHorsesAndPoleWhereTheBodyCarriesThem() {
        // In the neutral frame, each hoof placed by its horse's own pose lands where the body pose
        // puts it.
        var rig = CarriageRig.neutral(BODY);
        for (int side = 0; side < 2; side++) {
            var hoof = P.layout.horses.get(side);
            CarriageGeometryTest.assertVec(BODY.world(hoof), rig.horse(P, BODY, side).world(hoof), 1e-9);
        }
        var pole = CarriageRig.drawbar(P, BODY, rig);
        // The pole's box ends at the drawbar length, 4.3375 - 2.175 = 2.1625, and its origin sits
        // at the drawbar start (0, 0.8875, 2.175).
        assertEquals(P.drawbar.maxZ() - P.drawbar.minZ(), pole.box().maxZ(), 1e-9);
        assertEquals(90, pole.pose().yaw, 1e-9);
        assertEquals(0, pole.pose().pitch, 1e-9);
        CarriageGeometryTest.assertVec(BODY.world(new Vec(0, 0.8875, 2.175)), pole.pose().origin, 1e-9);
    }

    @Test
    void raisedHorseLiftsOnlyItsSideAndTiltsInPlace() {
        // Frame values five and six, 0.5 and -10, lift and pitch horse 0 alone, as the asserts
        // below show.
        var rig = new CarriageRig.Frame(0, 0, 0, 0, 0.5, -10, 0, 0);
        var hoof = P.layout.horses.get(0);
        // A ground point midway between the front hoof and the horse's rear. The tilt pivots
        // there, so its x and z stay put.
        var middle = new Vec(hoof.x(), 0, (hoof.z() + P.horseRearZ) / 2);
        var raised = rig.horse(P, BODY, 0);
        assertEquals(BODY.origin.y() + 0.5, raised.origin.y(), 1e-9);
        assertEquals(BODY.world(middle).x(), raised.world(middle).x(), 1e-9);
        assertEquals(BODY.world(middle).z(), raised.world(middle).z(), 1e-9);
        // Negative pitch is nose up: the front hoof rises above the rear one.
        double rise = raised.world(hoof).y() - raised.world(new Vec(hoof.x(), 0, P.horseRearZ)).y();
        // The rise is the hoof-to-rear length times sin 10°.
        assertEquals((hoof.z() - P.horseRearZ) * Math.sin(Math.toRadians(10)), rise, 1e-9);
        CarriageGeometryTest.assertVec(BODY.world(P.layout.horses.get(1)), rig.horse(P, BODY, 1).world(P.layout.horses.get(1)), 1e-9);
    }

    @Test
    void frontBogieSteersAboutItsAxle() {
        var axle = new Vec(0, P.layout.wheelRadius, P.frontZ);
        var front = CarriageRig.front(P, BODY, 20);
        CarriageGeometryTest.assertVec(BODY.world(axle), front.world(axle), 1e-9);
        // Body yaw 90 plus steer 20.
        assertEquals(110, front.yaw, 1e-9);
        // The Frame constructor rejects both an out-of-range steer and NaN.
        assertThrows(IllegalArgumentException.class, () -> new CarriageRig.Frame(28.5, 0, 0, 0, 0, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new CarriageRig.Frame(Double.NaN, 0, 0, 0, 0, 0, 0, 0));
    }

    @Test
    void steeringIsRateLimitedAndNarrowsWithSpeed() {
        // At speed 0 the steer does not move. At speed 0.05 one call moves it 1.1 degrees, and at
        // cruise speed 1.4 degrees the other way.
        assertEquals(0, CarriageRig.steer(P, 0, 1, 0), 1e-12);
        assertEquals(1.1, CarriageRig.steer(P, 0, 1, 0.05), 1e-12);
        assertEquals(-1.4, CarriageRig.steer(P, 0, -1, P.forward), 1e-12);
        double steer = 0;
        for (int i = 0; i < 40; i++) steer = CarriageRig.steer(P, steer, 1, P.forward);
        // After 40 calls at cruise speed, the steer settles 10 degrees short of the profile's
        // lock.
        assertEquals(P.maxSteer - 10, steer, 1e-9);
        assertEquals(P.forward - 0.085, CarriageRig.turnSpeed(P, P.forward, P.maxSteer), 1e-12);
        // With steer 5, the reverse speed comes back unchanged.
        assertEquals(-P.reverse, CarriageRig.turnSpeed(P, -P.reverse, 5), 1e-12);
    }

    @Test
    void advanceRollsTheRearAxleAlongAnArc() {
        var start = new Pose(new Vec(0, 64, 0), 0, 0, 0);
        var straight = CarriageRig.advance(P, start, 1.5, 0);
        CarriageGeometryTest.assertVec(new Vec(0, 64, 1.5), straight.origin, 1e-12);
        double distance = 1.2, steer = 20;
        // Bicycle model: the heading change is distance times tan(steer) over the wheelbase.
        double angle = distance * Math.tan(Math.toRadians(steer)) / P.wheelbase;
        var turned = CarriageRig.advance(P, start, distance, steer);
        assertEquals(Math.toDegrees(angle), turned.yaw, 1e-9);
        var rear = new Vec(0, 0, P.rearZ);
        var moved = turned.world(rear).subtract(start.world(rear));
        // The rear axle follows a circular arc of length 1.2, so its straight-line shift is the
        // chord d·sin(θ/2)/(θ/2). That chord points θ/2 toward -x.
        assertEquals(distance * Math.sin(angle / 2) / (angle / 2), Math.sqrt(moved.lengthSquared()), 1e-9);
        assertEquals(-Math.sin(angle / 2), moved.x() / Math.sqrt(moved.lengthSquared()), 1e-9);
    }
}

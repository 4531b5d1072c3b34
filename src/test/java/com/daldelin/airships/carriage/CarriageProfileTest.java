/*
 * Checks each shipped profile's loaded values: the model order and the wheel and team counts. It
 * also checks the dilizhans drawbar, cabin, seats and doors, and the cargo settings of the trade
 * wagon and wooden cart. Load errors and the furniture fit test are covered too.
 */
package com.daldelin.airships.carriage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.airships.carriage.CarriageGeometry.Box;
import com.daldelin.airships.carriage.CarriageGeometry.Vec;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The shipped carriage data, read through CarriageLayout and CarriageProfile. */
class CarriageProfileTest {
    private static final CarriageProfile DILIZHANS = CarriageProfile.DILIZHANS;

    @Test
    void everyModelLoadsWithFourWheelsAndItsTeam() {
        // The teams array below follows this order: two horses for each of the first two models,
        // one for the cart.
        assertEquals(List.of("dilizhans", "trade_wagon", "wooden_cart"),
            CarriageProfile.all().stream().map(p -> p.model).toList());
        int[] teams = {2, 2, 1};
        int i = 0;
        for (var p : CarriageProfile.all()) {
            // Lookup by name and by layout both return the same instance, not an equal copy.
            assertSame(p, CarriageProfile.of(p.model));
            assertSame(p, CarriageProfile.of(p.layout));
            assertEquals(4, p.layout.wheels.size(), p.model);
            // Wheel 1 must sit on +x of wheel 0, or the roll across the track turns by 180 degrees.
            assertTrue(p.layout.wheels.get(1).x() > p.layout.wheels.get(0).x(), p.model);
            assertTrue(p.wheelbase > 0 && p.horseRearZ > p.frontZ, p.model);
            assertTrue(p.maxSteer <= CarriageRig.MAX_STEER, p.model);
            // At full lock the turn speed is forward minus 0.085, as CarriageRigTest shows, so
            // this bound keeps it positive.
            assertTrue(p.forward > 0.085 && p.sprint > p.forward, p.model);
            assertEquals(teams[i++], p.horses(), p.model);
            assertEquals(p.horses(), p.render.animals().size(), p.model);
            // Every horse index must own at least one hull entry through horseOf.
            for (int h = 0; h < p.horses(); h++) assertTrue(hullOf(p, h) >= 0, p.model + " horse " + h);
        }
        assertThrows(IllegalArgumentException.class, () -> CarriageProfile.of("coach"));
    }

    private static int hullOf(CarriageProfile p, int horse) {
        // Returns the first hull index mapped to the horse, or -1 when none is.
        for (int i = 0; i < p.hull.size(); i++) if (p.horseOf(i) == horse) return i;
        return -1;
    }

    @Test
    void dilizhansMatchesTheRendererAndBuiltInCabin() {
        // The renderer draws the pole from (0, 0.8875, 2.175) to z 4.3375.
        assertEquals(0.8875, DILIZHANS.drawbar.center().y(), 1e-9);
        assertEquals(2.175, DILIZHANS.drawbar.minZ(), 1e-9);
        assertEquals(4.3375, DILIZHANS.drawbar.maxZ(), 1e-9);
        // hull is a list, so this checks that the drawbar box is itself one of its entries.
        assertTrue(DILIZHANS.hull.contains(DILIZHANS.drawbar));
        assertEquals(CarriageRig.MAX_STEER, DILIZHANS.maxSteer);
        // The cabin spans x ±1.065 and z -2.4 to 1.7, from y 1.25 up to the layout's cabin
        // ceiling.
        assertEquals(new Box(-1.065, 1.25, -2.4, 1.065, DILIZHANS.layout.cabinCeiling, 1.7), DILIZHANS.cabin);
        assertTrue(DILIZHANS.render.dilizhans());
        assertEquals(List.of("full_body_horse_2", "full_body_horse"), DILIZHANS.render.animals());
        // Equals twice the wheel circumference 2πr, divided by 120.
        assertEquals(4 * Math.PI * DILIZHANS.layout.wheelRadius / 120, DILIZHANS.render.walkPace(), 1e-9);
        // Without interact roles the client opens doors and picks benches by part name.
        assertNull(DILIZHANS.interact);
        assertEquals(2, DILIZHANS.render.gaits().size());
    }

    @Test
    void dilizhansSeatsFollowTheBenchRowsAndFaceEachOther() {
        var layout = DILIZHANS.layout;
        assertEquals(4, layout.passengerSeats.size());
        for (int seat = 0; seat < 4; seat++) {
            var s = CarriageLayout.passengerSeat(seat);
            // Even seats sit on -x and odd seats on +x. Seats 0 and 1 face yaw 180 on the forward
            // bench; seats 2 and 3 face yaw 0 on the rear bench.
            assertEquals(seat % 2 == 0, s.feet().x() < 0, "side of seat " + seat);
            assertEquals(seat < 2 ? 180f : 0f, s.yaw(), "facing of seat " + seat);
            String bench = (seat < 2 ? "forward" : "rear") + "_passenger_bench";
            var part = layout.parts.stream().filter(p -> p.name().equals(bench)).findFirst().orElseThrow();
            // Tested at the bench's own minY, since stored feet are lifted; only the horizontal
            // position must fall inside.
            assertTrue(part.bounds().contains(s.feet().x(), part.bounds().minY(), s.feet().z(), 0), bench);
        }
        // Stored feet include the seated lift and the shift along the facing.
        var front = CarriageLayout.passengerSeat(1).feet();
        assertEquals(1.25 + CarriageLayout.SEATED_PLAYER_LIFT, front.y(), 1e-9);
        assertEquals(1.45 - CarriageLayout.SEATED_PLAYER_FORWARD, front.z(), 1e-9);
        // Only indices 0 to 3 exist.
        assertThrows(IllegalArgumentException.class, () -> CarriageLayout.passengerSeat(4));
    }

    @Test
    void doorsSwingOutwardAboutTheirHinges() {
        var layout = DILIZHANS.layout;
        var left = part(layout, "door_left");
        var right = part(layout, "door_right");
        assertEquals(1, left.door());
        assertEquals(2, right.door());
        // The first number drives the left door and the second the right, so a left value of 0
        // keeps the closed bounds.
        assertEquals(left.bounds(), layout.box(left, 0, 1));
        var open = layout.box(left, 1, 0);
        // When open, the left door lies wholly beyond its closed +x face and reaches past x 1.9.
        // The right door mirrors this toward -x.
        assertTrue(open.minX() >= left.bounds().maxX() - 1e-9 && open.maxX() > 1.9, "left door opens to +x");
        var openRight = layout.box(right, 0, 1);
        assertTrue(openRight.maxX() <= right.bounds().minX() + 1e-9 && openRight.minX() < -1.9, "right door opens to -x");
        // The hinge corner stays put.
        var hinge = layout.hinges.get(0);
        CarriageGeometryTest.assertVec(hinge, layout.doorPose(left, 0.5, 0).world(hinge), 1e-12);
    }

    private static CarriageLayout.Part part(CarriageLayout layout, String name) {
        return layout.parts.stream().filter(p -> p.name().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void cargoCarriagesReachCargoAndSeatsThroughTheirParts() {
        var wagon = CarriageProfile.TRADE_WAGON;
        assertTrue(wagon.open());
        assertEquals(54, wagon.cargoSlots);
        assertEquals("driver_seat", wagon.interact.driver());
        CarriageGeometryTest.assertVec(new Vec(0, 1.3, -0.6), wagon.cargoPoint(), 1e-9);
        // seatFor gives seat 0 for the companion seat part and -1 for the driver seat part.
        assertEquals(0, wagon.seatFor("companion_seat", new Vec(-0.4, 1.4, 1.2)));
        assertEquals(-1, wagon.seatFor("driver_seat", new Vec(0.4, 1.4, 1.2)));
        var cart = CarriageProfile.WOODEN_CART;
        assertNull(cart.drawbar);
        assertEquals(27, cart.cargoSlots);
        assertEquals(List.of("full_body_horse"), cart.render.animals());
    }

    @Test
    void badProfileIsRejectedWithItsReason() {
        var error = assertThrows(IllegalStateException.class,
            () -> CarriageProfile.load("bad_sprint", CarriageLayout.DILIZHANS));
        assertEquals("Cannot load carriage profile bad_sprint", error.getMessage());
        assertEquals("Sprint must be at least the cruise speed and under a block per tick", error.getCause().getMessage());
        var missing = assertThrows(IllegalStateException.class, () -> CarriageProfile.load("nothing", CarriageLayout.DILIZHANS));
        // A missing profile is looked up as a resource under /votiveairships/carriage/ with the
        // .profile.json suffix.
        assertEquals("Missing carriage profile: /votiveairships/carriage/nothing.profile.json", missing.getCause().getMessage());
    }

    @Test
    void fitsInteriorKeepsFurnitureInsideTheCabinAndOffSolidParts() {
        var aisle = new Box(-0.5, 1.25, -1.2, 0.5, 2.2, 0.4);
        var intoBench = new Box(-0.5, 1.25, 0.9, 0.5, 2.0, 1.5);
        var throughRoof = new Box(-0.5, 2.5, -1.0, 0.5, 3.4, 0.0);
        var flushWithWall = new Box(0.6, 1.25, -1.0, 1.065, 2.0, -0.9);
        // flushWithWall ends exactly at the cabin's x 1.065 and still fits, so that bound is
        // inclusive. intoBench is the only box that differs in the failing pair.
        assertTrue(DILIZHANS.fitsInterior(List.of(aisle, flushWithWall)));
        assertFalse(DILIZHANS.fitsInterior(List.of(aisle, intoBench)));
        assertFalse(DILIZHANS.fitsInterior(List.of(throughRoof)));
        // An empty list is rejected.
        assertFalse(DILIZHANS.fitsInterior(List.of()));
        for (var boxes : List.of(List.of(aisle), List.of(intoBench), List.of(throughRoof))) {
            // The profile's answer agrees with its layout's for each of these sets.
            assertEquals(DILIZHANS.layout.fitsInterior(boxes), DILIZHANS.fitsInterior(boxes));
        }
        assertFalse(CarriageProfile.TRADE_WAGON.fitsInterior(List.of(new Box(-0.2, 1.0, 0.7, 0.2, 1.3, 0.9))));
    }
}

/*
 * Sends dilizhans carriages and checks what CarriageRenderer draws. One test counts the vertices
 * drawn per frame before and after removal, and checks the rig frame and body pose the visual
 * keeps. The other draws visuals straight into a fresh buffer and compares vertex positions cube
 * by cube between carriages in different states. A cube's positions are 24 vertices of three
 * floats, 72 floats, in the model's drawing order.
 */
package com.daldelin.airships.client.carriage;

import static com.daldelin.airships.client.carriage.Carriage.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.daldelin.airships.carriage.CarriageGeometry;
import com.daldelin.airships.carriage.CarriageRig;

import java.util.Arrays;

import net.minecraft.class_1921;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_9799;

import org.junit.jupiter.api.Test;

/** The carriage drawn in the world pass: its model posed by doors, travelled distance and the rig. */
class CarriageRendererTest {
    /** Cubes of the dilizhans model in drawing order, 24 vertices each. */
    private static final int BODY = 0, DOOR_LEFT = 1, DOOR_RIGHT = 2, WHEEL_FRONT = 4, HORSE = 9, HORSE_2 = 10, CUBES = 11;

    /** Draws the visual as the ship renderer does, at the origin, and returns the vertex positions. */
    private static float[] draw(CarriageVisual visual) {
        // A fresh buffer source over 65536 bytes (1 << 16) for each draw, so the positions read
        // back belong to this visual alone.
        var buffers = class_4597.method_22991(new class_9799(1 << 16));
        // Pinning the body pose at the origin with no rotation lets positions from two carriages
        // be compared directly.
        visual.renderBody = new CarriageGeometry.Pose(new CarriageGeometry.Vec(0, 0, 0), 0, 0, 0);
        CarriageRenderer.draw(new class_4587(), buffers, visual, 0xF000F0, 0);
        var layer = class_1921.method_23578(class_2960.method_60655("votiveairships", "textures/entity/carriage/dilizhans.png"));
        return ((class_287) buffers.getBuffer(layer)).method_60794().getPositions();
    }

    private static float[] cube(float[] positions, int cube) {
        // Cube 4, the front wheel, spans floats 288 to 359.
        return Arrays.copyOfRange(positions, cube * 72, cube * 72 + 72);
    }

    @Test
    void frameDrawsTheCarriageWithItsRigUntilItIsRemoved() throws Exception {
        Carriage.boot();
        var c = new Carriage("dilizhans").send();
        var frame = new CarriageRig.Frame(5, 0.125, 2, 1, 0.25, 3, -0.25, -3);
        c.motion(frame);
        long before = class_286.getDrawnVertices();
        run("tick 1");
        // The counter difference over one tick is a whole frame; the frame after removal is then
        // subtracted so that only the carriage's 11 × 24 = 264 vertices remain.
        long with = class_286.getDrawnVertices() - before;
        assertEquals(frame, c.ship().carriage.renderedRig);
        assertNotNull(c.ship().carriage.renderBody);
        c.remove();
        before = class_286.getDrawnVertices();
        run("tick 1");
        assertEquals(CUBES * 24, with - (class_286.getDrawnVertices() - before), "every cube of the model, once");
    }

    @Test
    void doorsWheelsAndTeamFollowTheCarriageState() throws Exception {
        Carriage.boot();
        var shut = new Carriage("dilizhans").send();
        var open = new Carriage("dilizhans");
        open.state.left = 1;
        // Left door fully open and 1.1 travelled, against the shut carriage's untouched state.
        open.state.distance = 1.1;
        open.send();
        var raised = new Carriage("dilizhans").send();
        try {
            float[] a = draw(shut.ship().carriage), b = draw(open.ship().carriage);
            // 11 cubes × 72 floats = 792.
            assertEquals(CUBES * 72, a.length);
            assertArrayEquals(cube(a, BODY), cube(b, BODY));
            assertFalse(Arrays.equals(cube(a, DOOR_LEFT), cube(b, DOOR_LEFT)), "the open door swings");
            assertArrayEquals(cube(a, DOOR_RIGHT), cube(b, DOOR_RIGHT));
            assertFalse(Arrays.equals(cube(a, WHEEL_FRONT), cube(b, WHEEL_FRONT)), "wheels turn with distance");

            shut.motion(new CarriageRig.Frame(0, 0, 0, 0, 0, 0, 0, 0));
            // Both frames are zero except the fifth value, which is 0.5 on the raised carriage.
            raised.motion(new CarriageRig.Frame(0, 0, 0, 0, 0.5, 0, 0, 0));
            float[] level = draw(shut.ship().carriage), lifted = draw(raised.ship().carriage);
            assertArrayEquals(cube(level, HORSE), cube(lifted, HORSE));
            float[] low = cube(level, HORSE_2), high = cube(lifted, HORSE_2);
            // Every third float from index 1 is a y coordinate, so HORSE_2 must sit exactly 0.5
            // higher while the first horse stays unchanged.
            for (int i = 0; i < low.length; i++) assertEquals(low[i] + (i % 3 == 1 ? 0.5 : 0), high[i], 1e-5, "the rig lifts one horse");
        } finally {
            shut.remove();
            open.remove();
            raised.remove();
        }
    }
}

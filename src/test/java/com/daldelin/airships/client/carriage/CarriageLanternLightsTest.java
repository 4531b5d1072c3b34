/*
 * Sends carriages through the Carriage helper, runs ticks and reads LambDynLights' dynamic light
 * level at block positions. A dilizhans lantern lights its block, only the twelve nearest lanterns
 * shine, a lantern carried as furniture lights its cell, and the light is gone after removal.
 * Carriages are removed in finally blocks so a failed assertion leaves no light for the next test.
 */
package com.daldelin.airships.client.carriage;

import static com.daldelin.airships.client.carriage.Carriage.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.lambdaurora.lambdynlights.LambDynLights;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

/** Dilizhans lanterns lighting the world through LambDynLights' behaviour manager. */
class CarriageLanternLightsTest {
    /** Light at the block of the lantern (1.46 left, 2.56 up, 1.08 back; half a block off its centre). */
    private static double lantern(Carriage c) {
        // The offsets are added before flooring: the wagon at x -10.5 gives floor(-9.03663125),
        // block x -10. The height is fixed at 66.
        var at = new class_2338((int) Math.floor(c.x + 1.46336875), 66, (int) Math.floor(c.z - 1.084835));
        return LambDynLights.get().getDynamicLightLevel(at);
    }

    @Test
    void dilizhansLanternLightsItsSurroundingsWhileItIsThere() throws Exception {
        Carriage.boot();
        var coach = new Carriage("dilizhans").send();
        var wagon = new Carriage("trade_wagon");
        wagon.x = -10.5;
        wagon.send();
        run("tick 2");
        try {
            assertEquals(14.5, lantern(coach), 1e-9, "the lantern's own block");
            assertEquals(0.0, lantern(wagon), "a wagon has no lantern");
        } finally {
            coach.remove();
            wagon.remove();
        }
        run("tick 2");
        assertEquals(0.0, lantern(coach));
    }

    @Test
    void onlyTheTwelveNearestLanternsShine() throws Exception {
        Carriage.boot();
        List<Carriage> near = new ArrayList<>();
        var far = new Carriage("dilizhans");
        far.z = 48.5;
        try {
            for (int i = 0; i < 12; i++) {
                var c = new Carriage("dilizhans");
                // Rows of six from x -6.5 to 8.5, three apart, at z 2.5 and then 14.5; the far
                // coach at z 48.5 is then the thirteenth nearest.
                c.x = -6.5 + 3 * (i % 6);
                c.z = i < 6 ? 2.5 : 14.5;
                near.add(c.send());
            }
            far.send();
            run("tick 2");
            assertEquals(0.0, lantern(far), "thirteenth nearest");
            // List.remove drops it from the list first, so the finally loop does not remove it a
            // second time.
            near.remove(0).remove();
            run("tick 2");
            assertEquals(14.5, lantern(far), 1e-9, "twelfth once one is gone");
        } finally {
            far.remove();
            for (var c : near) c.remove();
        }
    }

    @Test
    void aLanternCarriedAsFurnitureLightsItsBlock() throws Exception {
        // In-process the furniture stand-in's classes are on the class path, as when the furniture mod is installed.
        Carriage.boot();
        var wagon = new Carriage("trade_wagon").send();
        var at = new class_2338(8, 65, 14);
        try {
            run("furniture " + wagon.id + " furniture:lantern 0 1 0 0", "tick 2");
            assertEquals(15.0, LambDynLights.get().getDynamicLightLevel(at), 1e-9, "the lantern's cell, one up");
        } finally {
            wagon.remove();
        }
        run("tick 2");
        // Two ticks after the wagon goes, the furniture lantern's cell reads 0.
        assertEquals(0.0, LambDynLights.get().getDynamicLightLevel(at));
    }
}

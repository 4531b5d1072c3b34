package com.daldelin.airships.client.carriage;

import static com.daldelin.airships.client.carriage.Carriage.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/** The team's locomotion clip chosen from the carriage's gait, played at a rate that follows its speed. */
class CarriageLocomotionTest {
    private static String clip(CarriageVisual visual) {
        return visual.getAnimatableInstanceCache().<CarriageVisual>getManagerForId(0).getAnimationControllers()
                .get("locomotion").getCurrentRawAnimation().getAnimationStages().get(0).animationName();
    }

    @Test
    void teamClipFollowsTheGaitWithHysteresis() throws Exception {
        Carriage.boot();
        var c = new Carriage("dilizhans");
        List<String> clips = new ArrayList<>();
        try {
            // trot from 0.12, gallop from 0.3; 8% less holds a gait on the way down
            for (double speed : new double[] {0, 0.1, 0.2, 0.35, 0.28, 0.27, 0.05, 0.003, 0.001, 0.003}) {
                c.speed = speed;
                c.send();
                run("tick 1");
                clips.add(clip(c.ship().carriage));
            }
        } finally {
            c.remove();
        }
        assertEquals(List.of("idle", "walk", "trot", "gallop", "gallop", "trot", "walk", "walk", "idle", "idle"), clips);
    }

    @Test
    void playbackRateIsSpeedOverTheGaitPaceWithAFloor() {
        var visual = new CarriageVisual();
        visual.speed = 0.2; // trot, pace 0.2
        var controller = new CarriageLocomotionController(visual);
        var model = new GeoModel<CarriageVisual>() {
            @Override public class_2960 getModelResource(CarriageVisual v) { return null; }
            @Override public class_2960 getTextureResource(CarriageVisual v) { return null; }
            @Override public class_2960 getAnimationResource(CarriageVisual v) {
                return class_2960.method_60655("votiveairships", "animations/carriage/dilizhans.animation.json");
            }
        };
        var state = new AnimationState<>(visual, 0, 0, 0, false);
        // Six ticks of transition into the trot, two at a time.
        for (int tick = 0; tick <= 6; tick += 2) controller.process(model, state, model.getAnimationProcessor(), tick);
        assertEquals(AnimationController.State.RUNNING, controller.getAnimationState());
        assertEquals(2.0, step(controller, 8), 1e-9, "speed 0.2 at pace 0.2 plays at 1");
        visual.speed = -0.1;
        assertEquals(1.0, step(controller, 100), 1e-9, "reversing at 0.1 plays at 0.5");
        visual.speed = 0.01;
        assertEquals(0.3, step(controller, 200), 1e-9, "never slower than 0.15");
    }

    /** Settles the clock at the current rate from this tick on, then returns the phase gained over two ticks. */
    private static double step(CarriageLocomotionController controller, double tick) {
        for (int i = 0; i < 40; i++) controller.adjustTick(tick + 2 * i);
        double before = controller.adjustTick(tick + 80);
        return controller.adjustTick(tick + 82) - before;
    }
}

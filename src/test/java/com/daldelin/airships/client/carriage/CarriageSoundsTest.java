/*
 * Watches the client's sound manager for sounds whose event path starts with "carriage.".
 * playing() lists them, started() keeps those that are new after a step, and roll() advances a
 * carriage tick by tick with real-time sleeps. The tests check that rolling sounds are placed at
 * the carriage and cut off when it moves away. They also check door, seat and stand cues and their
 * spacing, the 24-block start limit, and hoof sounds picked by the block under the team.
 */
package com.daldelin.airships.client.carriage;

import static com.daldelin.airships.client.carriage.Carriage.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1102;
import net.minecraft.class_1113;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** Carriage sounds started in the sound manager, attached to the carriage that makes them. */
class CarriageSoundsTest {
    /**
     * Unlike Runnable, run() may throw checked exceptions, so a step can call methods that declare
     * them.
     */
    private interface Step {
        void run() throws Exception;
    }

    private static List<class_1102> playing() {
        List<class_1102> out = new ArrayList<>();
        for (class_1113 s : class_310.method_1551().method_1483().playingSounds()) {
            if (s instanceof class_1102 sound && sound.soundEvent().method_14833().method_12832().startsWith("carriage.")) out.add(sound);
        }
        return out;
    }

    /** The carriage sounds the step starts. */
    private static List<class_1102> started(Step step) throws Exception {
        // Sounds already playing before the step are set aside; a sound that starts and finishes
        // within the step is not seen.
        var before = new HashSet<>(playing());
        step.run();
        return playing().stream().filter(s -> !before.contains(s)).toList();
    }

    private static List<String> names(List<class_1102> sounds) {
        // substring(9) drops the nine characters of "carriage.", so "carriage.wheel_roll" becomes
        // "wheel_roll".
        return sounds.stream().map(s -> s.soundEvent().method_14833().method_12832().substring(9)).toList();
    }

    /** Rolls the carriage on by 0.2 a tick, ticking at the game's 20 a second (the carriage's clock is real time); returns the sounds started. */
    private static List<class_1102> roll(Carriage c, int ticks) throws Exception {
        List<class_1102> out = new ArrayList<>();
        c.speed = 0.2;
        for (int i = 0; i < ticks; i++) {
            c.state.distance += 0.2;
            // 50 ms a tick matches the game's 20 ticks a second; 30 ticks roll the carriage 6
            // blocks in about 1.5 s.
            Thread.sleep(50);
            out.addAll(started(() -> { c.send(); run("tick 1"); }));
        }
        return out;
    }

    /** Lays the block under the team of a carriage at 8.5 64 23.5. */
    private static void ground(class_2248 block) {
        for (int x = 5; x < 13; x++) {
            // x 5 to 12 and z 25 to 30 at y 63: an 8 by 6 patch of 48 blocks.
            for (int z = 25; z < 31; z++) class_310.method_1551().field_1687.setBlockState(new class_2338(x, 63, z), block.method_9564());
        }
    }

    @Test
    void rollingCarriagePlaysItsTeamAndWheelsWhereItIs() throws Exception {
        Carriage.boot();
        var c = new Carriage("dilizhans").send();
        run("tick 2");
        try {
            var sounds = roll(c, 30);
            var names = names(sounds);
            assertTrue(names.containsAll(List.of("harness", "wheel_roll", "hoof_soft", "wheel_knock")), names.toString());
            // The wheel roll must be a repeating sound, not a one-shot.
            assertTrue(sounds.stream().anyMatch(s -> s.repeats() && names(List.of(s)).get(0).equals("wheel_roll")));
            // Every started sound lies within 7 blocks of the carriage, measured at y 64.
            for (var s : sounds) assertTrue(new class_243(s.x(), s.y(), s.z()).method_1022(new class_243(c.x, 64, c.z)) < 7, "attached");
            c.z += 40;
            c.send();
            // One tick after a 40-block jump, nothing carriage-made is left playing.
            run("tick 1");
            assertEquals(List.of(), playing(), "out of earshot the carriage falls silent at once");
        } finally {
            c.remove();
        }
    }

    @Test
    void doorsSeatsGroundAndDistanceDecideTheCues() throws Exception {
        Carriage.boot();
        var c = new Carriage("dilizhans").send();
        var far = new Carriage("dilizhans");
        far.x = 36.5;
        far.send();
        run("tick 2");
        try {
            c.state.leftOpen = true;
            // Flagged open with the door barely out (0.05), it starts door_open.
            c.state.left = 0.05;
            assertEquals(List.of("door_open"), names(started(c::send)));
            c.state.leftOpen = false;
            assertEquals(List.of(), names(started(c::send)), "a door waits four ticks between cues");
            // After the four-tick wait the door is flagged open again and given another four
            // ticks, so the half-open swing that follows is a cue of its own.
            run("tick 4");
            c.state.leftOpen = true;
            c.send();
            run("tick 4");
            c.state.leftOpen = false;
            c.state.left = 0.5;
            assertEquals(List.of("door_swing"), names(started(c::send)));
            c.state.left = 0;
            assertEquals(List.of("door_close"), names(started(c::send)));
            c.seats = List.of(Carriage.bench(UUID.randomUUID(), 1));
            // Seating one bench passenger gives seat then creak, in that order; emptying the seats
            // gives stand.
            assertEquals(List.of("seat", "creak"), names(started(c::send)));
            c.seats = List.of();
            assertEquals(List.of("stand"), names(started(c::send)));

            far.state.leftOpen = true;
            assertEquals(List.of(), names(started(far::send)), "nothing starts more than 24 blocks away");
            run("tick 4");
            // After a four-tick wait, a 9-block move together with the open flag still starts no
            // cue.
            c.z += 9;
            c.state.leftOpen = true;
            assertEquals(List.of(), names(started(c::send)), "a jump of the carriage is no door opening");

            ground(class_2246.field_10340);
            var hooves = names(roll(c, 30)).stream().filter(n -> n.startsWith("hoof")).distinct().toList();
            assertEquals(List.of("hoof_hard"), hooves, "horses on stone");
        } finally {
            // field_10219 is laid back over the patch whatever the test's outcome.
            ground(class_2246.field_10219);
            c.remove();
            far.remove();
        }
    }
}

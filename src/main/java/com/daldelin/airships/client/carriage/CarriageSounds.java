/*
 * Plays timeline cues as positional sounds that follow a carriage on its ship. A static Scene per
 * ship id holds a timeline, the sounds it started and the looping roll sound. snapshot feeds
 * packets in. tick, once per client tick, drops scenes whose ship or carriage is gone, marks up to
 * six nearest carriages within 32 blocks audible, and advances each timeline. Cues pass through
 * play, which picks a sound name, volume and pitch, then emit, which caps voices, skips distant or
 * muted sounds and starts an AttachedSound. Each AttachedSound rereads the ship pose every tick
 * and stops itself once its scene is no longer audible.
 */
package com.daldelin.airships.client.carriage;

import com.daldelin.airships.carriage.CarriageGeometry;
import com.daldelin.airships.carriage.CarriageWire;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.client.ships.ShipRockingPose;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2498;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

/** World-attached spatial playback of carriage sounds. */
public final class CarriageSounds {
    /**
     * MAX_NEARBY limits how many scenes are audible at once; MAX_VOICES caps live sounds across
     * all scenes.
     */
    private static final int MAX_NEARBY = 6, MAX_VOICES = 48;
    private CarriageSounds() {}

    /**
     * Keyed by ship id; read both by the static methods and by AttachedSound each tick.
     */
    private static final Map<String, Scene> scenes = new HashMap<>();
    /**
     * Caches one sound event per short name.
     */
    private static final Map<String, class_3414> events = new HashMap<>();
    /**
     * Counts unpaused client ticks and serves as the timelines' clock; clear resets it.
     */
    private static long ticks;
    /**
     * Recounted from the surviving sounds each tick, then raised by every emit.
     */
    private static int voices;

    private static final class Scene {
        final CarriageSoundTimeline timeline;
        final List<AttachedSound> sounds = new ArrayList<>();
        /**
         * The looping wheel sound, or null; tick clears it once the sound leaves sounds so a new
         * loop can start.
         */
        AttachedSound rolling;
        boolean audible;

        Scene(String id) {
            // The seed depends only on the id, so one id always gets the same random sequence.
            timeline = new CarriageSoundTimeline(id.hashCode() * 2654435769L);
        }
    }

    static void snapshot(CarriageWire.Snapshot packet) {
        Scene scene = scenes.computeIfAbsent(packet.id(), Scene::new);
        // play drops cues while the scene is not yet audible, so the first snapshot of a new scene
        // makes no sound.
        scene.timeline.snapshot(packet, ticks, cue -> play(packet.id(), scene, cue));
    }

    static void forget(String id) {
        Scene scene = scenes.remove(id);
        if (scene != null) stop(scene);
    }

    static void clear() {
        scenes.values().forEach(CarriageSounds::stop);
        scenes.clear();
        ticks = 0;
        voices = 0;
    }

    /**
     * Each sound is marked done and also stopped through the sound manager; rolling is cleared so
     * a later tick can restart it.
     */
    private static void stop(Scene scene) {
        class_1144 manager = class_310.method_1551().method_1483();
        for (AttachedSound sound : scene.sounds) {
            sound.finish();
            manager.method_4870(sound);
        }
        scene.sounds.clear();
        scene.rolling = null;
    }

    static void tick(class_310 client) {
        // Without a world or player every scene and counter is dropped.
        if (client.field_1687 == null || client.field_1724 == null) {
            clear();
            return;
        }
        // Returns before ticks advances, so timelines freeze while paused.
        if (client.method_1493()) return;
        ticks++;
        voices = 0;
        Iterator<Map.Entry<String, Scene>> iterator = scenes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Scene> entry = iterator.next();
            ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(entry.getKey());
            if (ship == null || ship.carriage == null) {
                stop(entry.getValue());
                iterator.remove();
            }
        }
        class_243 listener = client.field_1773.method_19418().method_19326();
        // Squared distance under 1024 means within 32 blocks; the nearest six by control point are
        // kept.
        Set<String> nearby = scenes.keySet().stream()
            .filter(id -> ShipRegistry.ships.get(id) instanceof ShipPacketHandler.ActiveShipClient ship
                && ship.carriage != null && ship.controlPoint.method_1025(listener) < 1024)
            .sorted(Comparator.comparingDouble(id ->
                ShipRegistry.ships.get(id).controlPoint.method_1025(listener)))
            .limit(MAX_NEARBY).collect(Collectors.toSet());
        for (Scene scene : scenes.values()) {
            // A sound is pruned when done, or when the manager no longer reports it playing after
            // more than 3 ticks, which gives a new sound time to start.
            scene.sounds.removeIf(sound -> sound.method_4793()
                || ++sound.tracked > 3 && !client.method_1483().method_4877(sound));
            voices += scene.sounds.size();
            if (scene.rolling != null && !scene.sounds.contains(scene.rolling)) scene.rolling = null;
        }
        for (Map.Entry<String, Scene> entry : scenes.entrySet()) {
            String id = entry.getKey();
            Scene scene = entry.getValue();
            ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
            if (ship == null || ship.carriage == null) continue;
            boolean audible = nearby.contains(id);
            // Leaving audibility stops all of the scene's sounds at once, and the timeline tick
            // with audible false resets it.
            if (scene.audible && !audible) stop(scene);
            scene.audible = audible;
            CarriageVisual visual = ship.carriage;
            scene.timeline.tick(visual.distance(), visual.speed, ticks, audible,
                cue -> play(id, scene, cue));
            // The loop starts near silent at volume .01 and AttachedSound ramps it toward motion.
            if (audible && scene.timeline.motion() > .025f && scene.rolling == null)
                scene.rolling = emit(id, scene, "wheel_roll",
                    new CarriageGeometry.Vec(0, .4, -.3), .01f, .9f, true);
        }
    }

    private static void play(String id, Scene scene, CarriageSoundTimeline.Cue cue) {
        if (!scene.audible) return;
        // Random pitch variation between .95 and 1.05, shared by the extra creak of a SIT.
        float variation = .95f + class_310.method_1551().field_1687.field_9229.method_43057() * .1f;
        float pitch = variation;
        String sound; float volume;
        switch (cue.kind()) {
            case HOOF -> {
                sound = hardGround(id, cue.local()) ? "hoof_hard" : "hoof_soft";
                volume = .22f + .1f * scene.timeline.motion();
                // Horse 0 sounds slightly lower than horse 1.
                pitch *= cue.index() == 0 ? .97f : 1.04f;
            }
            case WHEEL -> { sound = "wheel_knock"; volume = .09f + .08f * scene.timeline.motion(); pitch *= .8f; }
            case HARNESS -> { sound = "harness"; volume = .22f; pitch *= .94f; }
            case SETTLE -> { sound = "settle"; volume = .16f; pitch *= .86f; }
            case DOOR_OPEN -> { sound = "door_open"; volume = .38f; pitch *= .88f; }
            case DOOR_SWING -> { sound = "door_swing"; volume = .16f; pitch *= .92f; }
            case DOOR_CLOSE -> { sound = "door_close"; volume = .4f; pitch *= .92f; }
            case SIT -> { sound = "seat"; volume = .34f; pitch *= .85f; }
            case STAND -> { sound = "stand"; volume = .2f; pitch *= .98f; }
            case BREATHE -> { sound = "horse_breathe"; volume = .42f; pitch *= cue.index() == 0 ? .96f : 1.04f; }
            case NEIGH -> { sound = donkey(id) ? "donkey_idle" : "horse_idle"; volume = .32f;
                pitch *= cue.index() == 0 ? .96f : 1.04f; }
            case CREAK -> { sound = "creak"; volume = .085f; pitch *= .85f; }
            default -> { return; }
        }
        emit(id, scene, sound, cue.local(), volume, pitch, false);
        // Sitting adds a soft creak at the same spot.
        if (cue.kind() == CarriageSoundTimeline.Kind.SIT)
            emit(id, scene, "creak", cue.local(), .075f, .92f * variation, false);
    }

    private static boolean donkey(String id) {
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
        return ship != null && ship.carriage != null && "donkey".equals(ship.carriage.profile().animal);
    }

    /**
     * Tests the block .15 below the hoof's world position; an unloaded block counts as soft
     * ground, and only the listed sound groups count as hard.
     */
    private static boolean hardGround(String id, CarriageGeometry.Vec local) {
        class_310 client = class_310.method_1551();
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
        if (ship == null || client.field_1687 == null) return false;
        class_243 p = world(ship, local);
        class_2338 pos = class_2338.method_49637(p.field_1352, p.field_1351 - .15, p.field_1350);
        if (!client.field_1687.method_22340(pos)) return false;
        class_2498 group = client.field_1687.method_8320(pos).method_26231();
        return group == class_2498.field_11544 || group == class_2498.field_11533
            || group == class_2498.field_11537 || group == class_2498.field_11547
            || group == class_2498.field_40315 || group == class_2498.field_22152
            || group == class_2498.field_40314 || group == class_2498.field_42766
            || group == class_2498.field_29033 || group == class_2498.field_27202
            || group == class_2498.field_27204;
    }

    /**
     * Uses the render pose at partial tick 1.
     */
    private static class_243 world(ShipPacketHandler.ActiveShipClient ship, CarriageGeometry.Vec local) {
        return ShipRockingPose.renderPose(ship, 1).toWorld(CarriageClient.vec(local));
    }

    private static AttachedSound emit(String id, Scene scene, String name,
                                      CarriageGeometry.Vec local, float volume, float pitch, boolean loop) {
        class_310 client = class_310.method_1551();
        // Returns null at the voice cap, without a world, or when either of the two category
        // volumes is zero; the first is the category the sound plays in.
        if (voices >= MAX_VOICES || client.field_1687 == null
            || client.field_1690.method_1630(class_3419.field_15254) <= 0
            || client.field_1690.method_1630(class_3419.field_15250) <= 0) return null;
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
        if (ship == null) return null;
        class_243 pos = world(ship, local);
        // Squared distance over 576 means more than 24 blocks from the camera.
        if (pos.method_1025(client.field_1773.method_19418().method_19326()) > 576) return null;
        // Event id is votiveairships:carriage.<name>.
        class_3414 event = events.computeIfAbsent(name, key -> class_3414.method_47908(
            class_2960.method_60655("votiveairships", "carriage." + key)));
        AttachedSound sound = new AttachedSound(id, event, local, volume, pitch, loop, pos);
        scene.sounds.add(sound);
        voices++;
        client.method_1483().method_4873(sound);
        return sound;
    }

    /**
     * A sound that stays attached to a carriage-local point and moves with the ship.
     */
    private static final class AttachedSound extends class_1101 {
        final String shipId;
        final CarriageGeometry.Vec local;
        final boolean rolling;
        /**
         * age counts own ticks; silentTicks counts consecutive quiet ticks of the loop; tracked is
         * counted by CarriageSounds.tick.
         */
        int age, silentTicks, tracked;

        AttachedSound(String shipId, class_3414 event, CarriageGeometry.Vec local, float volume,
                      float pitch, boolean loop, class_243 pos) {
            super(event, class_3419.field_15254, class_1113.method_43221());
            this.shipId = shipId; this.local = local; this.rolling = loop; this.field_5446 = loop;
            this.field_5442 = volume; this.field_5441 = pitch;
            this.field_5439 = pos.field_1352; this.field_5450 = pos.field_1351; this.field_5449 = pos.field_1350;
        }

        void finish() { method_24876(); }

        /**
         * Stops when the scene is gone or inaudible, the ship or carriage is gone, or a one-shot
         * is older than 120 ticks; otherwise it moves to the current world position.
         */
        @Override public void method_16896() {
            age++;
            Scene scene = scenes.get(shipId);
            ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
            if (scene == null || !scene.audible || ship == null || ship.carriage == null
                || !rolling && age > 120) { method_24876(); return; }
            class_243 pos = world(ship, local);
            field_5439 = pos.field_1352; field_5450 = pos.field_1351; field_5449 = pos.field_1350;
            if (rolling) {
                float strength = scene.timeline.motion();
                float target = .09f * strength;
                // The loop's volume eases 28% per tick toward .09 times motion, and its pitch runs
                // from .78 up to 1.16.
                field_5442 += (target - field_5442) * .28f;
                field_5441 = .78f + strength * .38f;
                if (strength < .005f) {
                    // Stops after more than 2 consecutive near-silent ticks.
                    if (++silentTicks > 2) method_24876();
                } else silentTicks = 0;
            }
        }
    }
}

/*
 * Every other client tick, this gathers lights from visible ships near the camera: the built-in
 * carriage lantern and each carried furniture emitter. The ship's rocking pose maps them into
 * world space, and only the nearest MAX_SOURCES within RANGE are kept, in a list sorted by squared
 * distance. Those candidates become CarriageLanternSource behaviours in the dynamic light manager,
 * created, moved or removed by id and mirrored into CarriageLightField. The dynamic light setting
 * and light query go through reflectively bound handles that are dropped after their first
 * failure. A world change, a disconnect or a missing player clears every source.
 */
package com.daldelin.airships.client.carriage;

import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.client.ships.ShipRockingPose;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;
import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_638;

/**
 * Feeds carriage lanterns and carried furniture lights into LambDynLights, keeping only the
 * sources nearest to the camera.
 */
public final class CarriageLanternLights implements DynamicLightsInitializer {
    /**
     * Each source is also registered with manager, so removal must happen in both places.
     */
    private final Map<String, CarriageLanternSource> sources = new HashMap<>();
    /**
     * Sorted nearest-first and never longer than MAX_SOURCES after offer returns; the extra slot
     * holds the element inserted just before the tail is dropped.
     */
    private final List<Candidate> nearest = new ArrayList<>(CarriageLantern.MAX_SOURCES + 1);
    private final CarriageFurnitureLights furniture = new CarriageFurnitureLights();
    private DynamicLightBehaviorManager manager;
    private MethodHandle lightingEnabled;
    private MethodHandle dynamicLevel;

    private record Candidate(String id, String owner, class_243 local, class_243 position,
            double distance, int level) {}

    private WeakReference<class_638> world = new WeakReference<>(null);
    private int ticks;
    /**
     * Set by the reload listener and consumed on the next tick, which then empties the furniture
     * caches.
     */
    private volatile boolean resourcesChanged;

    @Override
    public void onInitializeDynamicLights(DynamicLightsContext context) {
        manager = context.dynamicLightBehaviorManager();
        try {
            Class<?> runtime = Class.forName("dev.lambdaurora.lambdynlights.LambDynLights");
            Object instance = runtime.getMethod("get").invoke(null);
            Object config = runtime.getField("config").get(instance);
            Method mode = config.getClass().getMethod("getDynamicLightsMode");
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            dynamicLevel = lookup.unreflect(runtime.getMethod("getDynamicLightLevel", class_2338.class))
                    .bindTo(instance);
            // Composes the mode getter with the mode's isEnabled, so one invokeExact yields the
            // boolean.
            lightingEnabled = MethodHandles.filterReturnValue(
                    lookup.unreflect(mode).bindTo(config),
                    lookup.unreflect(mode.getReturnType().getMethod("isEnabled")));
        } catch (ReflectiveOperationException e) {
            DaldelinAirshipsClient.LOGGER.warn(
                    "[CarriageLight] carried furniture lighting cannot read the dynamic lights setting", e);
        }
        CarriageLightField.dynamic(this::dynamicLight);
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        // client.execute runs the clear on the client thread, where tick also runs.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(this::clear));
        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override public class_2960 getFabricId() {
                        return class_2960.method_60655("votiveairships", "carriage_lights");
                    }

                    @Override public void method_14491(class_3300 resources) {
                        resourcesChanged = true;
                    }
                });
        DaldelinAirshipsClient.LOGGER.info("[CarriageLight] client lanterns connected to dynamic lighting");
    }

    @Override
    public void onInitializeDynamicLights(ItemLightSourceManager ignored) {
        // No item light sources are registered.
    }

    /**
     * invokeExact needs the call site to match the bound handle's type exactly. Any throwable
     * nulls the handle, so later queries return 0 without logging again.
     */
    private double dynamicLight(class_2338 pos) {
        try {
            return dynamicLevel == null ? 0.0 : (double) dynamicLevel.invokeExact(pos);
        } catch (Throwable e) {
            dynamicLevel = null;
            DaldelinAirshipsClient.LOGGER.warn("[CarriageLight] external dynamic light query unavailable", e);
            return 0.0;
        }
    }

    private void tick(class_310 client) {
        // A different world object, or none, invalidates every source; the world is held weakly so
        // this class does not keep it reachable.
        if (client.field_1687 != world.get()) {
            clear();
            world = new WeakReference<>(client.field_1687);
        }
        if (client.field_1687 == null || client.field_1724 == null) {
            clear();
            return;
        }
        // The setting is read on every tick, before the halving, so CarriageLightField follows it
        // promptly; a failure leaves lighting off.
        boolean enabled = false; try { if (lightingEnabled != null) enabled = (boolean) lightingEnabled.invokeExact(); } catch (Throwable e) { lightingEnabled = null; DaldelinAirshipsClient.LOGGER.warn("[CarriageLight] carried furniture lighting setting unavailable", e); }
        CarriageLightField.enabled(enabled);
        if (resourcesChanged) { resourcesChanged = false; furniture.clear(); }
        // clear resets ticks to 0, so the first tick after a reset does the distance work.
        if ((ticks++ & 1) != 0) return; // ship motion remains smooth while distance work is halved.
        class_243 camera = client.method_1560() == null ? client.field_1724.method_19538()
                : client.method_1560().method_19538();
        nearest.clear();
        for (ShipPacketHandler.ActiveShipClient ship : ShipRegistry.ships.values()) {
            if (ship.carriage == null || ship.controlPoint == null || !ship.visible) continue;
            // Skips ships whose control point is over 56 blocks from the camera; like offer, this
            // compares squared distances.
            if (ship.controlPoint.method_1025(camera) > 56.0 * 56.0) continue;
            ShipRockingPose.Pose pose = ShipRockingPose.renderPose(ship, 1.0f);
            if (CarriageLantern.present(ship.carriage.state.model)) offer(ship.shipId + "#builtin",
                    ship.shipId, CarriageLantern.CENTRE, pose.toWorld(CarriageLantern.CENTRE),
                    CarriageLantern.LUMINANCE, camera);
            // Moving-part emitters are re-rotated before the ship pose maps them to world space;
            // their keys keep each source stable across ticks.
            for (CarriageFurnitureLights.Emitter emitter : furniture.emitters(ship.shipId)) {
                class_243 local = furniture.position(emitter);
                offer(emitter.key(), ship.shipId, local, pose.toWorld(local), emitter.level(), camera);
            }
        }
        furniture.retain(ShipRegistry.ships.keySet());
        // Sources whose id missed this tick's nearest list are marked removed, unregistered and
        // dropped from the light field.
        for (Iterator<Map.Entry<String, CarriageLanternSource>> it = sources.entrySet().iterator();
                it.hasNext();) {
            Map.Entry<String, CarriageLanternSource> entry = it.next();
            boolean keep = false;
            for (Candidate candidate : nearest) if (candidate.id.equals(entry.getKey())) { keep = true; break; }
            if (keep) continue;
            entry.getValue().remove();
            manager.remove(entry.getValue());
            CarriageLightField.remove(entry.getKey());
            it.remove();
        }
        // Existing sources are moved, which does nothing inside the source when the quantised
        // point is unchanged; new ones are registered.
        for (Candidate candidate : nearest) {
            class_243 p = candidate.position;
            CarriageLanternSource source = sources.get(candidate.id);
            if (source == null) {
                source = new CarriageLanternSource(candidate.owner, p.field_1352, p.field_1351, p.field_1350, candidate.level);
                sources.put(candidate.id, source);
                manager.add(source);
            } else {
                source.move(p.field_1352, p.field_1351, p.field_1350, candidate.level);
            }
            CarriageLightField.put(candidate.id, candidate.owner, candidate.local, candidate.level);
        }
        nearest.clear();
    }

    private void offer(String id, class_243 position, int level, class_243 camera) {
        offer(id, id, position, position, level, camera);
    }

    /**
     * Inserts after any equal distances, so earlier offers win ties. With 12 held, a candidate
     * landing at index 12 is rejected, while one landing earlier pushes out the 13th. Beyond RANGE
     * (48 squared = 2304) nothing is offered.
     */
    private void offer(String id, String owner, class_243 local, class_243 position, int level, class_243 camera) {
        double distance = position.method_1025(camera);
        if (distance > CarriageLantern.RANGE * CarriageLantern.RANGE) return;
        int index = 0;
        while (index < nearest.size() && nearest.get(index).distance <= distance) index++;
        if (index >= CarriageLantern.MAX_SOURCES) return;
        nearest.add(index, new Candidate(id, owner, local, position, distance, level));
        if (nearest.size() > CarriageLantern.MAX_SOURCES) nearest.removeLast();
    }

    /**
     * Resets ticks and the world reference too, so the next tick treats its world as new and does
     * the distance work at once.
     */
    private void clear() {
        for (CarriageLanternSource source : sources.values()) {
            source.remove();
            if (manager != null) manager.remove(source);
        }
        sources.clear();
        nearest.clear();
        furniture.clear();
        ticks = 0;
        world.clear();
        CarriageLightField.clear();
    }
}

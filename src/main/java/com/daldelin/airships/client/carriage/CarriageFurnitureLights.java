/*
 * Turns carried furniture pieces on each ship into light emitters, reading a furniture mod's
 * client classes through reflection and a bundled JSON table of levels and offsets. emitters
 * resolves each piece whose type id has a definition, once per ship revision. For each one it
 * takes the centre of its model's emissive quads, or the configured fallback point, and carries it
 * into ship-local coordinates. position then swings emitters on a moving part around their pivot
 * by the part's current yaw. Any reflective failure marks the adapter unavailable for good and
 * empties both caches.
 */
package com.daldelin.airships.client.carriage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.compat.FurnitureCompat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.class_243;
import net.minecraft.class_4587;

import org.joml.Vector3f;

/** Reflective compatibility with Daldelin Furniture's client-only carried-furniture presentation. */
final class CarriageFurnitureLights {
    /**
     * Loaded when the class initialises, so a malformed resource makes loading this class fail.
     */
    static final Map<String, Definition> DEFINITIONS = definitions();

    /**
     * level is kept only in 1..15; fallback is a model-space point in block units with 0.5 already
     * added to each offset component.
     */
    record Definition(int level, class_243 fallback) {}

    /**
     * local is the ship-local point at the resting pose; part, pivot and baseYaw let position
     * re-rotate it when the entry belongs to a moving part, and part 0 means static.
     */
    record Emitter(String key, class_243 local, int level, Object entry, int part,
            class_243 pivot, float baseYaw) {}

    /**
     * Emitters for one ship, reused while FurnitureCompat reports the same revision.
     */
    private record Cache(int revision, List<Emitter> emitters) {}

    private final Map<String, Cache> cache = new HashMap<>();
    /**
     * Keyed by model identity; an empty Optional records a model without emissive quads, so its
     * scan is not repeated and the definition fallback applies.
     */
    private final IdentityHashMap<Object, Optional<class_243>> centres = new IdentityHashMap<>();
    private boolean initialized;
    private boolean unavailable;
    private Object world;
    private MethodHandle forEach;
    private MethodHandle partYaw;
    private MethodHandle getModel;
    private MethodHandle orient;
    private MethodHandle support;
    private MethodHandle offset;
    private MethodHandle x;
    private MethodHandle y;
    private MethodHandle z;
    private MethodHandle face;
    private MethodHandle subKey;
    private MethodHandle vertices;
    private MethodHandle emissive;
    private MethodHandle vx;
    private MethodHandle vy;
    private MethodHandle vz;
    private Field entryPiece;
    private Field entryPart;
    private Field entryPivotX;
    private Field entryPivotY;
    private Field entryPivotZ;
    private Field entryBaseYaw;
    private Field shiftX;
    private Field shiftY;
    private Field shiftZ;
    private Field typeId;
    private Field pos;
    private Field rotation;
    private Field yaw;
    private Field quads;

    /**
     * Top-level keys are furniture type ids matched case-insensitively, each mapping to an integer
     * light and an optional three-element lightOffset. A missing resource yields an empty map, so
     * no furniture lights.
     */
    private static Map<String, Definition> definitions() {
        try (InputStream input = CarriageFurnitureLights.class.getResourceAsStream(
                "/assets/votiveairships/carriage_lights.json")) {
            if (input == null) return Map.of();
            Map<String, Definition> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                JsonObject value = e.getValue().getAsJsonObject();
                int level = value.get("light").getAsInt();
                JsonArray off = value.getAsJsonArray("lightOffset");
                // The offset is relative to the block centre: [0, 0.25, -0.5] gives (0.5, 0.75,
                // 0.0).
                class_243 point = off == null ? new class_243(0.5, 0.5, 0.5)
                        : new class_243(0.5 + off.get(0).getAsDouble(),
                                0.5 + off.get(1).getAsDouble(),
                                0.5 + off.get(2).getAsDouble());
                if (level > 0 && level <= 15) {
                    out.put(e.getKey(), new Definition(level, point));
                }
            }
            return Collections.unmodifiableMap(out);
        } catch (Exception e) {
            throw new IllegalStateException("Invalid client furniture light definitions", e);
        }
    }

    /**
     * initialized is set before the try, so lookups run at most once and a failed attempt is never
     * retried. A missing class disables the adapter quietly; any other error goes through failed
     * and is logged.
     */
    private boolean initialize() {
        if (initialized) return !unavailable;
        initialized = true;
        try {
            Class<?> w = Class.forName("com.daldelin.furniture.client.ship.ShipFurnitureWorld");
            Class<?> e = Class.forName(w.getName() + "$Entry");
            Class<?> p = Class.forName("com.daldelin.furniture.client.ClientPiece");
            Class<?> m = Class.forName("com.daldelin.furniture.render.FurnitureModel");
            Class<?> renderer = Class.forName("com.daldelin.furniture.render.WorldFurnitureRenderer");
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            world = w.getMethod("get").invoke(null);
            forEach = lookup.unreflect(w.getMethod("forEach", String.class, Consumer.class))
                    .bindTo(world);
            partYaw = lookup.unreflect(w.getMethod("partYaw", e, boolean.class)).bindTo(world);
            getModel = lookup.unreflect(Class.forName("com.daldelin.furniture.render.FurnitureModels")
                    .getMethod("get", String.class));

            // The orientation method is fetched as a declared method and made accessible, since it
            // need not be public.
            Method orientation = renderer.getDeclaredMethod("applyModelOrientation",
                    class_4587.class, m, byte.class, byte.class);
            orientation.setAccessible(true);
            orient = lookup.unreflect(orientation);
            support = lookup.unreflect(renderer.getMethod("shipSupportY", p, m));
            offset = lookup.unreflect(Class.forName("com.daldelin.furniture.render.FurnitureBoxes")
                    .getMethod("offsetFor", p));
            x = lookup.unreflect(p.getMethod("x"));
            y = lookup.unreflect(p.getMethod("y"));
            z = lookup.unreflect(p.getMethod("z"));
            face = lookup.unreflect(p.getMethod("face"));
            subKey = lookup.unreflect(p.getMethod("subKey"));
            typeId = p.getField("typeId");
            pos = p.getField("pos");
            rotation = p.getField("rotation");
            yaw = p.getField("yaw");
            quads = m.getField("quads");

            entryPiece = e.getField("piece");
            entryPart = e.getField("part");
            entryPivotX = e.getField("pivotX");
            entryPivotY = e.getField("pivotY");
            entryPivotZ = e.getField("pivotZ");
            entryBaseYaw = e.getField("baseYaw");
            shiftX = e.getField("shiftX");
            shiftY = e.getField("shiftY");
            shiftZ = e.getField("shiftZ");

            Class<?> q = Class.forName(m.getName() + "$Quad");
            Class<?> v = Class.forName(m.getName() + "$Vertex");
            vertices = lookup.unreflect(q.getMethod("vertices"));
            emissive = lookup.unreflect(q.getMethod("emissive"));
            vx = lookup.unreflect(v.getMethod("x"));
            vy = lookup.unreflect(v.getMethod("y"));
            vz = lookup.unreflect(v.getMethod("z"));
            return true;
        } catch (ClassNotFoundException e) {
            unavailable = true;
            return false;
        } catch (Throwable e) {
            failed(e);
            return false;
        }
    }

    private void failed(Throwable error) {
        unavailable = true;
        clear();
        DaldelinAirshipsClient.LOGGER.warn("[CarriageLight] furniture light adapter unavailable; built-in lanterns remain active", error);
    }

    /**
     * Rebuilds only when the compat revision differs from the cached one; a ship without pieces
     * drops its cache entry. Any throwable during the walk disables the adapter through failed.
     */
    List<Emitter> emitters(String id) {
        if (!FurnitureCompat.hasPieces(id)) {
            cache.remove(id);
            return List.of();
        }
        if (!initialize()) return List.of();
        int revision = FurnitureCompat.revision(id);
        Cache old = cache.get(id);
        if (old != null && old.revision == revision) return old.emitters;
        try {
            List<Emitter> lights = new ArrayList<>();
            // Checked reflective errors are wrapped as IllegalStateException so they escape
            // forEach and reach the outer catch.
            Consumer<Object> collect = entry -> {
                try {
                    Object piece = entryPiece.get(entry);
                    String type = (String) typeId.get(piece);
                    Definition definition = DEFINITIONS.get(type);
                    if (definition == null) return;

                    Object model = getModel.invoke(type);
                    // The centre is cached per model object; without emissive quads the
                    // definition's fallback point is used.
                    class_243 centre = centres.computeIfAbsent(model, key -> Optional.ofNullable(centre(key)))
                            .orElse(definition.fallback);
                    // Rebuilds the piece's render placement. It starts from the block coordinates
                    // plus the box offset, raised by the ship support height, then applies the
                    // model orientation for the rotation and yaw bytes. The centre is then pushed
                    // through the resulting matrix.
                    class_4587 transform = new class_4587();
                    Vector3f off = (Vector3f) offset.invoke(piece);
                    transform.method_46416((int) x.invoke(piece) + off.x,
                            (int) y.invoke(piece) + off.y + (float) support.invoke(piece, model),
                            (int) z.invoke(piece) + off.z);
                    orient.invoke(transform, model, rotation.getByte(piece),
                            yaw.getByte(piece));
                    Vector3f point = transform.method_23760().method_23761().transformPosition(
                            new Vector3f((float) centre.field_1352, (float) centre.field_1351,
                                    (float) centre.field_1350));
                    // Adds the entry shift and removes 0.5 on x and z: a point at x 3.5 with no
                    // shift becomes 3.0. The pivot uses the same convention so both stay
                    // comparable.
                    class_243 local = new class_243(point.x + shiftX.getFloat(entry) - 0.5,
                            point.y + shiftY.getFloat(entry),
                            point.z + shiftZ.getFloat(entry) - 0.5);
                    class_243 pivot = new class_243(entryPivotX.getFloat(entry) - 0.5,
                            entryPivotY.getFloat(entry),
                            entryPivotZ.getFloat(entry) - 0.5);
                    // Key is shipId#furniture:<pos long>:<subKey>, keeping pieces and sub-pieces
                    // at one position apart across ticks.
                    lights.add(new Emitter(id + "#furniture:" + pos.getLong(piece) + ":"
                            + (int) subKey.invoke(piece), local, definition.level, entry,
                            entryPart.getInt(entry), pivot, entryBaseYaw.getFloat(entry)));
                } catch (Throwable error) {
                    throw new IllegalStateException(error);
                }
            };
            forEach.invoke(id, (Consumer) collect);
            List<Emitter> result = List.copyOf(lights);
            cache.put(id, new Cache(revision, result));
            return result;
        } catch (Throwable error) {
            failed(error);
            return List.of();
        }
    }

    /**
     * Takes the centre of the bounding box of all emissive vertices, (min + max) / 2 scaled by
     * 1/16: x spanning 6 to 10 gives 16/32 = 0.5. It returns null when no quad is emissive,
     * leaving x0 infinite, or when reflection fails.
     */
    private class_243 centre(Object model) {
        try {
            double x0 = Double.POSITIVE_INFINITY, y0 = x0, z0 = x0;
            double x1 = -x0, y1 = x1, z1 = x1;
            for (Object quad : (Object[]) quads.get(model)) {
                if (!(boolean) emissive.invoke(quad)) continue;
                for (Object vertex : (Object[]) vertices.invoke(quad)) {
                    float x = (float) vx.invoke(vertex), y = (float) vy.invoke(vertex),
                            z = (float) vz.invoke(vertex);
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    z0 = Math.min(z0, z);
                    x1 = Math.max(x1, x);
                    y1 = Math.max(y1, y);
                    z1 = Math.max(z1, z);
                }
            }
            return Double.isFinite(x0)
                    ? new class_243((x0 + x1) / 32.0, (y0 + y1) / 32.0, (z0 + z1) / 32.0)
                    : null;
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Turns the point about the pivot's vertical axis by baseYaw minus the part's current yaw, in
     * degrees, keeping the height. For a = 90 and an offset (1, 0, 0) from the pivot, the result
     * is pivot + (0, 0, -1). A failure disables the adapter and returns the resting point.
     */
    class_243 position(Emitter emitter) {
        if (emitter.part == 0) return emitter.local;
        try {
            double a = Math.toRadians(emitter.baseYaw
                    - (double) partYaw.invoke(emitter.entry, true));
            class_243 d = emitter.local.method_1020(emitter.pivot);
            return emitter.pivot.method_1031(d.field_1352 * Math.cos(a) + d.field_1350 * Math.sin(a),
                    d.field_1351,
                    -d.field_1352 * Math.sin(a) + d.field_1350 * Math.cos(a));
        } catch (Throwable error) {
            failed(error);
            return emitter.local;
        }
    }

    /**
     * The centre cache is left untouched here.
     */
    void retain(Set<String> ships) {
        cache.keySet().retainAll(ships);
    }

    /**
     * Called by failed, by the reload flag in the tick, and by the lantern lights' own clear.
     */
    void clear() {
        cache.clear();
        centres.clear();
    }
}

// Stand-in for GeckoLib 4's GeckoLibCache: loads and caches baked models (Bedrock geo JSON) and animations (Bedrock animation JSON) from assets/<namespace>/<path> on the classpath.
package software.bernie.geckolib.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_243;
import net.minecraft.class_2960;

import org.joml.Vector3f;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

public final class GeckoLibCache {
    private static final Map<String, BakedGeoModel> MODELS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Animation>> ANIMATIONS = new ConcurrentHashMap<>();

    private GeckoLibCache() {
    }

    /** The baked model at the location; throws if the file is missing or has no geometry. */
    public static BakedGeoModel getBakedModel(class_2960 location) {
        // This stub bakes each model lazily from the classpath on first request and caches it for
        // good. GeckoLib bakes every model through the resource manager on each resource reload.
        return MODELS.computeIfAbsent(location.toString(), key -> {
            JsonObject root = read(location);
            if (root == null) {
                throw new IllegalStateException("Unable to find model file: " + key);
            }
            return bakeModel(key, root);
        });
    }

    /** The animations of the file at the location by name; empty when the file is missing. */
    public static Map<String, Animation> getBakedAnimations(class_2960 location) {
        // A missing file yields an empty map here, so every lookup simply finds no animation.
        // GeckoLib's model lookup throws when the animation file is not found.
        return ANIMATIONS.computeIfAbsent(location.toString(), key -> {
            JsonObject root = read(location);
            return root == null ? Map.of() : bakeAnimations(root);
        });
    }

    private static JsonObject read(class_2960 location) {
        String resource = "assets/" + location.method_12836() + "/" + location.method_12832();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream stream = loader == null ? null : loader.getResourceAsStream(resource);
        if (stream == null) {
            stream = GeckoLibCache.class.getClassLoader().getResourceAsStream(resource);
        }
        if (stream == null) {
            return null;
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read " + resource, e);
        }
    }

    // ---- geometry ----

    private static BakedGeoModel bakeModel(String key, JsonObject root) {
        JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
        if (geometries == null || geometries.isEmpty()) {
            throw new IllegalStateException("No minecraft:geometry in model file: " + key);
        }
        JsonObject geometry = geometries.get(0).getAsJsonObject();
        JsonObject description = geometry.has("description") ? geometry.getAsJsonObject("description") : new JsonObject();
        float texWidth = description.has("texture_width") ? description.get("texture_width").getAsFloat() : 16f;
        float texHeight = description.has("texture_height") ? description.get("texture_height").getAsFloat() : 16f;

        Map<String, GeoBone> byName = new HashMap<>();
        Map<String, String> parents = new LinkedHashMap<>();
        Map<String, JsonObject> nodes = new LinkedHashMap<>();
        JsonArray bones = geometry.has("bones") ? geometry.getAsJsonArray("bones") : new JsonArray();
        for (JsonElement element : bones) {
            JsonObject bone = element.getAsJsonObject();
            String name = bone.get("name").getAsString();
            nodes.put(name, bone);
            parents.put(name, bone.has("parent") ? bone.get("parent").getAsString() : null);
        }
        List<GeoBone> roots = new ArrayList<>();
        for (String name : nodes.keySet()) {
            build(name, nodes, parents, byName, roots, texWidth, texHeight);
        }
        return new BakedGeoModel(List.copyOf(roots));
    }

    private static GeoBone build(String name, Map<String, JsonObject> nodes, Map<String, String> parents,
                                 Map<String, GeoBone> byName, List<GeoBone> roots, float texWidth, float texHeight) {
        GeoBone existing = byName.get(name);
        if (existing != null) {
            return existing;
        }
        String parentName = parents.get(name);
        GeoBone parent = parentName != null && nodes.containsKey(parentName) && !parentName.equals(name)
                ? build(parentName, nodes, parents, byName, roots, texWidth, texHeight) : null;
        JsonObject node = nodes.get(name);
        GeoBone bone = new GeoBone(parent, name);
        byName.put(name, bone);
        float[] pivot = vec(node, "pivot", 0);
        bone.setPivotX(-pivot[0]);
        bone.setPivotY(pivot[1]);
        bone.setPivotZ(pivot[2]);
        float[] rotation = vec(node, "rotation", 0);
        bone.updateRotation((float) Math.toRadians(-rotation[0]), (float) Math.toRadians(-rotation[1]),
                (float) Math.toRadians(rotation[2]));
        boolean boneMirror = node.has("mirror") && node.get("mirror").getAsBoolean();
        double boneInflate = node.has("inflate") ? node.get("inflate").getAsDouble() : 0;
        if (node.has("cubes")) {
            for (JsonElement cube : node.getAsJsonArray("cubes")) {
                bone.getCubes().add(bakeCube(cube.getAsJsonObject(), boneMirror, boneInflate, texWidth, texHeight));
            }
        }
        if (parent != null) {
            parent.getChildBones().add(bone);
        } else {
            roots.add(bone);
        }
        return bone;
    }

    private static GeoCube bakeCube(JsonObject cube, boolean boneMirror, double boneInflate,
                                    float texWidth, float texHeight) {
        float[] origin = vec(cube, "origin", 0);
        float[] size = vec(cube, "size", 0);
        float[] pivot = vec(cube, "pivot", 0);
        float[] rotation = vec(cube, "rotation", 0);
        boolean mirror = cube.has("mirror") ? cube.get("mirror").getAsBoolean() : boneMirror;
        double inflate = cube.has("inflate") ? cube.get("inflate").getAsDouble() : boneInflate;

        // Bedrock X runs the other way: the cube spans [-(ox + sx), -ox] on X.
        double f = (-(origin[0] + size[0]) - inflate) / 16.0, i = (-origin[0] + inflate) / 16.0;
        double g = (origin[1] - inflate) / 16.0, j = (origin[1] + size[1] + inflate) / 16.0;
        double h = (origin[2] - inflate) / 16.0, k = (origin[2] + size[2] + inflate) / 16.0;

        double w = size[0], hgt = size[1], d = size[2];
        // Texture rectangles {u1, v1, u2, v2} per face; Bedrock "east" (+X) becomes the -X (west) face.
        double[] north, south, east, west, up, down;
        JsonElement uv = cube.get("uv");
        if (uv != null && uv.isJsonObject()) {
            JsonObject faces = uv.getAsJsonObject();
            north = face(faces, "north");
            south = face(faces, "south");
            east = face(faces, "west");
            west = face(faces, "east");
            up = face(faces, "up");
            down = face(faces, "down");
        } else {
            float[] base = uv != null && uv.isJsonArray() ? vec(uv.getAsJsonArray(), 0) : new float[3];
            double u = base[0], v = base[1];
            up = new double[] { u + d, v, u + d + w, v + d };
            down = new double[] { u + d + w, v, u + d + 2 * w, v + d };
            west = new double[] { u, v + d, u + d, v + d + hgt };
            north = new double[] { u + d, v + d, u + d + w, v + d + hgt };
            east = new double[] { u + d + w, v + d, u + 2 * d + w, v + d + hgt };
            south = new double[] { u + 2 * d + w, v + d, u + 2 * d + 2 * w, v + d + hgt };
        }
        List<GeoQuad> quads = new ArrayList<>(6);
        quad(quads, north, texWidth, texHeight, mirror, new Vector3f(0, 0, -1),
                v(f, j, h), v(i, j, h), v(i, g, h), v(f, g, h));
        quad(quads, south, texWidth, texHeight, mirror, new Vector3f(0, 0, 1),
                v(i, j, k), v(f, j, k), v(f, g, k), v(i, g, k));
        quad(quads, east, texWidth, texHeight, mirror, new Vector3f(1, 0, 0),
                v(i, j, h), v(i, j, k), v(i, g, k), v(i, g, h));
        quad(quads, west, texWidth, texHeight, mirror, new Vector3f(-1, 0, 0),
                v(f, j, k), v(f, j, h), v(f, g, h), v(f, g, k));
        quad(quads, up, texWidth, texHeight, mirror, new Vector3f(0, 1, 0),
                v(i, j, h), v(f, j, h), v(f, j, k), v(i, j, k));
        quad(quads, down, texWidth, texHeight, mirror, new Vector3f(0, -1, 0),
                v(f, g, h), v(i, g, h), v(i, g, k), v(f, g, k));
        return new GeoCube(quads.toArray(new GeoQuad[0]),
                new class_243(-pivot[0], pivot[1], pivot[2]),
                new class_243(Math.toRadians(-rotation[0]), Math.toRadians(-rotation[1]), Math.toRadians(rotation[2])),
                new class_243(size[0], size[1], size[2]), inflate, mirror);
    }

    private static GeoVertex v(double x, double y, double z) {
        return new GeoVertex(x, y, z);
    }

    private static void quad(List<GeoQuad> out, double[] rect, float texWidth, float texHeight, boolean mirror,
                             Vector3f normal, GeoVertex... corners) {
        if (rect != null) {
            out.add(GeoQuad.build(corners, rect[0], rect[1], rect[2], rect[3], texWidth, texHeight, mirror, normal));
        }
    }

    private static double[] face(JsonObject faces, String name) {
        if (!faces.has(name)) {
            return null;
        }
        JsonObject face = faces.getAsJsonObject(name);
        float[] uv = face.has("uv") ? vec(face.getAsJsonArray("uv"), 0) : new float[3];
        float[] uvSize = face.has("uv_size") ? vec(face.getAsJsonArray("uv_size"), 0) : new float[3];
        return new double[] { uv[0], uv[1], uv[0] + uvSize[0], uv[1] + uvSize[1] };
    }

    private static float[] vec(JsonObject node, String member, float fallback) {
        JsonElement element = node.get(member);
        if (element == null || !element.isJsonArray()) {
            return new float[] { fallback, fallback, fallback };
        }
        return vec(element.getAsJsonArray(), fallback);
    }

    private static float[] vec(JsonArray array, float fallback) {
        float[] out = { fallback, fallback, fallback };
        for (int a = 0; a < Math.min(3, array.size()); a++) {
            out[a] = number(array.get(a), fallback);
        }
        return out;
    }

    /** A keyframe component: a number, or a string holding a plain number (other Molang reads as the fallback). */
    private static float number(JsonElement element, float fallback) {
        // GeckoLib parses such strings as Molang and evaluates them every frame, for example
        // against query.anim_time. This stub fixes each value once, at load time.
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        if (element.getAsJsonPrimitive().isNumber()) {
            return element.getAsFloat();
        }
        try {
            return Float.parseFloat(element.getAsString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- animations ----

    private static Map<String, Animation> bakeAnimations(JsonObject root) {
        Map<String, Animation> out = new HashMap<>();
        JsonObject animations = root.has("animations") ? root.getAsJsonObject("animations") : new JsonObject();
        // This stub reads only the bone channels. GeckoLib also bakes the sound_effects,
        // particle_effects and timeline keyframes for the controller's keyframe handlers.
        for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
            JsonObject node = entry.getValue().getAsJsonObject();
            Animation.LoopType loop = Animation.LoopType.PLAY_ONCE;
            JsonElement loopNode = node.get("loop");
            if (loopNode != null && loopNode.isJsonPrimitive()) {
                if (loopNode.getAsJsonPrimitive().isBoolean()) {
                    loop = loopNode.getAsBoolean() ? Animation.LoopType.LOOP : Animation.LoopType.PLAY_ONCE;
                } else if ("hold_on_last_frame".equals(loopNode.getAsString())) {
                    loop = Animation.LoopType.HOLD_ON_LAST_FRAME;
                } else if ("true".equals(loopNode.getAsString())) {
                    loop = Animation.LoopType.LOOP;
                }
            }
            double lastKey = 0;
            Map<String, Animation.BoneTracks> bones = new HashMap<>();
            if (node.has("bones")) {
                for (Map.Entry<String, JsonElement> bone : node.getAsJsonObject("bones").entrySet()) {
                    JsonObject channels = bone.getValue().getAsJsonObject();
                    Animation.Track rotation = track(channels.get("rotation"), 0);
                    Animation.Track position = track(channels.get("position"), 0);
                    Animation.Track scale = track(channels.get("scale"), 1);
                    for (Animation.Track t : new Animation.Track[] { rotation, position, scale }) {
                        if (t != null && t.times().length > 0) {
                            lastKey = Math.max(lastKey, t.times()[t.times().length - 1]);
                        }
                    }
                    bones.put(bone.getKey(), new Animation.BoneTracks(rotation, position, scale));
                }
            }
            double seconds = node.has("animation_length") ? node.get("animation_length").getAsDouble() : lastKey;
            out.put(entry.getKey(), new Animation(entry.getKey(), seconds * 20.0, loop, Map.copyOf(bones)));
        }
        return out;
    }

    private static Animation.Track track(JsonElement element, float neutral) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        TreeMap<Double, float[][]> keys = new TreeMap<>();
        Map<Double, Boolean> steps = new HashMap<>();
        if (element.isJsonObject() && !isKeyframe(element.getAsJsonObject())) {
            for (Map.Entry<String, JsonElement> key : element.getAsJsonObject().entrySet()) {
                double time;
                try {
                    time = Double.parseDouble(key.getKey().trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                keys.put(time, keyframe(key.getValue(), neutral));
                // Only step changes the sampling here, so a catmullrom lerp_mode and any easing
                // fields are sampled linearly. GeckoLib eases catmullrom keyframes along a
                // Catmull-Rom curve and applies per-keyframe easing.
                steps.put(time, key.getValue().isJsonObject() && key.getValue().getAsJsonObject().has("lerp_mode")
                        && "step".equals(key.getValue().getAsJsonObject().get("lerp_mode").getAsString()));
            }
        } else {
            keys.put(0.0, keyframe(element, neutral));
        }
        int n = keys.size();
        double[] times = new double[n];
        float[][] pre = new float[n][], post = new float[n][];
        boolean[] step = new boolean[n];
        int idx = 0;
        for (Map.Entry<Double, float[][]> key : keys.entrySet()) {
            times[idx] = key.getKey();
            pre[idx] = key.getValue()[0];
            post[idx] = key.getValue()[1];
            step[idx] = steps.getOrDefault(key.getKey(), false);
            idx++;
        }
        return new Animation.Track(times, pre, post, step);
    }

    private static boolean isKeyframe(JsonObject object) {
        return object.has("vector") || object.has("pre") || object.has("post");
    }

    /** {pre, post} of one keyframe value. */
    private static float[][] keyframe(JsonElement element, float neutral) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("vector")) {
                float[] value = vector(object.get("vector"), neutral);
                return new float[][] { value, value };
            }
            float[] post = object.has("post") ? vector(object.get("post"), neutral) : null;
            float[] pre = object.has("pre") ? vector(object.get("pre"), neutral) : post;
            if (post == null) {
                post = pre == null ? new float[] { neutral, neutral, neutral } : pre;
            }
            return new float[][] { pre == null ? post : pre, post };
        }
        float[] value = vector(element, neutral);
        return new float[][] { value, value };
    }

    private static float[] vector(JsonElement element, float neutral) {
        if (element.isJsonObject() && element.getAsJsonObject().has("vector")) {
            return vector(element.getAsJsonObject().get("vector"), neutral);
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            if (array.size() == 1) {
                float value = number(array.get(0), neutral);
                return new float[] { value, value, value };
            }
            return vec(array, neutral);
        }
        float value = number(element, neutral);
        return new float[] { value, value, value };
    }
}

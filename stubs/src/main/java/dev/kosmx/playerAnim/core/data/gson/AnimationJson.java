// Stand-in for playerAnimator's AnimationJson: Gson reading of Emotecraft emote JSON ({"emote": {..., "moves": [...]}}) into KeyframeAnimations.
package dev.kosmx.playerAnim.core.data.gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class AnimationJson implements JsonDeserializer<List<KeyframeAnimation>> {
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(getListedTypeToken(), new AnimationJson())
            .create();

    public static Type getListedTypeToken() {
        return new TypeToken<List<KeyframeAnimation>>() { }.getType();
    }

    @Override
    public List<KeyframeAnimation> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("emote")) {
            throw new JsonParseException("Not an emote file: missing \"emote\"");
        }
        // This stub reads only the emote's timing and moves, and ignores the name, description and
        // author fields that playerAnimator keeps as extra data.
        JsonObject emote = json.getAsJsonObject().getAsJsonObject("emote");
        boolean degrees = !emote.has("degrees") || emote.get("degrees").getAsBoolean();
        Map<String, KeyframeAnimation.StateCollection> parts = new LinkedHashMap<>();
        int lastMove = 0;
        if (emote.has("moves")) {
            for (JsonElement element : emote.getAsJsonArray("moves")) {
                JsonObject move = element.getAsJsonObject();
                int tick = move.has("tick") ? move.get("tick").getAsInt() : 0;
                lastMove = Math.max(lastMove, tick);
                String easing = move.has("easing") ? move.get("easing").getAsString() : "linear";
                int turn = move.has("turn") ? move.get("turn").getAsInt() : 0;
                for (Map.Entry<String, JsonElement> entry : move.entrySet()) {
                    if (!entry.getValue().isJsonObject()) {
                        continue;
                    }
                    KeyframeAnimation.StateCollection part =
                            parts.computeIfAbsent(entry.getKey(), k -> new KeyframeAnimation.StateCollection());
                    for (Map.Entry<String, JsonElement> axisEntry : entry.getValue().getAsJsonObject().entrySet()) {
                        KeyframeAnimation.State axis = part.axis(axisEntry.getKey());
                        if (axis == null || !axisEntry.getValue().isJsonPrimitive()) {
                            continue;
                        }
                        float value = axisEntry.getValue().getAsFloat();
                        if (isAngle(axisEntry.getKey())) {
                            if (degrees) {
                                value = (float) Math.toRadians(value);
                            }
                            if (!axisEntry.getKey().equals("bend") && !axisEntry.getKey().equals("axis")) {
                                value += (float) (turn * 2 * Math.PI);
                            }
                        }
                        axis.addKeyFrame(tick, value, easing);
                    }
                }
            }
        }
        int beginTick = emote.has("beginTick") ? emote.get("beginTick").getAsInt() : 0;
        int endTick = emote.has("endTick") ? emote.get("endTick").getAsInt() : lastMove;
        int stopTick = emote.has("stopTick") ? emote.get("stopTick").getAsInt() : endTick;
        boolean isLoop = emote.has("isLoop") && emote.get("isLoop").getAsBoolean();
        int returnTick = emote.has("returnTick") ? emote.get("returnTick").getAsInt() : 0;
        List<KeyframeAnimation> out = new ArrayList<>(1);
        out.add(new KeyframeAnimation(beginTick, endTick, Math.max(stopTick, endTick), isLoop, returnTick, parts));
        return out;
    }

    private static boolean isAngle(String axis) {
        return switch (axis) {
            case "pitch", "yaw", "roll", "bend", "axis", "bendDirection" -> true;
            default -> false;
        };
    }
}

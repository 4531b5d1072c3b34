// Stand-in for Minecraft 1.21.1's BakedModelManager (net.minecraft.client.render.model.BakedModelManager): the block models (from the states' shapes), the models the model plugins add (baked from their JSON elements in each resource load) and the (empty) missing model, which any other id gives.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager;

public class class_1092 implements FabricBakedModelManager {
    private final class_1058 missingSprite =
        new class_1058(class_2960.method_60655("minecraft", "missingno"), 0.0f, 1.0f, 0.0f, 1.0f);
    private final class_1087 missingModel = new class_1087() {
        @Override
        public List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random) {
            return List.of();
        }

        @Override
        public class_1058 method_4711() {
            return missingSprite;
        }
    };
    private final class_773 blockModels = new class_773(this);
    private volatile Map<class_2960, class_1087> models = Map.of();

    public class_1092() {
    }

    /** getBlockModels */
    public class_773 method_4743() {
        return blockModels;
    }

    /** getMissingModel */
    public class_1087 method_4744() {
        return missingModel;
    }

    /** Fabric's FabricBakedModelManager.getModel(Identifier): a model a plugin added, else the missing model. */
    @Override
    public class_1087 getModel(class_2960 id) {
        return models.getOrDefault(id, missingModel);
    }

    /** Stand-in addition, the game's bake and upload in a resource load: these models by id, in place of the last ones. */
    public void bakeModels(Map<class_2960, JsonObject> jsons) {
        Map<class_2960, class_1087> baked = new HashMap<>();
        jsons.forEach((id, json) -> baked.put(id, bake(json)));
        models = baked;
    }

    /**
     * A quad per face of each element's box (from and to in sixteenths), as the block models' quads, with the face's
     * texture (a #name followed through the textures) as its sprite; the placeholders name no cull face, so every quad
     * is unculled.
     */
    private static class_1087 bake(JsonObject json) {
        JsonObject textures = json.getAsJsonObject("textures");
        List<String> faces = List.of("down", "up", "north", "south", "west", "east");
        Map<class_2350, List<class_777>> culled = new EnumMap<>(class_2350.class);
        for (class_2350 face : class_2350.values()) culled.put(face, List.of());
        List<class_777> unculled = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray("elements")) {
            JsonObject element = e.getAsJsonObject();
            double[] box = new double[6];
            for (int i = 0; i < 3; i++) {
                box[i] = element.getAsJsonArray("from").get(i).getAsDouble() / 16;
                box[i + 3] = element.getAsJsonArray("to").get(i).getAsDouble() / 16;
            }
            for (Map.Entry<String, JsonElement> face : element.getAsJsonObject("faces").entrySet()) {
                unculled.add(class_773.quad(box, class_2350.method_10143(faces.indexOf(face.getKey())),
                    sprite(textures, face.getValue().getAsJsonObject().get("texture").getAsString())));
            }
        }
        return new class_773.Model(culled, unculled, sprite(textures, "#particle"));
    }

    private static class_1058 sprite(JsonObject textures, String texture) {
        while (texture.startsWith("#")) texture = textures.get(texture.substring(1)).getAsString();
        return new class_1058(class_2960.method_60654(texture), 0.0f, 1.0f, 0.0f, 1.0f);
    }
}

// Stand-in for Minecraft 1.21.1's BakedModelManager (net.minecraft.client.render.model.BakedModelManager): the block models (from the states' shapes) and the (empty) missing model, which models looked up by id give, none being loaded.
package net.minecraft;

import java.util.List;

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

    /** Fabric's FabricBakedModelManager.getModel(Identifier): nothing is loaded, so the missing model. */
    @Override
    public class_1087 getModel(class_2960 id) {
        return missingModel;
    }
}

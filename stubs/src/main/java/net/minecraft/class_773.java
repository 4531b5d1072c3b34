// Stand-in for Minecraft 1.21.1's BlockModels (net.minecraft.client.render.block.BlockModels): block state to model; with no models loaded, the missing model.
package net.minecraft;

public class class_773 {
    private final class_1092 modelManager;

    public class_773(class_1092 modelManager) {
        this.modelManager = modelManager;
    }

    /** getModel */
    public class_1087 method_3335(class_2680 state) {
        return modelManager.method_4744();
    }
}

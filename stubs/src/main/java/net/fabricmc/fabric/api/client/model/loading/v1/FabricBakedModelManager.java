// Stand-in for Fabric API's FabricBakedModelManager (interface injected into BakedModelManager): model lookup by id.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.class_1087;
import net.minecraft.class_2960;

public interface FabricBakedModelManager {
    /** The baked model loaded for this id, or null when none was loaded (a BakedModelManager stand-in may override). */
    default class_1087 getModel(class_2960 id) {
        return null;
    }
}

// Stand-in for Minecraft 1.21.1's TextureManager (net.minecraft.client.texture.TextureManager): textures by id, created on first request.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    public class_1060() {
    }

    /** getTexture: the block atlas id gives an atlas texture, any other id a plain texture. */
    public class_1044 method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, i -> i.equals(class_1059.field_5275) ? new class_1059(i) : new class_1044() { });
    }
}

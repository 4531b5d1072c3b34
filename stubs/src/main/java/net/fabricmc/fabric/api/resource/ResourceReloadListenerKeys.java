// Stand-in for Fabric API's ResourceReloadListenerKeys: the ids of the vanilla reload listeners, to depend on.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_2960;

public final class ResourceReloadListenerKeys {
    private ResourceReloadListenerKeys() {}

    public static final class_2960 TEXTURES = class_2960.method_60655("minecraft", "textures");
    public static final class_2960 MODELS = class_2960.method_60655("minecraft", "models");
}

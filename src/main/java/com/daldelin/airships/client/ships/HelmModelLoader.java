/*
 * Names helm model locations in the "votiveairships" namespace and asks Fabric's model loader to
 * load three extra item models. The static fields are built when the class loads, while register()
 * only installs a plugin whose callback adds the models later, when model loading runs.
 */
package com.daldelin.airships.client.ships;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.minecraft.class_1091;
import net.minecraft.class_2960;

public class HelmModelLoader {

    // Static registry for model identifiers
    public static final class_1091 HELM_MAIN = new class_1091(
            class_2960.method_60655("votiveairships", "helm"), "inventory");

    public static final class_1091 HELM_BASE_MAIN = new class_1091(
            class_2960.method_60655("votiveairships", "helm_base"), "inventory");

    public static final class_1091 HELM_WHEEL_MAIN = new class_1091(
            class_2960.method_60655("votiveairships", "helm_wheel"), "inventory");

    /**
     * Unlike the three fields above, these paths carry a "block/" prefix and no variant string.
     */
    public static final class_2960 HELM_BLOCK = class_2960.method_60655("votiveairships", "block/helm");
    public static final class_2960 HELM_BASE_BLOCK = class_2960.method_60655("votiveairships", "block/helm_base");
    public static final class_2960 HELM_WHEEL_BLOCK = class_2960.method_60655("votiveairships", "block/helm_wheel");

    /**
     * Each addModels call adds a single "item/" path, separate from the "block/" paths held in the
     * fields.
     */
    public static void register() {
        // Register additional models using Fabric's ModelLoadingPlugin API
        ModelLoadingPlugin.register(pluginContext -> {

            // Load the main helm model
            pluginContext.addModels(class_2960.method_60655("votiveairships", "item/helm"));

            // Load the base model
            pluginContext.addModels(class_2960.method_60655("votiveairships", "item/helm_base"));

            // Load the wheel model
            pluginContext.addModels(class_2960.method_60655("votiveairships", "item/helm_wheel"));
        });
    }

}

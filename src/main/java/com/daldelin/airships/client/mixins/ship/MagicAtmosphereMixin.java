package com.daldelin.airships.client.mixins.ship;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5636;
import net.minecraft.class_638;
import net.minecraft.class_758;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scene fog: tints terrain fog for magic scenes and the realm.
 */
@Mixin(class_761.class)
public class MagicAtmosphereMixin {

    /**
     * Runs vanilla applyFog first, then overrides fog start, end and colour
     * when a scene or the realm is shown and the camera isn't submerged.
     */
    @WrapOperation(method = "render", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/render/BackgroundRenderer;applyFog(Lnet/minecraft/client/render/Camera;Lnet/minecraft/client/render/BackgroundRenderer$FogType;FZF)V"))
    private void magic$sceneFog(class_4184 camera,
                                class_758.class_4596 type,
                                float viewDistance, boolean thickFog, float tickDelta,
                                Operation<Void> original) {
        // Vanilla fog always runs first, so every early return below leaves vanilla's values in
        // place.
        original.call(camera, type, viewDistance, thickFog, tickDelta);
        // Only the fog type named here is overridden, and only for a camera that isn't submerged.
        if (type != class_758.class_4596.field_20946) return;
        if (camera.method_19334() != class_5636.field_27888) return;
        // Status effects that change the fog keep vanilla's fog.
        if (camera.method_19331() instanceof class_1309 living
                && (living.method_6059(class_1294.field_5919)
                    || living.method_6059(class_1294.field_38092))) return;

        String scene = com.daldelin.airships.client.magic.MagicPortalClient.scene();
        // With no scene, the realm check uses MagicVoyageClient.world instead.
        boolean realm = com.daldelin.airships.client.magic.MagicVoyageClient.realmWorld(scene == null
            ? com.daldelin.airships.client.magic.MagicVoyageClient.world : scene);
        // A non-realm scene also needs routes to get the override. With no scene and no realm,
        // vanilla fog stays.
        if (!realm && (scene == null || !com.daldelin.airships.client.magic.MagicVoyageClient.hasRoutes()))
            return;

        // Fog starts at 85% of the view distance, so a view distance of 192 gives fog from 163.2
        // to 192.
        com.mojang.blaze3d.systems.RenderSystem.setShaderFogStart(viewDistance * 0.85f);
        com.mojang.blaze3d.systems.RenderSystem.setShaderFogEnd(viewDistance);
        if (realm) {
            // Fixed dark fog colour inside the realm.
            com.mojang.blaze3d.systems.RenderSystem.setShaderFogColor(0.024f, 0.010f, 0.055f);
        } else {
            // Otherwise the fog takes the world's sky colour.
            class_310 mc
                = class_310.method_1551();
            class_638 world = mc.field_1687;
            // With no client world, start and end are already changed but the colour stays
            // vanilla's.
            if (world == null) return;
            class_243 sky
                = world.method_23777(camera.method_19326(), tickDelta);
            // Sky components go in as red, green and blue.
            com.mojang.blaze3d.systems.RenderSystem.setShaderFogColor(
                (float)sky.field_1352, (float)sky.field_1351, (float)sky.field_1350);
        }
    }
}

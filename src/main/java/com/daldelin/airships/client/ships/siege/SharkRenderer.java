/*
 * Draws sharks with GeckoLib through one lazily created renderer that all sharks share. draw
 * points that renderer at the given shark, picks the render layer from the shark's texture and
 * renders into a copy of the caller's top pose. preRender records that pose before the model is
 * scaled, and renderRecursively enlarges the dorsal fin bone on every pass.
 */
package com.daldelin.airships.client.ships.siege;

import com.daldelin.airships.client.ships.IsolatedMatrixStack;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;

/**
 * GeckoLib renderer for the shark. One shared instance draws every shark; the render
 * translations are taken from the current pose before scaling.
 */
public final class SharkRenderer extends GeoObjectRenderer<SharkClient.Shark> {
    /**
     * Resource namespace of the model, texture and animation files.
     */
    private static final String NS = "votiveairships";

    private SharkRenderer() {
        super(new Model());
    }

    private static SharkRenderer instance;

    /** Draw one shark at the current pose. Lazily builds the renderer. */
    static void draw(class_4587 matrices, class_4597 buffers, SharkClient.Shark shark,
                     int light, float partialTick) {
        // One shared instance, created on the first draw; each call retargets it at the given
        // shark before rendering.
        if (instance == null) instance = new SharkRenderer();
        instance.animatable = shark;
        // The same texture picks the render layer and the vertex buffer handed to render.
        class_2960 texture = instance.getGeoModel().getTextureResource(shark);
        class_1921 layer = class_1921.method_23578(texture);
        class_4588 vc = buffers.getBuffer(layer);

        // Rendering works on a copy of the top pose, not on the caller's stack.
        class_4587 copy = IsolatedMatrixStack.copyTop(matrices);
        instance.render(copy, shark, buffers, layer, vc, light, partialTick);
    }

    @Override
    public void preRender(class_4587 poseStack, SharkClient.Shark animatable, BakedGeoModel model,
                          @Nullable class_4597 bufferSource, @Nullable class_4588 buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Captured before scaling, so the render translations come from the unscaled pose.
        objectRenderTranslations = new Matrix4f(poseStack.method_23760().method_23761());
        scaleModelForRender(scaleWidth, scaleHeight, poseStack, animatable, model,
                isReRender, partialTick, packedLight, packedOverlay);
    }

    /** Scale of the dorsal fin bone; other bones pass through untouched. */
    private static final float DORSAL_SCALE = 1.35f;

    @Override
    public void renderRecursively(class_4587 poseStack, SharkClient.Shark animatable, GeoBone bone,
                                  class_1921 renderType, class_4597 bufferSource, class_4588 buffer,
                                  boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Applied on every pass, before this bone is drawn, so the fin's scale is set again each
        // frame.
        if ("Dorsal".equals(bone.getName())) {
            bone.updateScale(DORSAL_SCALE, DORSAL_SCALE, DORSAL_SCALE);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * Every shark maps to the same tiger shark model, texture and animations.
     */
    private static final class Model extends GeoModel<SharkClient.Shark> {
        @Override
        public class_2960 getModelResource(SharkClient.Shark s) {
            return class_2960.method_60655(NS, "geo/sharks/tiger_shark.geo.json");
        }

        @Override
        public class_2960 getTextureResource(SharkClient.Shark s) {
            return class_2960.method_60655(NS, "textures/entity/sharks/tiger_shark.png");
        }

        @Override
        public class_2960 getAnimationResource(SharkClient.Shark s) {
            return class_2960.method_60655(NS, "animations/sharks/tiger_shark.animation.json");
        }
    }
}

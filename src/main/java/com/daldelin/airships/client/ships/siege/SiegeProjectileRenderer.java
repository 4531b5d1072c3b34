/*
 * Draws siege projectiles with one lazily created GeckoLib object renderer shared by every
 * projectile kind. draw maps an integer kind to one of four static Shape instances, points the
 * renderer's animatable at that shape, builds a render layer from the shape's texture and renders
 * through the matrix returned by IsolatedMatrixStack.copyTop. The nested Model turns each Shape's
 * geo and texture names into namespaced resource paths. preRender records the current pose matrix
 * and then scales the model. Each draw call overwrites the shared animatable, so the shape drawn
 * is the one set by the latest call.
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

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;

/**
 * Client-only rendering for siege projectiles. GeckoLib owns the
 * model/animation/texture loading; one shared renderer draws every kind.
 */
public final class SiegeProjectileRenderer extends GeoObjectRenderer<SiegeProjectileRenderer.Shape> {
    private static final String NS = "votiveairships";
    private static final Shape BOLT = new Shape("proj_bolt", "ballista");
    private static final Shape HARPOON = new Shape("proj_harpoon", "harpoon_ballista");
    private static final Shape CANNONBALL = new Shape("proj_cannonball", "cannonball");
    private static final Shape HWACHA_ARROW = new Shape("proj_hwacha_arrow", "mini_hwacha");
    /**
     * Created on the first draw call rather than when the class loads.
     */
    private static SiegeProjectileRenderer instance;
    private SiegeProjectileRenderer() { super(new Model()); }

    static void draw(class_4587 matrices, class_4597 buffers, int kind,
                     int light, float partialTick) {
        if (instance == null) instance = new SiegeProjectileRenderer();
        // Any kind other than harpoon, cannonball or hwacha arrow, including unknown values, falls
        // back to BOLT.
        Shape shape = kind == SiegeProjectilesClient.KIND_HARPOON ? HARPOON
                : kind == SiegeProjectilesClient.KIND_CANNONBALL ? CANNONBALL
                : kind == SiegeProjectilesClient.KIND_HWACHA_ARROW ? HWACHA_ARROW : BOLT;
        // Set before getTextureResource and render so that this call's shape is drawn, not the one
        // left over from the previous call.
        instance.animatable = shape;
        class_2960 texture = instance.getGeoModel().getTextureResource(shape);
        class_1921 layer = class_1921.method_23578(texture);
        class_4588 vc = buffers.getBuffer(layer);
        instance.render(IsolatedMatrixStack.copyTop(matrices),
                shape, buffers, layer, vc, light, partialTick);
    }

    @Override
    public void preRender(class_4587 poseStack, Shape animatable,
                          BakedGeoModel model,
                          @Nullable class_4597 bufferSource, @Nullable class_4588 buffer,
                          boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, int colour) {
        // Stores the pose matrix in effect at render time in objectRenderTranslations.
        // super.preRender is not called, so only this capture and the scaling run here.
        this.objectRenderTranslations = new Matrix4f(
                poseStack.method_23760().method_23761());
        scaleModelForRender(this.scaleWidth, this.scaleHeight, poseStack, animatable,
                model, isReRender, partialTick, packedLight, packedOverlay);
    }

    /**
     * Each Shape is a static singleton with its own instance cache. No controllers are registered,
     * and getTick always returns 0.
     */
    static final class Shape implements GeoAnimatable {
        final String geo, texture;
        private final AnimatableInstanceCache cache =
                new SingletonAnimatableInstanceCache(this);
        Shape(String geo, String texture) { this.geo = geo; this.texture = texture; }
        @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
        @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
        @Override public double getTick(Object object) { return 0; }
    }

    private static final class Model extends GeoModel<Shape> {
        /**
         * For BOLT, the geo name proj_bolt resolves to
         * votiveairships:geo/siege/proj_bolt.geo.json.
         */
        @Override public class_2960 getModelResource(Shape shape) {
            return class_2960.method_60655(
                    NS, "geo/siege/" + shape.geo + ".geo.json");
        }
        /**
         * For HARPOON, this resolves to textures/entity/siege/harpoon_ballista.png.
         */
        @Override public class_2960 getTextureResource(Shape shape) {
            return class_2960.method_60655(
                    NS, "textures/entity/siege/" + shape.texture + ".png");
        }
        /**
         * Every shape uses the same animation file, whatever its geo.
         */
        @Override public class_2960 getAnimationResource(Shape shape) {
            return class_2960.method_60655(
                    NS, "animations/siege/proj.animation.json");
        }
    }
}

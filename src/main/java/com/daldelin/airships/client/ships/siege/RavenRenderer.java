/*
 * Draws client-side raven birds through one shared GeckoLib object renderer, built on first use
 * and dropped by clear(). draw() rebinds that instance to the current bird, then renders with the
 * layer built from the model's texture. When rendering throws, it stops drawing for a while and
 * logs instead of failing every frame. The nested Model serves fixed model, texture and animation
 * resources, drives animation from the bird's own tick and switches wing bones by perched state.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.Color;

public final class RavenRenderer extends GeoObjectRenderer<RavenClient.Raven> {
    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinAirships/RavenRenderer");
    // One shared renderer, created lazily and dropped by clear().
    private static RavenRenderer instance;
    /**
     * Earliest RavenClient.now() value at which draw() may try again; Long.MIN_VALUE means no
     * backoff is pending, since no clock value is below it.
     */
    private static long retryAfter = Long.MIN_VALUE;

    private RavenRenderer() {
        super(new Model());
    }

    public static void clear() {
        instance = null;
        retryAfter = Long.MIN_VALUE;
    }

    static void draw(class_4587 matrices, class_4597 buffers, RavenClient.Raven bird,
            int light, float partialTick) {
        long now = RavenClient.now();
        // While a backoff is pending, every bird is skipped without touching the renderer.
        if (now < retryAfter) {
            return;
        }
        try {
            if (instance == null) {
                instance = new RavenRenderer();
            }
            // The renderer is shared, so each call must rebind animatable to the bird being drawn
            // before render reads it.
            instance.animatable = bird;
            class_1921 layer = class_1921.method_23578(instance.getGeoModel().getTextureResource(bird));
            instance.render(IsolatedMatrixStack.copyTop(matrices), bird, buffers, layer,
                    buffers.getBuffer(layer), light, partialTick);
        } catch (RuntimeException exception) {
            // A failure at now = 1000 sets retryAfter to 6000, so draws before 6000 return early
            // and the next draw at or after 6000 retries, rebuilding the instance if it was never
            // created.
            retryAfter = now + 5_000L;
            LOGGER.warn("Unable to render raven assets; retrying in five seconds", exception);
        }
    }

    @Override
    public long getInstanceId(RavenClient.Raven bird) {
        // GeckoLib keys per-instance animation state by this id, so birds sharing the one renderer
        // keep separate animation progress.
        return bird.id;
    }

    @Override
    public Color getRenderColor(RavenClient.Raven bird, float partialTick, int packedLight) {
        float hurt = bird.hurtAmount(RavenClient.now());
        // Green and blue drop by 35% of hurtAmount; for example hurt 1 gives (1, 0.65, 0.65) and
        // hurt 0.5 gives (1, 0.825, 0.825), while zero or negative hurt gives plain white.
        return hurt > 0f ? Color.ofRGB(1f, 1f - hurt * 0.35f, 1f - hurt * 0.35f)
                : Color.WHITE;
    }

    @Override
    public void preRender(class_4587 matrices, RavenClient.Raven bird,
            BakedGeoModel model,
            @Nullable class_4597 bufferSource, @Nullable class_4588 buffer,
            boolean isReRender, float partialTick, int packedLight,
            int packedOverlay, int colour) {
        // Copies the current pose matrix into a new Matrix4f, so later changes to the stack do not
        // alter the stored translations.
        objectRenderTranslations = new Matrix4f(matrices.method_23760().method_23761());
        scaleModelForRender(scaleWidth, scaleHeight, matrices, bird, model, isReRender,
                partialTick, packedLight, packedOverlay);
    }

    private static final class Model extends GeoModel<RavenClient.Raven> {
        private static final class_2960 MODEL = class_2960.method_60655(
                "votiveairships", "geo/birds/raven.geo.json");
        private static final class_2960 TEXTURE = class_2960.method_60655(
                "votiveairships", "textures/entity/birds/raven.png");
        private static final class_2960 ANIMATION = class_2960.method_60655(
                "votiveairships", "animations/birds/raven.animation.json");

        @Override
        public class_2960 getModelResource(RavenClient.Raven bird) {
            return MODEL;
        }

        @Override
        public class_2960 getTextureResource(RavenClient.Raven bird) {
            return TEXTURE;
        }

        @Override
        public class_2960 getAnimationResource(RavenClient.Raven bird) {
            return ANIMATION;
        }

        @Override
        public void handleAnimations(RavenClient.Raven bird, long instanceId,
                AnimationState<RavenClient.Raven> state, float partialTick) {
            // Drive animations from the bird's own tick clock.
            state.setData(DataTickets.TICK, bird.getTick(bird));
            super.handleAnimations(bird, instanceId, state, partialTick);
        }

        @Override
        public void setCustomAnimations(RavenClient.Raven bird, long instanceId,
                AnimationState<RavenClient.Raven> state) {
            // Visibility is set after the superclass call, so these hidden flags are the last ones
            // applied in this step.
            super.setCustomAnimations(bird, instanceId, state);
            // Folded wings show while perched, open wings while flying.
            setHidden("left_wing", !bird.perched());
            setHidden("right_wing", !bird.perched());
            setHidden("left_wing_open", bird.perched());
            setHidden("right_wing_open", bird.perched());
            setHidden("left_wing_outer", bird.perched());
            setHidden("right_wing_outer", bird.perched());
        }

        private void setHidden(String name, boolean hidden) {
            GeoBone bone =
                    getAnimationProcessor().getBone(name);
            // A bone name missing from the loaded model is skipped rather than failing the render.
            if (bone != null) {
                bone.setHidden(hidden);
            }
        }
    }
}

/*
 * Draws a ship's helm as two baked models, a fixed base and a wheel turned by the given rotation,
 * and draws a single block instead when the models are unavailable. tryLoadModels looks the models
 * up lazily in the baked model manager, keeps each one once it is found, and makes at most one
 * attempt per 500 ms. The public getters share the same lazy load and may return null.
 */
package com.daldelin.airships.client.ships;

import net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager;
import net.minecraft.class_1087;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_776;
import net.minecraft.class_7833;

public class SteeringWheelRenderer {
    private static final class_310 client = class_310.method_1551();
    
    /**
     * Written only inside the synchronized loader; volatile, so readers outside the lock see the
     * stored model.
     */
    private static volatile class_1087 helmBaseModel = null;
    private static volatile class_1087 helmWheelModel = null;
    /**
     * Time of the last attempt, successful or not, used for throttling.
     */
    private static volatile long lastLoadAttempt = 0;
    private static final long LOAD_RETRY_INTERVAL_MS = 500;
    
    private static final class_2960 HELM_BASE_ID = class_2960.method_60655("votiveairships", "item/helm_base");
    private static final class_2960 HELM_WHEEL_ID = class_2960.method_60655("votiveairships", "item/helm_wheel");

    /**
     * Pushes once and pops once, so the caller's matrix stack is left as it was; the helm is moved
     * to position and turned by shipYaw about class_7833.field_40716.
     */
    public static void renderSteeringWheelWithRotation(class_4587 matrices, class_4597 vertexConsumers,
            int light, class_243 position, float shipYaw, float currentRotation) {

        matrices.method_22903();
        matrices.method_22904(position.field_1352, position.field_1351, position.field_1350);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(shipYaw));

        if (helmBaseModel == null || helmWheelModel == null) {
            tryLoadModels();
        }

        class_776 blockRenderer = client.method_1541();

        if (helmBaseModel != null && helmWheelModel != null) {
            try {
                blockRenderer.method_3350().method_3367(matrices.method_23760(),
                        vertexConsumers.getBuffer(class_1921.method_23581()), null,
                        helmBaseModel, 1.0f, 1.0f, 1.0f, light, class_4608.field_21444);

                matrices.method_22903();
                try {
                    // Turns the wheel about the pivot (0.575, 0.5397, 0.4375) by moving to the
                    // pivot, rotating and moving back; the inner pop sits in finally, so the stack
                    // stays balanced if the draw throws.
                    matrices.method_22904(0.575, 0.5397, 0.4375);
                    matrices.method_22907(class_7833.field_40718.rotationDegrees(currentRotation));
                    matrices.method_22904(-0.575, -0.5397, -0.4375);

                    blockRenderer.method_3350().method_3367(matrices.method_23760(),
                            vertexConsumers.getBuffer(class_1921.method_23581()), null,
                            helmWheelModel, 1.0f, 1.0f, 1.0f, light, class_4608.field_21444);
                } finally {
                    matrices.method_22909();
                }
            } catch (Exception e) {
                renderFallback(matrices, vertexConsumers, light, blockRenderer);
            }
        } else {
            renderFallback(matrices, vertexConsumers, light, blockRenderer);
        }

        matrices.method_22909();
    }
    
    public static class_1087 getHelmBaseModel() {
        if (helmBaseModel == null) {
            tryLoadModels();
        }
        return helmBaseModel;
    }
    
    public static class_1087 getHelmWheelModel() {
        if (helmWheelModel == null) {
            tryLoadModels();
        }
        return helmWheelModel;
    }
    
    /**
     * The timestamp is set before the lookup, so a failed attempt also waits 500 ms before the
     * next one. A result equal to the manager's missing model is not stored, so that model is
     * tried again on a later attempt.
     */
    private static synchronized void tryLoadModels() {
        if (helmBaseModel != null && helmWheelModel != null) return;
        
        long now = System.currentTimeMillis();
        if (now - lastLoadAttempt < LOAD_RETRY_INTERVAL_MS) return;
        lastLoadAttempt = now;
        
        try {
            if (client.method_1554() == null) return;
            
            FabricBakedModelManager modelManager = client.method_1554();
            class_1087 missing = client.method_1554().method_4744();
            
            if (helmBaseModel == null) {
                class_1087 base = modelManager.getModel(HELM_BASE_ID);
                if (base != null && base != missing) {
                    helmBaseModel = base;
                }
            }
            
            if (helmWheelModel == null) {
                class_1087 wheel = modelManager.getModel(HELM_WHEEL_ID);
                if (wheel != null && wheel != missing) {
                    helmWheelModel = wheel;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Draws the default state of class_2246.field_10620 at the current transform; any exception is
     * ignored, and nothing is drawn in that case.
     */
    private static void renderFallback(class_4587 matrices, class_4597 vertexConsumers, int light, class_776 blockRenderer) {
        try {
            class_2680 fenceState = class_2246.field_10620.method_9564();
            blockRenderer.method_3353(fenceState, matrices, vertexConsumers, light, class_4608.field_21444);
        } catch (Exception e) {
        }
    }
}

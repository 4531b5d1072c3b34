// Stand-in for the weather mod's WeatherRenderPipeline: each frame it copies the scene's depth into its own
// texture (through the GL stand-in, which records it) and applies the blizzard fog; the copy counts as fresh until
// the next frame starts.
package com.daldelin.weather.client.render;

import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.compat.PortalCompat;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class WeatherRenderPipeline {
    private static int depthTexture;
    private static boolean fresh;

    private WeatherRenderPipeline() {}

    public static void beginFrame() {
        fresh = false;
    }

    public static void renderAllEffects(WorldRenderContext context) {
        if (PortalCompat.inNestedPass()) return;
        class_276 target = class_310.method_1551().method_1522();
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        if (depthTexture == 0) depthTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
        GL11.glCopyTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, 0, 0,
                target.field_1482, target.field_1481, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        fresh = true;
        // Blizzard fog closes in from the far plane to 8 blocks at full intensity.
        float fog = BlizzardManager.getFogIntensity();
        if (fog > 0.0f) {
            float far = class_310.method_1551().field_1690.method_38521() * 16.0f;
            RenderSystem.setShaderFogStart(0.0f);
            RenderSystem.setShaderFogEnd(far + (8.0f - far) * fog);
        }
    }

    public static int getSavedDepthTexture() {
        return depthTexture;
    }

    public static boolean isDepthCopyFresh() {
        return fresh;
    }
}

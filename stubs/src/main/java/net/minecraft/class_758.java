// Stand-in for Minecraft 1.21.1's BackgroundRenderer (net.minecraft.client.render.BackgroundRenderer): sets the shader fog range; no colour work.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

public class class_758 {
    /** applyFog: fog from near the view distance to the view distance (closer for thick fog). */
    public static void method_3211(class_4184 camera, class_4596 fogType, float viewDistance, boolean thickFog, float tickDelta) {
        float start;
        float end;
        if (thickFog) {
            start = viewDistance * 0.05f;
            end = Math.min(viewDistance, 192.0f) * 0.5f;
        } else {
            start = viewDistance - Math.max(4.0f, Math.min(64.0f, viewDistance / 10.0f));
            end = viewDistance;
        }
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(end);
    }

    /** BackgroundRenderer.FogType, in the game's order. */
    public enum class_4596 {
        /** FOG_SKY */
        field_20945,
        /** FOG_TERRAIN */
        field_20946
    }
}

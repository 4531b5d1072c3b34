// Stand-in for Minecraft 1.21.1's RenderTickCounter (net.minecraft.client.render.RenderTickCounter): the frame's partial tick and frame duration.
package net.minecraft;

public interface class_9779 {
    /** getLastFrameDuration */
    float method_60636();

    /** getTickDelta(ignoreFreeze) */
    float method_60637(boolean ignoreFreeze);
}

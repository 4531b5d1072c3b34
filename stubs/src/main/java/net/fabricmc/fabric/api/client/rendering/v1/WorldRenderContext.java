// Stand-in for Fabric API's WorldRenderContext: what a world-render event hands its callbacks (camera, matrices, tick counter...).
package net.fabricmc.fabric.api.client.rendering.v1;

import org.joml.Matrix4f;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_9779;

public interface WorldRenderContext {
    /** The matrix stack of the pass, or null where the real event has none (START, END, LAST...). */
    class_4587 matrixStack();

    class_9779 tickCounter();

    class_4184 camera();

    Matrix4f projectionMatrix();

    Matrix4f positionMatrix();

    class_4604 frustum();
}

// Stand-in for Minecraft 1.21.1's GameRenderer (net.minecraft.client.render.GameRenderer): owns the camera and lightmap, keeps the core shader programs by name; renders nothing.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix4f;

public class class_757 {
    /** Core shader programs by name ("rendertype_solid", "position", ...), as loaded. */
    private static final Map<String, class_5944> PROGRAMS = new ConcurrentHashMap<>();

    private final class_4184 camera = new class_4184();
    private final class_765 lightmapTextureManager = new class_765();

    public class_757() {
    }

    /** getCamera */
    public class_4184 method_19418() {
        return camera;
    }

    /** getLightmapTextureManager */
    public class_765 method_22974() {
        return lightmapTextureManager;
    }

    /** renderWorld: the mixins hook its end; the stand-in draws nothing. */
    public void method_3188(class_9779 tickCounter) {
    }

    /** renderHand */
    public void method_3172(class_4184 camera, float tickDelta, Matrix4f matrix) {
    }

    /** getPositionProgram */
    public static class_5944 method_34539() {
        return PROGRAMS.get("position");
    }

    /** getRenderTypeSolidProgram */
    public static class_5944 method_34495() {
        return PROGRAMS.get("rendertype_solid");
    }

    /** getRenderTypeCutoutProgram */
    public static class_5944 method_34497() {
        return PROGRAMS.get("rendertype_cutout");
    }

    /** getRenderTypeTranslucentProgram */
    public static class_5944 method_34498() {
        return PROGRAMS.get("rendertype_translucent");
    }
}

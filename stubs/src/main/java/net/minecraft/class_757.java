// Stand-in for Minecraft 1.21.1's GameRenderer (net.minecraft.client.render.GameRenderer): owns the camera and lightmap, loads the game's core programs the mod uses (position, rendertype_solid, rendertype_cutout, rendertype_translucent) and keeps them by name; a frame runs the world render, the HUD and the open screen as the game does, drawing nothing.
package net.minecraft;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_757 {
    /** Core shader programs by name ("rendertype_solid", "position", ...), as loaded. */
    private static final Map<String, class_5944> PROGRAMS = new ConcurrentHashMap<>();

    /** client */
    private final class_310 field_4015;
    private final class_4184 camera = new class_4184();
    private final class_765 lightmapTextureManager = new class_765();
    /** Stand-in addition: the last frame's DrawContext (what the HUD and the screen drew), for the host's show. */
    private class_332 drawContext;

    public class_757(class_310 client) {
        this.field_4015 = client;
    }

    /** getCamera */
    public class_4184 method_19418() {
        return camera;
    }

    /** getLightmapTextureManager */
    public class_765 method_22974() {
        return lightmapTextureManager;
    }

    /** tick: the world renderer's rain splashes around the camera. */
    public void method_3182() {
        field_4015.field_1769.method_22713(camera);
    }

    /**
     * render: the lightmap's update and the world (when in one), then the HUD (Fabric's HudRenderCallback, fired
     * from the game's HUD), then the open screen at the GUI-scaled cursor with Fabric's after-render.
     */
    public void method_3192(class_9779 tickCounter, boolean tick) {
        class_332 context = drawContext = new class_332();
        if (tick && field_4015.field_1687 != null) {
            lightmapTextureManager.method_3313(tickCounter.method_60637(true));
            method_3188(tickCounter);
            HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
        }
        class_437 screen = field_4015.field_1755;
        if (screen != null) {
            class_1041 window = field_4015.method_22683();
            int x = (int) (field_4015.field_1729.method_1603() * window.method_4486() / window.method_4480());
            int y = (int) (field_4015.field_1729.method_1604() * window.method_4502() / window.method_4507());
            screen.method_47413(context, x, y, tickCounter.method_60636());
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, context, x, y, tickCounter.method_60636());
        }
    }

    /**
     * updateCrosshairTarget: what the camera entity looks at within the player's reach. The stand-in has no entity
     * raycast, so only blocks are targeted.
     */
    public void method_3190(float tickDelta) {
        class_1297 entity = field_4015.method_1560();
        class_746 player = field_4015.field_1724;
        if (entity == null || field_4015.field_1687 == null || player == null) return;
        field_4015.field_1765 = entity.method_5745(Math.max(player.method_55754(), player.method_55755()), tickDelta, false);
    }

    /**
     * renderWorld: the crosshair target is updated, the camera follows the camera entity (third person unless the perspective is first person), the
     * projection and the camera's rotation go to the world renderer, then the hand is rendered.
     */
    public void method_3188(class_9779 tickCounter) {
        float tickDelta = tickCounter.method_60637(true);
        method_3190(tickDelta);
        class_310 client = field_4015;
        class_5498 perspective = client.field_1690.method_31044();
        camera.method_19321(client.field_1687, client.method_1560() == null ? client.field_1724 : client.method_1560(),
                !perspective.method_31034(), perspective.method_31035(), tickDelta);
        class_1041 window = client.method_22683();
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0),
                (float) window.method_4486() / window.method_4502(), 0.05F, client.field_1690.method_38521() * 64.0F);
        Matrix4f position = new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf()));
        client.field_1769.method_22710(tickCounter, true, camera, this, lightmapTextureManager, position, projection);
        method_3172(camera, tickDelta, position);
    }

    /** renderHand */
    public void method_3172(class_4184 camera, float tickDelta, Matrix4f matrix) {
    }

    /**
     * loadPrograms, with the host's shader loader in place of the resource factory: each program from
     * minecraft:shaders/core/NAME.json in its vertex format, kept under NAME in place of the last one.
     */
    public void method_34538(CoreShaderRegistrationCallback.RegistrationContext loader) throws IOException {
        for (String name : new String[] {"position", "rendertype_solid", "rendertype_cutout", "rendertype_translucent"}) {
            loader.register(class_2960.method_60655("minecraft", name),
                name.equals("position") ? class_290.field_1592 : class_290.field_1590, program -> PROGRAMS.put(name, program));
        }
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

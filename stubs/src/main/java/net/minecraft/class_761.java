// Stand-in for Minecraft 1.21.1's WorldRenderer (net.minecraft.client.render.WorldRenderer): light lookups for the mod; the world pass applies the fog, renders the sky, Sodium's terrain setup and the entities through the game's methods and fires Fabric's world-render events at their places; nothing is drawn.
package net.minecraft;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

import org.joml.Matrix4f;

public class class_761 {
    private final class_310 client;
    private final class_898 entityRenderDispatcher;
    /** ticks */
    private int field_4073;

    public class_761(class_310 client, class_898 entityRenderDispatcher, class_824 blockEntityRenderDispatcher,
                     class_4599 bufferBuilders) {
        this.client = client;
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    /** getLightmapCoordinates: sky and block light at pos (block light at least the state's luminance), packed. */
    public static int method_23794(class_1920 world, class_2338 pos) {
        int sky = world.method_8314(class_1944.field_9284, pos);
        int block = world.method_8314(class_1944.field_9282, pos);
        int luminance = world.method_8320(pos).method_26213();
        if (block < luminance) block = luminance;
        return class_765.method_23687(block, sky);
    }

    /** tick */
    public void method_3252() {
        field_4073++;
    }

    /**
     * render: Fabric's START, the sky fog and the sky, the terrain fog, the entities between BEFORE_ENTITIES and
     * AFTER_ENTITIES, then BEFORE_DEBUG_RENDER, AFTER_TRANSLUCENT, LAST and END, as the game and Fabric run them.
     */
    public void method_22710(class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
                             class_757 gameRenderer, class_765 lightmapTextureManager,
                             Matrix4f positionMatrix, Matrix4f projectionMatrix) {
        float tickDelta = tickCounter.method_60637(false);
        float viewDistance = client.field_1690.method_38521() * 16.0f;
        class_243 pos = camera.method_19326();
        class_4604 frustum = new class_4604(positionMatrix, projectionMatrix);
        frustum.setPosition(pos.field_1352, pos.field_1351, pos.field_1350);
        class_4587 matrices = new class_4587();
        Context bare = new Context(null, tickCounter, camera, projectionMatrix, positionMatrix, frustum);
        Context world = new Context(matrices, tickCounter, camera, projectionMatrix, positionMatrix, frustum);
        WorldRenderEvents.START.invoker().onStart(bare);
        class_758.method_3211(camera, class_758.class_4596.field_20945, viewDistance, false, tickDelta);
        method_3257(positionMatrix, projectionMatrix, tickDelta, camera, false,
            () -> class_758.method_3211(camera, class_758.class_4596.field_20945, viewDistance, false, tickDelta));
        class_758.method_3211(camera, class_758.class_4596.field_20946, Math.max(viewDistance, 32.0f), false,
            tickDelta);
        // Sodium's terrain setup: the sections scheduled since the last frame are re-meshed.
        SodiumWorldRenderer sodium = SodiumWorldRenderer.instanceNullable();
        if (sodium != null) sodium.setupTerrain().forEach(s -> System.out.println("host: sodium meshed " + s));
        WorldRenderEvents.BEFORE_ENTITIES.invoker().beforeEntities(world);
        class_4597.class_4598 immediate = client.method_22940().method_23000();
        for (class_1297 entity : client.field_1687.method_18112()) {
            // The camera's own entity only in third person; the local player only as the camera's entity.
            if (!entityRenderDispatcher.method_3950(entity, frustum, pos.field_1352, pos.field_1351, pos.field_1350)
                    || entity == camera.method_19331() && !camera.method_19333()
                    || entity instanceof class_746 && camera.method_19331() != entity) continue;
            method_22977(entity, pos.field_1352, pos.field_1351, pos.field_1350, tickDelta, matrices, immediate);
        }
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(world);
        WorldRenderEvents.BEFORE_DEBUG_RENDER.invoker().beforeDebugRender(world);
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(world);
        WorldRenderEvents.LAST.invoker().onLast(bare);
        WorldRenderEvents.END.invoker().onEnd(bare);
    }

    /** renderEntity: the entity at its interpolated place, relative to the camera, with its light. */
    private void method_22977(class_1297 entity, double cameraX, double cameraY, double cameraZ, float tickDelta,
                              class_4587 matrices, class_4597 vertexConsumers) {
        double x = entity.field_6038 + (entity.method_23317() - entity.field_6038) * tickDelta;
        double y = entity.field_5971 + (entity.method_23318() - entity.field_5971) * tickDelta;
        double z = entity.field_5989 + (entity.method_23321() - entity.field_5989) * tickDelta;
        float yaw = entity.field_5982 + (entity.method_36454() - entity.field_5982) * tickDelta;
        entityRenderDispatcher.method_3954(entity, x - cameraX, y - cameraY, z - cameraZ, yaw, tickDelta, matrices,
            vertexConsumers, entityRenderDispatcher.method_23839(entity, tickDelta));
    }

    /** renderSky: the sky fog callback runs; no sky is drawn in the stand-in. */
    public void method_3257(Matrix4f matrix, Matrix4f projectionMatrix, float tickDelta, class_4184 camera,
                            boolean thickFog, Runnable fogCallback) {
        fogCallback.run();
    }

    /**
     * tickRainSplashing: while it rains, up to 100 columns around the camera get a rain particle on their top; every
     * column rains (the stand-in has no biomes), no smoke over lava and no rain sound.
     */
    public void method_22713(class_4184 camera) {
        class_638 world = client.field_1687;
        float rain = world.method_8430(1.0f);
        if (rain <= 0.0f) return;
        class_5819 random = class_5819.method_43049((long) field_4073 * 312987231L);
        class_2338 center = class_2338.method_49638(camera.method_19326());
        class_4066 particles = client.field_1690.method_42475().method_41753();
        int count = (int) (100.0f * rain * rain) / (particles == class_4066.field_18198 ? 2 : 1);
        for (int i = 0; i < count; i++) {
            int x = center.method_10263() + random.method_43048(21) - 10;
            int z = center.method_10260() + random.method_43048(21) - 10;
            int y = world.method_8624(class_2902.class_2903.field_13197, x, z) - 1;
            if (y < world.method_31607() || y >= center.method_10264() + 10 || y < center.method_10264() - 11) continue;
            if (particles == class_4066.field_18199) break;
            class_2338 below = new class_2338(x, y, z);
            double dx = random.method_43058();
            double dz = random.method_43058();
            class_265 shape = world.method_8320(below).method_26220(world, below);
            double top = Math.max(shape.method_1110() ? 0.0 : shape.method_1105(class_2350.class_2351.field_11052),
                world.method_8316(below).method_15763(world, below));
            world.method_8406(class_2398.field_11242, x + dx, y + top, z + dz, 0.0, 0.0, 0.0);
        }
    }

    /** Fabric's WorldRenderContext for the events fired during render. */
    private record Context(class_4587 matrixStack, class_9779 tickCounter, class_4184 camera, Matrix4f projectionMatrix,
            Matrix4f positionMatrix, class_4604 frustum) implements WorldRenderContext {}
}

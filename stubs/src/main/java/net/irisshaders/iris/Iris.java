// Stand-in for Iris: the shader pack in use (picked by name; none is "off"), its pipeline made when a pack is
// loaded, and the client entrypoint that runs the pack's shadow pass at the start of each world render.
package net.irisshaders.iris;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.irisshaders.iris.vertices.ImmediateState;

public class Iris implements ClientModInitializer {
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();
    private static String packName;

    @Override
    public void onInitializeClient() {
        WorldRenderEvents.START.register(context -> {
            if (isPackInUseQuick()) ShadowRenderer.renderShadows(context.camera(), context.tickCounter().method_60637(false));
        });
    }

    public static boolean isPackInUseQuick() {
        return PIPELINE_MANAGER.getPipelineNullable() instanceof IrisRenderingPipeline;
    }

    public static PipelineManager getPipelineManager() {
        return PIPELINE_MANAGER;
    }

    public static String getCurrentPackName() {
        return packName == null ? "(off)" : packName;
    }

    /**
     * Stand-in addition (the shader pack menu's apply): loads the named pack, or none for null, with a new pipeline
     * and new block ids; the extended vertex format is on with a pack.
     */
    public static void loadShaderPack(String name) {
        packName = name;
        PIPELINE_MANAGER.setPipeline(name == null ? null : new IrisRenderingPipeline());
        WorldRenderingSettings.INSTANCE.reload(name != null);
        ImmediateState.renderWithExtendedVertexFormat = name != null;
    }
}

// Stand-in for Iris's IrisRenderingPipeline: a loaded pack's pipeline with its render targets, sized as the window.
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.targets.RenderTargets;
import net.minecraft.class_1041;
import net.minecraft.class_310;

public class IrisRenderingPipeline {
    private final RenderTargets renderTargets;

    public IrisRenderingPipeline() {
        class_1041 window = class_310.method_1551().method_22683();
        this.renderTargets = new RenderTargets(window.method_4486(), window.method_4502());
    }
}

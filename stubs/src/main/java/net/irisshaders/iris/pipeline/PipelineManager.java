// Stand-in for Iris's PipelineManager: holds the pipeline of the pack in use, none without a pack.
package net.irisshaders.iris.pipeline;

public class PipelineManager {
    private IrisRenderingPipeline pipeline;

    public IrisRenderingPipeline getPipelineNullable() {
        return pipeline;
    }

    /** Stand-in addition: the pipeline of a newly loaded pack (null for none). */
    public void setPipeline(IrisRenderingPipeline pipeline) {
        this.pipeline = pipeline;
    }
}

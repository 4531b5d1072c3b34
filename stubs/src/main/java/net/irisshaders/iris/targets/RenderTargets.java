// Stand-in for Iris's RenderTargets: the pack's colortex0..15 targets.
package net.irisshaders.iris.targets;

public class RenderTargets {
    private final RenderTarget[] targets = new RenderTarget[16];

    public RenderTargets(int width, int height) {
        for (int i = 0; i < targets.length; i++) targets[i] = new RenderTarget(width, height);
    }

    public RenderTarget get(int index) {
        return targets[index];
    }
}

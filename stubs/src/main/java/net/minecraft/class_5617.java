// Stand-in for Minecraft 1.21.1's EntityRendererFactory (net.minecraft.client.render.entity.EntityRendererFactory): the factory type and its Context.
package net.minecraft;

public interface class_5617<T extends class_1297> {
    /** EntityRendererFactory.Context: what renderers are built with. */
    class class_5618 {
        public class_5618(class_898 renderDispatcher) {
        }
    }
}

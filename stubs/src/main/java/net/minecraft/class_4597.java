// Stand-in for Minecraft 1.21.1's VertexConsumerProvider (net.minecraft.client.render.VertexConsumerProvider): hands out a vertex consumer per render layer.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public interface class_4597 {
    /** getBuffer (the mod's sources call it by this name). */
    class_4588 getBuffer(class_1921 layer);

    /** immediate */
    static class_4598 method_22991(class_9799 allocator) {
        return new class_4598(allocator);
    }

    /** VertexConsumerProvider.Immediate: one recording BufferBuilder a layer, "drawn" (counted and dropped) on draw. */
    class class_4598 implements class_4597 {
        protected final class_9799 allocator;
        private final Map<class_1921, class_287> pending = new LinkedHashMap<>();

        public class_4598(class_9799 allocator) {
            this.allocator = allocator;
        }

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return pending.computeIfAbsent(layer,
                l -> new class_287(allocator, l.method_23033(), l.getVertexFormat()));
        }

        /** draw: every pending layer. */
        public void method_22993() {
            for (class_1921 layer : new java.util.ArrayList<>(pending.keySet())) {
                method_22994(layer);
            }
        }

        /** draw(layer) */
        public void method_22994(class_1921 layer) {
            class_287 builder = pending.remove(layer);
            if (builder == null) return;
            class_9801 built = builder.method_60794();
            if (built != null) class_286.method_43433(built);
        }
    }
}

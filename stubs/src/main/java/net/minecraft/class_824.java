// Stand-in for Minecraft 1.21.1's BlockEntityRenderDispatcher (net.minecraft.client.render.block.entity.BlockEntityRenderDispatcher): renderers by block entity type.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_824 {
    private final Map<Object, class_827<?>> renderers = new ConcurrentHashMap<>();

    public class_824() {
    }

    /** get: the renderer for the entity's type, or null when that type has none. */
    @SuppressWarnings("unchecked")
    public <E extends class_2586> class_827<E> method_3550(E blockEntity) {
        Object type = blockEntity.method_11017();
        return type == null ? null : (class_827<E>) renderers.get(type);
    }
}

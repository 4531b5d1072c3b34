// Stand-in for Minecraft 1.21.1's EntityRenderDispatcher (net.minecraft.client.render.entity.EntityRenderDispatcher): picks an entity's renderer (players and item frames; other entities have none in the stand-in) and renders it at its place; draws nothing.
package net.minecraft;

public class class_898 {
    private final class_1007 playerRenderer;
    private final class_915<class_1533> itemFrameRenderer;

    public class_898() {
        class_5617.class_5618 context = new class_5617.class_5618(this);
        this.playerRenderer = new class_1007(context, false);
        this.itemFrameRenderer = new class_915<>(context);
    }

    /** getRenderer: the player or item frame renderer, null for the entities the stand-in has no renderer for. */
    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        if (entity instanceof class_742) return (class_897<? super T>) (class_897<?>) playerRenderer;
        if (entity instanceof class_1533) return (class_897<? super T>) (class_897<?>) itemFrameRenderer;
        return null;
    }

    /** shouldRender: the entity has a renderer and that renderer sees it in the frustum. */
    public <E extends class_1297> boolean method_3950(E entity, class_4604 frustum, double x, double y, double z) {
        class_897<? super E> renderer = method_3953(entity);
        return renderer != null && renderer.method_3933(entity, frustum, x, y, z);
    }

    /** getLight: the packed light its renderer gives the entity. */
    public <E extends class_1297> int method_23839(E entity, float tickDelta) {
        return method_3953(entity).method_24088(entity, tickDelta);
    }

    /** render(entity, x, y, z, yaw, tickDelta, matrices, vertexConsumers, light): its renderer, moved to x, y, z. */
    public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float tickDelta,
                                                   class_4587 matrices, class_4597 vertexConsumers, int light) {
        class_897<? super E> renderer = method_3953(entity);
        if (renderer == null) return;
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        renderer.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
        matrices.method_22909();
    }
}

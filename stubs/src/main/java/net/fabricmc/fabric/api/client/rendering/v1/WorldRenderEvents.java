// Stand-in for Fabric API's WorldRenderEvents: world-render stage callbacks, kept and called in order.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Only seven stages are declared. Fabric API's class also has others, such as AFTER_SETUP,
 * BEFORE_BLOCK_OUTLINE and BLOCK_OUTLINE, so code that uses them will not compile against this
 * stub.
 */
public final class WorldRenderEvents {
    private WorldRenderEvents() {}

    public static final Event<Start> START = EventFactory.createArrayBacked(Start.class,
            callbacks -> context -> {
                for (Start callback : callbacks) callback.onStart(context);
            });

    public static final Event<BeforeEntities> BEFORE_ENTITIES = EventFactory.createArrayBacked(BeforeEntities.class,
            callbacks -> context -> {
                for (BeforeEntities callback : callbacks) callback.beforeEntities(context);
            });

    public static final Event<AfterEntities> AFTER_ENTITIES = EventFactory.createArrayBacked(AfterEntities.class,
            callbacks -> context -> {
                for (AfterEntities callback : callbacks) callback.afterEntities(context);
            });

    public static final Event<DebugRender> BEFORE_DEBUG_RENDER = EventFactory.createArrayBacked(DebugRender.class,
            callbacks -> context -> {
                for (DebugRender callback : callbacks) callback.beforeDebugRender(context);
            });

    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = EventFactory.createArrayBacked(AfterTranslucent.class,
            callbacks -> context -> {
                for (AfterTranslucent callback : callbacks) callback.afterTranslucent(context);
            });

    public static final Event<Last> LAST = EventFactory.createArrayBacked(Last.class,
            callbacks -> context -> {
                for (Last callback : callbacks) callback.onLast(context);
            });

    public static final Event<End> END = EventFactory.createArrayBacked(End.class,
            callbacks -> context -> {
                for (End callback : callbacks) callback.onEnd(context);
            });

    @FunctionalInterface
    public interface Start {
        void onStart(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeEntities {
        void beforeEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface DebugRender {
        void beforeDebugRender(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface Last {
        void onLast(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface End {
        void onEnd(WorldRenderContext context);
    }
}

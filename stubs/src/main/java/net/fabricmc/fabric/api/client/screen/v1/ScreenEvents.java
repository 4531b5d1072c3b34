// Stand-in for Fabric API's ScreenEvents: before/after screen-init callbacks and per-screen render/remove callbacks, kept and called in order.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    /**
     * Per-screen events sit in weak maps keyed by the screen. Each is made on first request and
     * kept until the screen is collected. Fabric API keeps them on the screen itself and makes
     * them anew each time it is initialized, which drops earlier listeners.
     */
    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();
    private static final Map<class_437, Event<Remove>> REMOVE = new WeakHashMap<>();

    private ScreenEvents() {}

    public static final Event<BeforeInit> BEFORE_INIT = EventFactory.createArrayBacked(BeforeInit.class,
            callbacks -> (client, screen, scaledWidth, scaledHeight) -> {
                for (BeforeInit callback : callbacks) callback.beforeInit(client, screen, scaledWidth, scaledHeight);
            });

    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
            callbacks -> (client, screen, scaledWidth, scaledHeight) -> {
                for (AfterInit callback : callbacks) callback.afterInit(client, screen, scaledWidth, scaledHeight);
            });

    /** The after-render event of this one screen. */
    public static Event<AfterRender> afterRender(class_437 screen) {
        synchronized (AFTER_RENDER) {
            return AFTER_RENDER.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AfterRender.class,
                    callbacks -> (sc, drawContext, mouseX, mouseY, tickDelta) -> {
                        for (AfterRender callback : callbacks) callback.afterRender(sc, drawContext, mouseX, mouseY, tickDelta);
                    }));
        }
    }

    /** The remove event of this one screen. */
    public static Event<Remove> remove(class_437 screen) {
        synchronized (REMOVE) {
            return REMOVE.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(Remove.class,
                    callbacks -> sc -> {
                        for (Remove callback : callbacks) callback.onRemove(sc);
                    }));
        }
    }

    @FunctionalInterface
    public interface BeforeInit {
        void beforeInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(class_437 screen);
    }
}

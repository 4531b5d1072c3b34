// Stand-in for Fabric API's ScreenMouseEvents: per-screen allow/before/after-click callbacks; a click is allowed unless one says no.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_437;

public final class ScreenMouseEvents {
    /**
     * Each screen's events are made on first request and are never reset when the screen is
     * initialized again, unlike Fabric API. The real class's release and scroll events are not
     * declared here.
     */
    private static final Map<class_437, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK = new WeakHashMap<>();
    private static final Map<class_437, Event<BeforeMouseClick>> BEFORE_MOUSE_CLICK = new WeakHashMap<>();
    private static final Map<class_437, Event<AfterMouseClick>> AFTER_MOUSE_CLICK = new WeakHashMap<>();

    private ScreenMouseEvents() {}

    /** The allow-mouse-click event of this one screen. */
    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        synchronized (ALLOW_MOUSE_CLICK) {
            return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AllowMouseClick.class,
                    callbacks -> (sc, mouseX, mouseY, button) -> {
                        for (AllowMouseClick callback : callbacks) {
                            if (!callback.allowMouseClick(sc, mouseX, mouseY, button)) return false;
                        }
                        return true;
                    }));
        }
    }

    /** The before-mouse-click event of this one screen. */
    public static Event<BeforeMouseClick> beforeMouseClick(class_437 screen) {
        synchronized (BEFORE_MOUSE_CLICK) {
            return BEFORE_MOUSE_CLICK.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(BeforeMouseClick.class,
                    callbacks -> (sc, mouseX, mouseY, button) -> {
                        for (BeforeMouseClick callback : callbacks) callback.beforeMouseClick(sc, mouseX, mouseY, button);
                    }));
        }
    }

    /** The after-mouse-click event of this one screen. */
    public static Event<AfterMouseClick> afterMouseClick(class_437 screen) {
        synchronized (AFTER_MOUSE_CLICK) {
            return AFTER_MOUSE_CLICK.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AfterMouseClick.class,
                    callbacks -> (sc, mouseX, mouseY, button) -> {
                        for (AfterMouseClick callback : callbacks) callback.afterMouseClick(sc, mouseX, mouseY, button);
                    }));
        }
    }

    @FunctionalInterface
    public interface BeforeMouseClick {
        void beforeMouseClick(class_437 screen, double mouseX, double mouseY, int button);
    }

    @FunctionalInterface
    public interface AfterMouseClick {
        void afterMouseClick(class_437 screen, double mouseX, double mouseY, int button);
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, double mouseX, double mouseY, int button);
    }
}

/*
 * Lets the player pick a navigation target for a phantom ship on an external world-map screen
 * reached by reflection. `open` caches the screen's fields, builds the screen and sets the pending
 * ship. The init hook then attaches a hint bar, a Shift plus left-click handler and a cleanup on
 * removal. `choose` reads the clicked block and dimension, closes the screen and passes the point
 * to `PhantomClient.navigate`. `open` must run first, since `choose` relies on the fields it sets.
 */
package com.daldelin.airships.client.phantom;

import com.daldelin.airships.client.DaldelinAirshipsClient;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class PhantomMap {
    /**
     * Holds the pending ship id; null means no pick is in progress.
     */
    private static String ship;
    /**
     * The handlers compare screens by identity, so only this instance acts on clicks or cancels
     * the pick.
     */
    private static class_437 selecting;
    private static Field mouseX, mouseZ, dimension;
    private PhantomMap() {}
    public static void clear() { ship = null; selecting = null; }

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Only that map class is hooked, and only while a pick is pending.
            if (ship == null || !screen.getClass().getName().equals("xaero.map.gui.GuiMap")) return;
            selecting = screen;
            ScreenEvents.afterRender(screen).register((s, draw, x, y, delta) -> {
                // The hint bar is 420 pixels wide, centred, and spans from 39 to 17 pixels above
                // the bottom.
                draw.method_25294(w / 2 - 210, h - 39, w / 2 + 210, h - 17, 0xDD0B2028);
                draw.method_25300(client.field_1772, "Выберите воду: Shift + ЛКМ · Esc — отмена", w / 2, h - 32, 0xA5E4DB);
            });
            ScreenMouseEvents.allowMouseClick(screen).register((s, mx, my, button) -> {
                // Only the primary button with the modifier held and a y of at least 32 is
                // consumed; every other click passes through.
                if (s == selecting && ship != null && button == 0 && class_437.method_25442() && !(my < 32)) {
                    choose(s); return false;
                }
                return true;
            });
            // Closing the tracked screen cancels the pick.
            ScreenEvents.remove(screen).register(s -> { if (s == selecting) clear(); });
        });
    }

    public static void choose(class_437 screen) {
        // Stale screens and calls with no pending pick are ignored.
        if (screen != selecting || ship == null) return;
        var client = class_310.method_1551();
        try {
            Object dim = dimension.get(screen);
            // Only accept points picked in the dimension the player is currently in.
            if (client.field_1687 == null || dim == null || !dim.equals(client.field_1687.method_27983())) {
                message("Выберите воду в текущем мире корабля.");
                return;
            }
            int bx = mouseX.getInt(screen);
            int bz = mouseZ.getInt(screen);
            // The id is copied before `clear` nulls it, and the state is cleared before closing so
            // the removal hook finds nothing to cancel.
            String id = ship;
            clear();
            client.method_1507(null);
            PhantomClient.navigate(id, bx, bz);
        } catch (ReflectiveOperationException e) { message("Не удалось прочитать точку карты."); }
    }

    public static void open(String id) {
        var c = class_310.method_1551(); if (c.field_1724 == null) return;
        try {
            var sessionType = Class.forName("xaero.map.WorldMapSession");
            var session = sessionType.getMethod("getCurrentSession").invoke(null);
            if (session == null) throw new IllegalStateException("Map session unavailable");
            var processor = sessionType.getMethod("getMapProcessor").invoke(session);
            var type = Class.forName("xaero.map.gui.GuiMap");
            mouseX = field(type, "mouseBlockPosX");
            mouseZ = field(type, "mouseBlockPosZ");
            dimension = field(type, "mouseBlockDim");
            // The first four-argument constructor is chosen, with null for its first two
            // arguments.
            var ctor = Arrays.stream(type.getConstructors()).filter(v -> v.getParameterCount() == 4).findFirst().orElseThrow();
            class_437 screen = (class_437) ctor.newInstance(null, null, processor, c.field_1724);
            // ship is set only after the screen is built, so a failed open leaves no pending pick. selecting
            // is dropped first, so that a map this one replaces does not cancel the new pick as it is removed.
            selecting = null;
            ship = id;
            c.method_1507(screen);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure clears the pending state, tells the player and logs the cause.
            clear();
            message("Глобальная карта Xaero сейчас недоступна.");
            DaldelinAirshipsClient.LOGGER.warn("Phantom map", e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException { var f = type.getDeclaredField(name); f.setAccessible(true); return f; }
    /**
     * Messages are dropped when there is no player.
     */
    private static void message(String s) { var player = class_310.method_1551().field_1724; if (player != null) player.method_7353(class_2561.method_43470(s), false); }
}

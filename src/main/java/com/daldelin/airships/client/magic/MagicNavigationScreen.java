/*
 * Screen with two modes for starting a voyage. Outside the realm, or when no worlds are offered,
 * one button sends action 1 and closes. Inside the realm with worlds listed, a cycling world
 * button, four number fields and a depart button send action 2 with the chosen world, position and
 * heading. Rendering paints its own gradient, panel and twinkling dots, then labels and any parse
 * error, before the widgets.
 */
package com.daldelin.airships.client.magic;

import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Star navigation: enter the realm between worlds, or pick an exit world and point from inside it. */
public final class MagicNavigationScreen extends class_437 {
    private final String ship;
    private final boolean inRealm;
    private final List<String> worlds;
    private final class_243 position;
    private final float heading;
    private class_342 x, y, z, yaw;
    /**
     * Index into worlds; the cycling button advances it and wraps with modulo.
     */
    private int selected;
    /**
     * Empty means no error. depart sets a message on bad input, and rendering then shows it in a
     * warmer colour in place of the hint.
     */
    private String error = "";

    public MagicNavigationScreen(String ship, boolean realm, List<String> worlds,
                                 class_243 position, float heading) {
        super(class_2561.method_43470("Звёздная навигация"));
        this.ship = ship;
        this.inRealm = realm;
        // List.copyOf takes a copy the caller cannot change later, and it throws on null elements.
        this.worlds = List.copyOf(worlds);
        this.position = position;
        this.heading = heading;
    }

    @Override
    protected void method_25426() {
        // The layout is centred on a 272-pixel-wide block.
        int left = field_22789 / 2 - 136, top = field_22790 / 2 - 96;
        // inRealm with an empty world list also falls to the enter-realm branch, because there is
        // nothing to pick.
        if (inRealm && !worlds.isEmpty()) {
            method_37063(class_4185.method_46430(class_2561.method_43470(worlds.get(selected)), button -> {
                selected = (selected + 1) % worlds.size();
                button.method_25355(class_2561.method_43470(worlds.get(selected)));
            }).method_46434(left, top + 37, 272, 20).method_46431());
            x = field(left, top + 80, 64, "X", 0);
            // Y starts at 128, X and Z at 0, and the heading starts at the ship's current heading.
            y = field(left + 70, top + 80, 62, "Y", 128);
            z = field(left + 138, top + 80, 64, "Z", 0);
            yaw = field(left + 208, top + 80, 64, "Курс", heading);
            method_37063(class_4185.method_46430(class_2561.method_43470("Открыть путь"), b -> depart())
                    .method_46434(left, top + 132, 180, 22).method_46431());
        } else {
            method_37063(class_4185.method_46430(class_2561.method_43470("Войти в междумирье"), b -> {
                MagicVoyageClient.action(1, ship, null, null, 0);
                method_25419();
            }).method_46434(left, top + 132, 180, 22).method_46431());
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("Закрыть"), b -> method_25419())
                .method_46434(left + 188, top + 132, 84, 22).method_46431());
    }

    private class_342 field(int left, int top, int width, String title, double value) {
        class_342 field = new class_342(field_22793, left, top, width, 20, class_2561.method_43470(title));
        field.method_1880(16);
        // Whole numbers show without a fraction, so 128.0 becomes "128" while 12.5 stays "12.5".
        field.method_1852(value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value));
        field.method_1868(0xE3CFFF);
        method_37063(field);
        return field;
    }

    /**
     * Parses all four fields; on success it sends the request and closes, otherwise the screen
     * stays open with the error text.
     */
    private void depart() {
        try {
            double px = Double.parseDouble(x.method_1882());
            double py = Double.parseDouble(y.method_1882());
            double pz = Double.parseDouble(z.method_1882());
            float angle = Float.parseFloat(yaw.method_1882());
            // Double.parseDouble accepts "NaN" and "Infinity", so these are rejected here through
            // the same exception path.
            if (!Double.isFinite(px) || !Double.isFinite(py) || !Double.isFinite(pz) || !Float.isFinite(angle)) {
                throw new NumberFormatException();
            }
            MagicVoyageClient.action(2, ship, worlds.get(selected), new class_243(px, py, pz), angle);
            method_25419();
        } catch (NumberFormatException exception) {
            error = "Введите числа для координат и курса.";
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int left = field_22789 / 2 - 152, top = field_22790 / 2 - 116;
        context.method_25296(0, 0, field_22789, field_22790, 0x70140924, 0xC0080715);
        context.method_25294(left, top, left + 304, top + 232, 0xDD100B20);
        context.method_49601(left, top, 304, 232, 0x997B49B5);
        long time = System.currentTimeMillis();
        // 42 fixed dots spread by modular steps: i = 5 gives x offset 415 mod 287 = 128 and y
        // offset 235 mod 214 = 21. Alpha pulses between 40 and 100, each dot out of phase.
        for (int i = 0; i < 42; i++) {
            int sx = left + 8 + Math.floorMod(i * 83, 287);
            int sy = top + 8 + Math.floorMod(i * 47, 214);
            int alpha = 40 + (int) (30 + 30 * Math.sin(time * 0.0005 + i));
            // Alpha goes into the top byte above the RGB colour.
            context.method_25294(sx, sy, sx + 1, sy + 1, (alpha << 24) | 0xBC8DF1);
        }
        context.method_27534(field_22793, field_22785, field_22789 / 2, top + 13, 0xE6CBFF);
        context.method_27534(field_22793, class_2561.method_43470(inRealm
                ? "Выберите мир и точку выхода" : "Путь начинается в междумирье"), field_22789 / 2, top + 32, 0xB6A2D0);
        if (inRealm && !worlds.isEmpty()) {
            context.method_51433(field_22793, "X", left + 16, top + 88, 0xBCA2D8, false);
            context.method_51433(field_22793, "Y", left + 86, top + 88, 0xBCA2D8, false);
            context.method_51433(field_22793, "Z", left + 154, top + 88, 0xBCA2D8, false);
            context.method_51433(field_22793, "Курс", left + 224, top + 88, 0xBCA2D8, false);
            context.method_27534(field_22793, class_2561.method_43470(error.isEmpty()
                    ? "Координаты — место штурвала после выхода" : error),
                    field_22789 / 2, top + 130, error.isEmpty() ? 0xA78CBE : 0xFF9EBA);
        } else {
            context.method_27534(field_22793,
                    class_2561.method_43470("Останьтесь среди звёзд столько, сколько нужно."), field_22789 / 2, top + 83, 0xC7AFDE);
            context.method_27534(field_22793,
                    class_2561.method_43470("Назначение можно выбрать после входа."), field_22789 / 2, top + 100, 0xC7AFDE);
        }
        context.method_27534(field_22793,
                class_2561.method_43470("Переход бесплатный"), field_22789 / 2, top + 188, 0xD6B5FC);
        context.method_27534(field_22793,
                class_2561.method_43470("Для корпуса и портала нужно свободное место."), field_22789 / 2, top + 207, 0x9F8BAD);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Left empty so the inherited background drawing is skipped; method_25394 paints its own
     * gradient and panel.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }
}

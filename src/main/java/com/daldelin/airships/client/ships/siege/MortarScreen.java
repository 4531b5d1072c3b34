/*
 * Lets the player type or look-aim a mortar target and fire it. Every field edit runs update,
 * which parses the three fields into a target, publishes it as MortarClient.preview and enables
 * the fire button only when status finds no blocking reason. Status reads the panel's permission,
 * range, settle time and cooldown, so both the button and the status line follow it. Firing
 * re-checks the same rules, and aiming or closing stores the current target through
 * MortarClient.remember.
 */
package com.daldelin.airships.client.ships.siege;

import java.util.Locale;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Small mortar aiming panel: three coordinate fields, aim/fire/close buttons and a status line.
 *
 * <p>Range, spread, shell count and cooldowns are read back from the panel, so the UI shows
 * why firing is not possible right now.
 */
public final class MortarScreen extends class_437 {

    private static final int W = 300;
    private static final int H = 132;
    private static final int GOLD = 0xFFE0B860;
    private static final int TEXT = 0xFFE8E2D0;
    private static final int DIM = 0xFF9A958A;
    private static final int RED = 0xFFE06050;
    private static final int GREEN = 0xFF8FD27A;

    private final MortarClient.Panel panel;
    private final double[] initial;

    private class_342 fx, fy, fz;
    private class_4185 fireButton;
    private int left, top;

    MortarScreen(MortarClient.Panel panel, double[] initial) {
        super(class_2561.method_43470("Артиллерийская мортира"));
        this.panel = panel;
        // A NaN in initial[1] means no fixed height, so the Y field starts blank.
        this.initial = initial == null ? null : initial.clone();
    }

    @Override
    protected void method_25426() {
        // The panel sits 12 px from the left edge, sliding left on narrow screens: width 305 gives
        // min(12, 5) = 5, and anything under 300 gives 0. The top stays 30 px above the bottom
        // edge, clamped at 0.
        left = Math.min(12, Math.max(0, this.field_22789 - W));
        top = Math.max(0, this.field_22790 - H - 30);
        int fieldW = 70;
        int y = top + 22;
        // Fields are spaced fieldW + 26 = 96 px apart, matching the X/Y/Z labels drawn in
        // method_25394.
        fx = field(left + 22, y, fieldW, initial == null ? "" : num(initial[0]), "X");
        fy = field(left + 22 + fieldW + 26, y, fieldW,
            initial == null || Double.isNaN(initial[1]) ? "" : num(initial[1]), "Y");
        fz = field(left + 22 + (fieldW + 26) * 2, y, fieldW, initial == null ? "" : num(initial[2]), "Z");
        fy.method_47404(class_2561.method_43470("поверхность").method_54663(0x9A958A));

        int by = top + H - 26;
        method_37063(class_4185.method_46430(class_2561.method_43470("Навести взглядом"), b -> aim())
            .method_46434(left + 8, by, 112, 20).method_46431());
        fireButton = method_37063(class_4185.method_46430(class_2561.method_43470("Огонь"), b -> fire())
            .method_46434(left + 126, by, 84, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Закрыть"), b -> method_25419())
            .method_46434(left + 216, by, 76, 20).method_46431());

        method_48265(fx);
        // Runs once fireButton exists, so the button starts in the right enabled state.
        update();
    }

    private class_342 field(int x, int y, int w, String value, String label) {
        class_342 f = new class_342(this.field_22793, x, y, w, 18, class_2561.method_43470(label));
        f.method_1880(12);
        // Lets in signs, digits, dot, comma and "~". Partial text like "-" passes here and is
        // rejected later by parse.
        f.method_1890(s -> s.matches("[-+0-9.,~]*"));
        f.method_1852(value);
        // The listener is attached after the initial text is set, so filling the field does not
        // run update early.
        f.method_1863(s -> update());
        method_37063(f);
        return f;
    }

    /** Empty Y → sample the surface; "~" means the same thing. */
    private double[] target() {
        // X and Z are required. A Y of NaN tells the mortar to use the surface height.
        Double x = parse(fx.method_1882());
        Double z = parse(fz.method_1882());
        if (x == null || z == null) return null;
        String ys = fy.method_1882().trim();
        double y = Double.NaN;
        if (!ys.isEmpty() && !ys.equals("~")) {
            Double v = parse(ys);
            if (v == null) return null;
            y = v;
        }
        return new double[] { x, y, z };
    }

    private void update() {
        double[] t = target();
        // Also published when null, which clears any stale preview.
        MortarClient.preview = t;
        if (fireButton != null) fireButton.field_22763 = t != null && status(t) == null;
    }

    /** Why firing is impossible right now, or null when it is allowed. */
    private String status(double[] t) {
        // Checks run in a fixed order and the first failure wins: permission, then distance (only
        // with a target), then settling, then reload. A range of 0 or less means no upper limit,
        // and targets under 4 blocks away are refused.
        if (!panel.canFire) return "Нет права стрелять";
        long now = System.currentTimeMillis();
        if (t != null) {
            double h = horizontal(t);
            if (panel.range > 0 && h > panel.range) return "Слишком далеко: до " + Math.round(panel.range) + " бл";
            if (h < 4) return "Цель слишком близко";
        }
        if (now < panel.settleUntil) {
            // The remaining time rounds up through secs, so 1500 ms shows as 2 s.
            return (panel.aboard ? "Корабль встаёт: " : "Встаёт на позицию: ") + secs(panel.settleUntil - now) + " с";
        }
        if (now < panel.cooldownUntil) return "Перезарядка: " + secs(panel.cooldownUntil - now) + " с";
        return null;
    }

    private double horizontal(double[] t) {
        class_243 b = MortarClient.basePos(1.0F);
        // Uses only horizontal distance, ignoring height: dx = 3, dz = 4 gives 5.
        double dx = t[0] - b.field_1352, dz = t[2] - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private void fire() {
        double[] t = target();
        // Repeats the check because Enter calls fire whatever the button state is, and timers may
        // have run out since the last update.
        if (t == null || status(t) != null) return;
        MortarClient.fire(panel, t[0], t[1], t[2]);
        method_25419();
    }

    private void aim() {
        // Stores the typed target, even a null one, before switching to look-aiming.
        MortarClient.remember(panel, target());
        MortarClient.startAim(class_310.method_1551());
    }

    @Override
    public void method_25432() {
        // Saves the fields on removal so they can be restored when the panel reopens.
        MortarClient.remember(panel, target());
        super.method_25432();
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // 257 = Enter, 335 = keypad Enter
        if (key == 257 || key == 335) {
            fire();
            // Enter is consumed even when fire refuses to shoot.
            return true;
        }
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(left, top, left + W, top + H, 0xE6141210);
        g.method_25294(left, top, left + W, top + 1, GOLD);
        g.method_25294(left, top + H - 1, left + W, top + H, 0x80E0B860);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        g.method_27535(field_22793, field_22785, left + 8, top + 7, GOLD);

        int fy0 = top + 27;
        g.method_25303(field_22793, "X", left + 12, fy0, TEXT);
        g.method_25303(field_22793, "Y", left + 12 + 96, fy0, TEXT);
        g.method_25303(field_22793, "Z", left + 12 + 192, fy0, TEXT);

        double[] t = target();
        int y = top + 48;
        if (t == null) {
            g.method_25303(field_22793, "Введи X и Z цели или наведи взглядом", left + 8, y, DIM);
        } else {
            double h = horizontal(t);
            // The spread grows with distance: h = 200, base = 2 and spread = 1.5 give 200 * 2 /
            // 100 * 1.5 = ±6 blocks.
            double spread = h * panel.base / 100.0 * panel.spread;
            double flight = MortarClient.flightSeconds(h, panel.flight);
            g.method_25303(field_22793, String.format(Locale.ROOT, "Дальность %d бл  ·  полёт %.1f с",
                Math.round(h), flight), left + 8, y, TEXT);
            g.method_25303(field_22793, String.format(Locale.ROOT, "Разлёт ±%d бл  ·  взрыв %s бл  ·  снарядов %d",
                Math.round(spread), num(panel.blast), panel.shells), left + 8, y + 12, TEXT);
        }

        // Permission and timer reasons still show without a target. Permission and distance
        // reasons are drawn red, while waiting reasons are gold.
        String why = status(t);
        g.method_25303(field_22793, why == null ? (t == null ? "Готова" : "Готова к выстрелу") : why,
            left + 8, y + 26, why == null ? GREEN : (why.startsWith("Слишком") || why.startsWith("Нет") || why.startsWith("Цель") ? RED : GOLD));

        g.method_25303(field_22793, "Y пусто — по поверхности. Наводка: ЛКМ — точка, Shift — назад",
            left + 8, y + 40, DIM);

        // Updated every frame because settle and cooldown expire without any field edit.
        if (fireButton != null) fireButton.field_22763 = t != null && why == null;
    }

    /** Test hook: drives the fields programmatically. */
    void selfTestTarget(double[] t) {
        // Setting the text already fires the change listeners. The explicit update makes sure
        // state is current even so.
        fx.method_1852(num(t[0]));
        fy.method_1852(Double.isNaN(t[1]) ? "" : num(t[1]));
        fz.method_1852(num(t[2]));
        update();
    }

    void selfTestFire() {
        fire();
    }

    private static Double parse(String s) {
        // A decimal comma is accepted, so "12,5" reads as 12.5. A lone sign, text that does not
        // parse (such as "~") and non-finite values all give null.
        s = s.trim().replace(',', '.');
        if (s.isEmpty() || s.equals("-") || s.equals("+")) return null;
        try {
            double v = Double.parseDouble(s);
            return Double.isFinite(v) ? v : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String num(double v) {
        // Whole values print without decimals, others with one: 12.0 gives "12" and 12.34 gives
        // "12.3".
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    private static long secs(long ms) {
        // Ceiling division for positive input: 1 ms gives 1, 1000 gives 1 and 1001 gives 2.
        return (ms + 999) / 1000;
    }
}

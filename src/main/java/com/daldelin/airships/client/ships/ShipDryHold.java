/*
 * Hides water inside ship hulls. filter turns a non-empty fluid state at a block position into the
 * empty state when the current ShipHullInterior snapshot marks that cell as waterless, and
 * otherwise returns it unchanged. The first such case is logged once. debugTick is switched on by
 * a system property and periodically logs the player's water status next to each snapshot entry's
 * mask data.
 */
package com.daldelin.airships.client.ships;

import com.daldelin.airships.client.DaldelinAirshipsClient;

import java.util.Locale;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_746;

/**
 * «Сухой трюм»: убирает воду внутри корпуса корабля для физики и камеры.
 *
 * <p>Безводные ячейки определяются по снимку {@link ShipHullInterior}.</p>
 */
public final class ShipDryHold {

    private ShipDryHold() {}

    /** Пустое состояние жидкости. */
    private static final class_3610 NONE =
            class_3612.field_15906.method_15785();

    /**
     * Set on the first waterless hit and never cleared, so the info message is logged at most once
     * per run, whichever ship or cell triggers it.
     */
    private static boolean reported;

    /**
     * Фильтр состояния жидкости: непустое состояние ячейки → пусто, если
     * ячейка находится в безводной части корпуса корабля. Иначе состояние
     * возвращается как есть.
     */
    public static class_3610 filter(class_3610 state, class_2338 pos) {
        // Empty states skip the snapshot lookup entirely, which keeps the common no-fluid case
        // cheap.
        if (state.method_15769()) {
            return state;
        }
        // A fresh snapshot is read on every call; the isEmpty check avoids the cell test when no
        // hull data is present.
        ShipHullInterior.Snapshot snap = ShipHullInterior.snapshot();
        if (!snap.isEmpty() && snap.isWaterless(pos.method_10263(), pos.method_10264(), pos.method_10260())) {
            if (!reported) {
                reported = true;
                DaldelinAirshipsClient.LOGGER.info(
                        "[Ships] сухой трюм: вода в корпусе для физики и камеры убрана "
                                + "(первый случай {})", pos.method_23854());
            }
            return NONE;
        }
        return state;
    }

    // -----------------------------------------------------------------------
    // Диагностика. Включить: -Dvotiveairships.debug.hold=true (каждый 20-й
    // вызов: в воде ли игрок, жидкость в камере, состояние кораблей).
    // -----------------------------------------------------------------------
    private static final boolean DEBUG = Boolean.getBoolean("votiveairships.debug.hold");
    /**
     * Advances only while DEBUG is on, because the check at the start of debugTick stops before
     * the increment otherwise.
     */
    private static int debugTicks;

    public static void debugTick() {
        // With the pre-increment, the twentieth call makes debugTicks 20, and 20 % 20 == 0 lets it
        // through, as do the fortieth and later multiples.
        if (!DEBUG || ++debugTicks % 20 != 0) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        class_746 p = mc.field_1724;
        class_2338 feet = p.method_24515();
        // The eye cell uses the eye height instead of the feet, so feetDry and eyeDry can differ
        // for the same player.
        class_2338 eye = class_2338.method_49637(p.method_23317(), p.method_23320(), p.method_23321());
        ShipHullInterior.Snapshot snap = ShipHullInterior.snapshot();
        StringBuilder ships = new StringBuilder();
        for (ShipHullInterior.Entry e : snap.entries) {
            // Ship ids are cut to their first eight characters; Math.min keeps shorter ids whole
            // instead of throwing.
            ships.append(' ').append(e.shipId, 0, Math.min(8, e.shipId.length()))
                    .append(String.format(Locale.ROOT,
                            "{at=%.2f,%.2f,%.2f", e.posX, e.posY, e.posZ))
                    .append(" sea=").append(e.mask.seaLayer)
                    .append(" dry=").append(e.mask.dryCount)
                    .append(" stand=").append(e.renderDry)
                    .append('}');
        }
        DaldelinAirshipsClient.LOGGER.info(
                "[Ships][hold] pos={} feetDry={} eyeDry={} worldFluidFeet={} touchingWater={} submerged={} swimming={} camera={} air={} ships:{}",
                String.format(Locale.ROOT, "%.2f,%.2f,%.2f", p.method_23317(), p.method_23318(), p.method_23321()),
                snap.isWaterless(feet.method_10263(), feet.method_10264(), feet.method_10260()),
                snap.isWaterless(eye.method_10263(), eye.method_10264(), eye.method_10260()),
                mc.field_1687.method_8316(feet).method_15769() ? "none" : "water",
                p.method_5799(), p.method_5869(), p.method_5681(),
                mc.field_1773.method_19418().method_19334(), p.method_5669(),
                ships);
    }
}

package com.daldelin.airships.client.ships;

import com.daldelin.airships.client.DaldelinAirshipsClient;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_3532;
import net.minecraft.class_4076;

/**
 * Сухой трюм на стоянке (Sodium): когда у сухого корабля меняется маска корпуса, секции,
 * которые он покрывает, надо пересобрать; когда корабль перестаёт быть сухим — пересобрать
 * их ещё раз.
 *
 * Sodium подключается через reflection, compile-зависимости нет. Если Sodium отсутствует —
 * scheduleArea остаётся null и код становится no-op. Пересборка идёт только при смене маски
 * и только для секций, перекрывающих корпус.
 */
public final class ShipHullRebuildScheduler {

  private ShipHullRebuildScheduler() {}

  /**
   * Sodium is looked up only once per session. After that, only whether scheduleArea is null
   * decides if the feature is on.
   */
  private static boolean resolved = false;
  private static Method instanceNullable;
  private static Method scheduleArea;
  private static Method scheduleChunk;
  /** Сухие корабли: id → секции, пересобранные для их текущей маски. */
  private static final Map<String, LongOpenHashSet> DRIED = new HashMap<>();
  /** Последняя обработанная маска сухого корабля — пересборка только при её смене. */
  private static final Map<String, ShipHullInterior.Mask> DRIED_MASK = new HashMap<>();

  private static boolean resolve() {
    if (!resolved) {
      resolved = true;
      try {
        Class<?> swr = Class.forName("net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer");
        instanceNullable = swr.getMethod("instanceNullable");
        // Наличие этого метода служит признаком доступности фичи.
        scheduleArea = swr.getMethod("scheduleRebuildForBlockArea",
            int.class, int.class, int.class, int.class, int.class, int.class, boolean.class);
        // Пересборка отдельной секции — ею и пользуемся.
        scheduleChunk = swr.getMethod("scheduleRebuildForChunk",
            int.class, int.class, int.class, boolean.class);
        DaldelinAirshipsClient.LOGGER.info("[Ships] Sodium найден — сухой трюм на стоянке включён (пересборка секций доступна)");
      } catch (Throwable absent) {
        instanceNullable = null;
        scheduleArea = null;
        scheduleChunk = null;
        DaldelinAirshipsClient.LOGGER.info("[Ships] Sodium не найден — трюм сухой только крышкой и физикой");
      }
    }
    // scheduleArea is the on/off switch. tick() nulls it after a failure, and because resolved
    // stays true the lookup is never retried.
    return scheduleArea != null;
  }

  /** Пересобрать секции тех кораблей, у которых сменилась маска сухости. */
  public static void tick() {
    if (!resolve()) return;
    ShipHullInterior.Snapshot snap = ShipHullInterior.snapshot();
    // If nothing is dry now and nothing was dry before, no section needs rebuilding.
    if (snap.isEmpty() && DRIED.isEmpty()) return;

    Set<String> stillDry = new HashSet<>();
    try {
      Object renderer = instanceNullable.invoke(null);
      // With no renderer, DRIED and DRIED_MASK stay untouched, so the same changes are picked up
      // again next tick.
      if (renderer == null) return;

      // Сухие корабли: при смене маски пересобираем секции новой маски и те секции
      // старой, которые в новую не попали.
      for (ShipHullInterior.Entry e : snap.entries) {
        if (!e.renderDry) continue;
        stillDry.add(e.shipId);
        // This is a reference comparison. Any new Mask object triggers a rebuild, even one with
        // the same contents as the last.
        if (DRIED_MASK.get(e.shipId) == e.mask) continue;
        LongOpenHashSet current = collectSections(e);
        LongOpenHashSet previous = DRIED.get(e.shipId);
        // All new sections are rebuilt first, then old sections the hull left. That way no section
        // it moved out of keeps being drawn dry.
        for (long sec : current) scheduleSection(renderer, sec);
        if (previous != null) {
          for (long sec : previous) {
            if (!current.contains(sec)) scheduleSection(renderer, sec);
          }
        }
        DRIED.put(e.shipId, current);
        DRIED_MASK.put(e.shipId, e.mask);
      }
      // Корабли, переставшие быть сухими: пересобираем их секции и забываем запись.
      Iterator<Map.Entry<String, LongOpenHashSet>> it = DRIED.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, LongOpenHashSet> e = it.next();
        // A ship reaches this point if it is missing from this snapshot or is no longer renderDry.
        if (stillDry.contains(e.getKey())) continue;
        for (long sec : e.getValue()) scheduleSection(renderer, sec);
        DRIED_MASK.remove(e.getKey());
        it.remove();
      }
    } catch (Throwable t) {
      scheduleArea = null; // фича сломана на этом билде — больше не пытаемся
      DaldelinAirshipsClient.LOGGER.error("[Ships] Пересборка секций Sodium отвалилась — сухой трюм на стоянке выключен", t);
    }
  }

  /** Секции, покрывающие корпус этой маски, в позе якоря. */
  private static LongOpenHashSet collectSections(ShipHullInterior.Entry e) {
    ShipHullInterior.Mask mk = e.mask;
    double cos = e.anchorCos, sin = e.anchorSin;
    double px = e.anchorX, py = e.anchorY, pz = e.anchorZ;
    LongOpenHashSet out = new LongOpenHashSet(32);
    if (mk.cellX == null) {
      // грубая маска — покрыть bbox
      int r = (int) Math.ceil(mk.radius) + 1;
      int bx = class_3532.method_15357(px);
      int by = class_3532.method_15357(py);
      int bz = class_3532.method_15357(pz);
      for (int sx = (bx - r) >> 4; sx <= (bx + r) >> 4; sx++)
        for (int sy = (by + mk.lowY - 1) >> 4; sy <= (by + mk.seaLayer + 1) >> 4; sy++)
          for (int sz = (bz - r) >> 4; sz <= (bz + r) >> 4; sz++)
            out.add(class_4076.method_18685(sx, sy, sz));
      return out;
    }
    for (int i = 0; i < mk.cellX.length; i++) {
      double lx = mk.cellX[i], ly = mk.cellY[i], lz = mk.cellZ[i];
      // The local cell is rotated about Y by the anchor angle. With cos = 0 and sin = 1, local (2,
      // 0, 3) lands at offset (-3, 0, 2).
      int wx = class_3532.method_15357(px + (lx * cos - lz * sin));
      int wy = class_3532.method_15357(py + ly);
      int wz = class_3532.method_15357(pz + (lx * sin + lz * cos));
      // Several cells in one section collapse into a single set entry.
      out.add(class_4076.method_18685(wx >> 4, wy >> 4, wz >> 4));
    }
    return out;
  }

  private static void scheduleSection(Object renderer, long packed)
      throws InvocationTargetException, IllegalAccessException {
    // importantRebuild = false: фоновая перестройка
    scheduleChunk.invoke(renderer,
        class_4076.method_18686(packed),
        class_4076.method_18689(packed),
        class_4076.method_18690(packed), false);
  }

  /**
   * This only drops the bookkeeping. No rebuild is scheduled for sections currently drawn dry.
   */
  public static void clear() {
    DRIED.clear();
    DRIED_MASK.clear();
  }
}

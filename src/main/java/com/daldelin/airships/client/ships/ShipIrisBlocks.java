/*
 * Bridges Iris per-block shader ids through reflection. resolve() runs once and looks up the
 * settings instance, the id-map getter and the buffer builder's beginBlock/endBlock handles. ids()
 * fetches the current map, id() looks up one state, and begin/end bracket the vertex writes for a
 * block. If Iris is not loaded, or any lookup or invocation throws, broken is set, after which
 * ids() returns null and begin/end do nothing.
 */
package com.daldelin.airships.client.ships;

import com.daldelin.airships.client.DaldelinAirshipsClient;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2680;
import net.minecraft.class_287;

/**
 * Мост к per-block шейдер-id Iris без жёсткой компайл-зависимости. Вся работа идёт через
 * reflection; любая ошибка взводит флаг {@code broken}, после чего id больше не выдаются.
 * Источник id — {@code WorldRenderingSettings.getBlockStateIds()}.
 */
final class ShipIrisBlocks {

  // кэш reflection, заполняется один раз
  private static boolean resolved;
  /**
   * Nothing clears this flag, so one failure disables ids for the rest of the session.
   */
  private static boolean broken;
  private static Object settings;          // WorldRenderingSettings.INSTANCE
  private static MethodHandle getIds;      // getBlockStateIds() -> Object2IntMap
  private static Class<?> sensitive;       // BlockSensitiveBufferBuilder
  private static MethodHandle begin;       // beginBlock(int, byte, byte, int,int,int)
  private static MethodHandle end;         // endBlock()

  private ShipIrisBlocks() {}

  private static void resolve() {
    if (resolved) return;
    // Set before the lookups, so a failed lookup is not retried on later calls.
    resolved = true;
    if (!FabricLoader.getInstance().isModLoaded("iris")) {
      broken = true;
      return;
    }
    try {
      MethodHandles.Lookup lookup = MethodHandles.publicLookup();
      Class<?> ws = Class.forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
      settings = ws.getField("INSTANCE").get(null);
      getIds = lookup.findVirtual(ws, "getBlockStateIds", MethodType.methodType(Object2IntMap.class));
      sensitive = Class.forName("net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder");
      begin = lookup.findVirtual(sensitive, "beginBlock",
          MethodType.methodType(void.class, int.class, byte.class, byte.class, int.class, int.class, int.class));
      end = lookup.findVirtual(sensitive, "endBlock", MethodType.methodType(void.class));
    } catch (Throwable t) {
      broken = true;
      DaldelinAirshipsClient.LOGGER.warn("[Ships] id блоков для шейдерпака недоступны (Iris изменился): {}", t.toString());
    }
  }

  /** Текущая мапа блокстейт→id, или null, если id выключены/сломались. */
  static Object2IntMap<class_2680> ids() {
    resolve();
    if (broken) return null;
    try {
      @SuppressWarnings("unchecked")
      Object2IntMap<class_2680> ids = (Object2IntMap<class_2680>) getIds.invoke(settings);
      return ids;
    } catch (Throwable t) {
      fail(t);
      return null;
    }
  }

  /** Метка ревизии для {@code ids}: {@code 0}, когда выключено, иначе идентичность+размер. */
  static int signature(Object2IntMap<class_2680> ids) {
    // A null map gives 0; a map with identity hash h and 100 entries gives h*31+100. Swapping in
    // another map instance or changing the size changes the value, which tells callers to rebuild.
    return ids == null ? 0 : System.identityHashCode(ids) * 31 + ids.size();
  }

  static int id(Object2IntMap<class_2680> ids, class_2680 state) {
    // -1 covers both a state that is absent from the map and ids being unavailable.
    return ids == null ? -1 : ids.getOrDefault(state, -1);
  }

  /** Пометить последующие вершины блоком {@code id}; закрывается через {@link #end}. */
  static void begin(class_287 consumer, int id, int luminance, int x, int y, int z) {
    // Delegates with renderType 0.
    begin(consumer, id, (byte) 0, luminance, x, y, z);
  }

  static void begin(class_287 consumer, int id, byte renderType, int luminance, int x, int y, int z) {
    // A consumer that is not Iris's block-sensitive builder is skipped without error, so ordinary
    // buffers pass through untouched.
    if (broken || begin == null || !sensitive.isInstance(consumer)) return;
    try {
      begin.invoke(consumer, id, renderType, (byte) luminance, x, y, z);
    } catch (Throwable t) {
      fail(t);
    }
  }

  static void end(class_287 consumer) {
    if (broken || end == null || !sensitive.isInstance(consumer)) return;
    try {
      end.invoke(consumer);
    } catch (Throwable t) {
      fail(t);
    }
  }

  private static void fail(Throwable t) {
    // Guards the log, so only the first failure is reported.
    if (broken) return;
    broken = true;
    DaldelinAirshipsClient.LOGGER.warn("[Ships] id блоков для шейдерпака отключены: {}", t.toString());
  }
}

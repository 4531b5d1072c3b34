package com.daldelin.airships.client.ships;

import com.daldelin.airships.client.DaldelinAirshipsClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Ленивое чтение состояния vertex-формата Iris без compile-зависимости.
 *
 * Все обращения к Iris идут через рефлексию ({@link Class#forName}). Без Iris
 * или при неудачном чтении результат — {@code -1}.
 */
public final class IrisVertexFormatWatch {

    /** Состояние неизвестно (Iris не загружен или не удалось его прочитать). */
    private static final int UNKNOWN = -1;
    /** Стандартный формат вершин. */
    private static final int VANILLA = 0;
    /** Iris использует расширенный формат вершин. */
    private static final int EXTENDED = 1;

    /**
     * Set before the lookup, so a failed lookup is never repeated; later calls just return
     * UNKNOWN.
     */
    private static boolean resolved;
    /** Iris.isPackInUseQuick(). */
    private static Method packInUse;
    /** ImmediateState.renderWithExtendedVertexFormat. */
    private static Field extendedFlag;

    private IrisVertexFormatWatch() {}

    /**
     * Возвращает {@link #UNKNOWN}, {@link #VANILLA} или {@link #EXTENDED}.
     * Поиск метода и поля выполняется только при первом вызове.
     */
    public static int signature() {
        if (!resolved) {
            resolved = true;
            // Class.forName is tried only when the loader reports the iris mod.
            if (FabricLoader.getInstance().isModLoaded("iris")) {
                try {
                    packInUse = Class.forName("net.irisshaders.iris.Iris").getMethod("isPackInUseQuick");
                    extendedFlag = Class.forName("net.irisshaders.iris.vertices.ImmediateState")
                        .getField("renderWithExtendedVertexFormat");
                } catch (Throwable t) {
                    // Both are cleared, so a half-finished lookup (method found, field not) still
                    // reads as unknown.
                    packInUse = null;
                    extendedFlag = null;
                    DaldelinAirshipsClient.LOGGER.warn(
                        "[Ships] не читается состояние формата вершин Iris: {}", t.toString());
                }
            }
        }
        if (packInUse == null || extendedFlag == null) return UNKNOWN;
        try {
            // EXTENDED only when a pack is in use and the flag is set. Any invocation error gives
            // UNKNOWN.
            return ((Boolean) packInUse.invoke(null)) && extendedFlag.getBoolean(null)
                ? EXTENDED : VANILLA;
        } catch (Throwable ignored) {
            return UNKNOWN;
        }
    }
}

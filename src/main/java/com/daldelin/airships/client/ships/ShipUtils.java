/*
 * Client helpers for ship data: a yaw rotation of a vector about Y, a cached conversion of a
 * material name plus block-data text into a block state, and a check whether the local player is
 * aboard a ship. getBlockStateFromData consults STATE_CACHE before parsing, so a repeated pair is
 * served from the cache after its first parse.
 */
package com.daldelin.airships.client.ships;

import com.mojang.brigadier.StringReader;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2259;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/**
 * Утилиты для кораблей (клиентская сторона).
 */
public class ShipUtils {

    /**
     * Поворот вектора вокруг оси Y.
     */
    public static class_243 rotateVector(class_243 vec, double yaw) {
        // Same yaw convention as ShipRockingPose.Pose: yaw 90 turns (1,0,0) into (0,0,1), and Y is
        // left unchanged.
        double rad = Math.toRadians(yaw);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);

        return new class_243(
            vec.field_1352 * cos - vec.field_1350 * sin,
            vec.field_1351,
            vec.field_1352 * sin + vec.field_1350 * cos
        );
    }

    /**
     * Entries are never removed, so the map grows with each distinct material and data pair seen.
     */
    private static final ConcurrentHashMap<String, class_2680> STATE_CACHE =
            new ConcurrentHashMap<>();

    /**
     * Получить BlockState по материалу и данным блока (с кэшем).
     */
    public static class_2680 getBlockStateFromData(String material, String blockData) {
        // The NUL separator keeps material and data apart in the key; null and empty data share
        // one key, matching the parser, which treats them the same.
        String key = material + "\0" + (blockData == null ? "" : blockData);
        class_2680 cached = STATE_CACHE.get(key);
        if (cached != null) return cached;
        // Get and put are separate steps, so two threads may both parse the same key; the later
        // put simply replaces the earlier entry.
        class_2680 parsed =
                parseBlockStateFromData(material, blockData);
        STATE_CACHE.put(key, parsed);
        return parsed;
    }

    private static class_2680 parseBlockStateFromData(String material, String blockData) {
        try {
            // Если есть blockData (например "[facing=north,half=top]"), добавляем к material
            String fullBlockString;
            // Example: material OAK_STAIRS with data [facing=north] becomes
            // minecraft:oak_stairs[facing=north]; data already starting with minecraft: is used as
            // is, and other data gets minecraft: prefixed.
            if (blockData != null && !blockData.isEmpty()) {
                // blockData может быть в формате "[property=value]" или полный формат "minecraft:block[properties]"
                String normalizedData = blockData.trim();
                if (normalizedData.startsWith("minecraft:")) {
                    fullBlockString = normalizedData;
                } else if (normalizedData.startsWith("[")) {
                    String materialName = material.toLowerCase(Locale.ROOT);
                    fullBlockString = (materialName.contains(":") ? materialName : "minecraft:" + materialName) + normalizedData;
                } else {
                    fullBlockString = "minecraft:" + normalizedData;
                }
            } else {
                String materialName = material.toLowerCase(Locale.ROOT);
                fullBlockString = materialName.contains(":") ? materialName : "minecraft:" + materialName;
            }

            // Пытаемся распарсить с полным форматом (включая properties)
            try {
                class_2259.class_7211 parseResult = class_2259.method_41955(
                    class_7923.field_41175.method_46771(),
                    new StringReader(fullBlockString),
                    false
                );
                return parseResult.comp_622();
            } catch (Exception parseError) {
                // Если не получилось, пытаемся распарсить просто как material без properties
                String materialName = material.toLowerCase(Locale.ROOT);
                // Properties are dropped and the lowercased material alone is looked up in the
                // block registry, with minecraft as the namespace when none is given.
                class_2960 id = materialName.contains(":") ?
                    class_2960.method_60654(materialName) :
                    class_2960.method_60655("minecraft", materialName);

                class_2248 block = class_7923.field_41175.method_10223(id);
                return block.method_9564();
            }
        } catch (Exception e) {
            // Запасное состояние блока по умолчанию
            return class_2246.field_10340.method_9564();
        }
    }

    /**
     * Проверить, находится ли локальный игрок на корабле (управляет им или числится пассажиром).
     */
    public static boolean isLocalPlayerOnShip() {
        // Controlling a ship counts first; otherwise the player counts as aboard only if its entry
        // in the other players' position cache, keyed by method_5667, has a ship id.
        if (ShipPacketHandler.getControlledShipId() != null) {
            return true;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return false;
        }
        ShipPacketHandler.PassengerPosCache cache = ShipPacketHandler.getOtherPlayersPositions()
            .get(mc.field_1724.method_5667());
        return cache != null && cache.shipId != null;
    }

}

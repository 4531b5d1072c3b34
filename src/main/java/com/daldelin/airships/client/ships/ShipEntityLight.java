package com.daldelin.airships.client.ships;

import com.daldelin.airships.client.magic.MagicLighting;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

/**
 * Подсветка сущностей светом блоков кораблей.
 *
 * Сканирование карты света кораблей может быть тяжёлым (много сущностей, крупные корабли), поэтому:
 *
 * 1) hasAnyShipLight кэширует наличие света на кораблях и пересчитывает его не чаще раза в 50 мс.
 * 2) Precomputed bounds per map object: min/max по x,y,z + maxRadiusSq (кэшируется в ActiveShipClient).
 * 3) Быстрый отказ по горизонтальному радиусу (non-magic).
 * 4) Узкий vertical/horizontal scan вокруг позиции сущности (±1).
 */
public class ShipEntityLight {
    // Интервал повторной проверки наличия света на кораблях
    private static final long LIGHT_SCAN_INTERVAL_NS = 50_000_000L;
    /**
     * Starts one interval in the past so the first hasAnyShipLight call scans at once.
     */
    private static long lastLightScanNs = System.nanoTime() - LIGHT_SCAN_INTERVAL_NS;
    private static boolean anyShipLight = false;

    /**
     * Возвращает уровень света от кораблей (и магического света) в позиции сущности
     */
    public static int getShipBlockLight(net.minecraft.class_1297 entity) {
        return getShipLightAtWorldPos(entity.method_23317(), entity.method_23318(), entity.method_23321(), entity.method_5751());
    }

    public static boolean hasAnyShipLight() {
        long now = System.nanoTime();
        // Comparing the difference keeps this correct if nanoTime wraps. Within 50 ms the cached
        // answer is returned, so newly lit ships can lag by up to 50 ms.
        if (now - lastLightScanNs < LIGHT_SCAN_INTERVAL_NS) return anyShipLight;
        lastLightScanNs = now;
        boolean any = false;
        for (var ship : com.daldelin.airships.client.ships.ShipPacketHandler.getShips().values()) {
            var map = ship.shipLightMap;
            // Magic ships count as lit even with an empty or missing map.
            if (ship.isMagicShip || (map != null && !map.isEmpty())) {
                any = true;
                break;
            }
        }
        anyShipLight = any;
        return any;
    }

    /**
     * Block light is in the low 16 bits and sky in the high 16. Level 10 becomes 160, and the
     * higher of world and ship block light is kept. Levels above 15 are not clamped.
     */
    public static int enhanceLightmap(int packedLight, int shipLightLevel) {
        if (shipLightLevel <= 0) return packedLight;
        int shipBlock = shipLightLevel << 4;
        int worldBlock = packedLight & 0xFFFF;
        int sky = packedLight & 0xFFFF0000;
        return sky | Math.max(worldBlock, shipBlock);
    }

    /**
     * Возвращает максимальный уровень света от источников на кораблях для указанной мировой позиции.
     * Учитывает магический свет (MagicLighting).
     */
    public static int getShipLightAtWorldPos(double worldX, double worldY, double worldZ, float eyeHeight) {
        // Starts from magic light; ship maps can only raise the result.
        int best = MagicLighting.atWorld(worldX, worldY, worldZ);

        for (var ship : com.daldelin.airships.client.ships.ShipPacketHandler.getShips().values()) {
            Long2IntOpenHashMap lightMap = ship.shipLightMap;
            if (lightMap == null || lightMap.isEmpty()) {
                // Dropping the reference forces a bounds recompute if a map appears again.
                ship.lightBoundsMapRef = null;
                continue;
            }

            // Интерполированная позиция корабля; для магических кораблей — поза рендера
            net.minecraft.class_243 shipPos = ship.lastInterpolatedPosition != null ? ship.lastInterpolatedPosition : ship.controlPoint;
            if (shipPos == null) continue;

            double sceneYaw = ship.lastInterpolatedYaw;
            if (ship.isMagicShip) {
                var pose = com.daldelin.airships.client.magic.MagicVoyageClient.renderPose(ship, 1f);
                if (pose == null) continue;
                shipPos = pose.position();
                sceneYaw = pose.yaw();
            }

            // Recomputes when the map object or its size changes. An edit that keeps the same size
            // is not detected.
            if (ship.lightBoundsMapRef != lightMap || ship.lightBoundsMapSize != lightMap.size()) {
                updateLightBounds(ship, lightMap);
            }

            // === PHASE 1: Y filter (использует bounds + quick reject) ===
            double localY = worldY - shipPos.field_1351;
            int by = (int) Math.round(localY);
            int minProbeY = by - 1;
            // Probe range is from one below the feet cell to one above the eye cell. localY 3.2
            // with eye 1.62 gives y 2..6. eyeHeight <= 0 gives feet ±1.
            int maxProbeY = eyeHeight > 0 ? (int) Math.round(localY + eyeHeight) + 1 : by + 1;
            int y0 = Math.max(minProbeY, ship.lightMinY);
            int y1 = Math.min(maxProbeY, ship.lightMaxY);
            if (y0 > y1) continue;

            // === PHASE 2: горизонтальный фильтр ===
            double dx = worldX - shipPos.field_1352;
            double dz = worldZ - shipPos.field_1350;
            double horizSq = dx * dx + dz * dz;
            // 2500 is 50 squared, a fixed cap for ordinary ships, checked before the per-ship
            // radius.
            if (!ship.isMagicShip && horizSq > 2500) continue; // ~50 blocks for normal ships

            if (horizSq > ship.lightRadiusSq) continue;

            // === PHASE 3: преобразовать в локальные координаты по yaw ===
            double yawRad = Math.toRadians(sceneYaw);
            double cos = Math.cos(yawRad);
            double sin = Math.sin(yawRad);
            // Rotates world offsets into the ship frame. At yaw 90 this gives bx = dz and bz =
            // -dx.
            int bx = (int) Math.round(dx * cos + dz * sin);
            int bz = (int) Math.round(-dx * sin + dz * cos);

            int x0 = Math.max(bx - 1, ship.lightMinX);
            int x1 = Math.min(bx + 1, ship.lightMaxX);
            if (x0 > x1) continue;
            int z0 = Math.max(bz - 1, ship.lightMinZ);
            int z1 = Math.min(bz + 1, ship.lightMaxZ);
            if (z0 > z1) continue;

            // === PHASE 4: сканировать только ячейки вокруг позиции сущности (±1) ===
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    for (int z = z0; z <= z1; z++) {
                        long key = net.minecraft.class_2338.method_10064(x, y, z);
                        // Missing keys return the map's default value, which is 0 in fastutil
                        // unless it was changed.
                        int sl = lightMap.get(key);
                        if (sl > best) {
                            best = sl;
                            // 15 is treated as the ceiling, so the scan stops early.
                            if (best >= 15) return 15;
                        }
                    }
                }
            }
        }
        return best;
    }

    /** Cache bounds whenever we see a new/changed light map. */
    private static void updateLightBounds(ShipPacketHandler.ActiveShipClient ship, Long2IntOpenHashMap lightMap) {
        // The caller passes only non-empty maps, so these sentinels are always replaced.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        long maxRadiusSq = 0;

        var it = lightMap.keySet().iterator();
        while (it.hasNext()) {
            long key = it.nextLong();
            int x = net.minecraft.class_2338.method_10061(key);
            int y = net.minecraft.class_2338.method_10071(key);
            int z = net.minecraft.class_2338.method_10083(key);

            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
            if (z < minZ) minZ = z;
            if (z > maxZ) maxZ = z;

            // Long math keeps squares of large coordinates from overflowing int.
            long r = (long) x * x + (long) z * z;
            if (r > maxRadiusSq) maxRadiusSq = r;
        }

        ship.lightMinX = minX;
        ship.lightMaxX = maxX;
        ship.lightMinY = minY;
        ship.lightMaxY = maxY;
        ship.lightMinZ = minZ;
        ship.lightMaxZ = maxZ;
        // The radius ignores Y. Farthest light at (3,4) gives r = 5 + 2.5 = 7.5, so lightRadiusSq
        // = 56.25.
        double r = Math.sqrt(maxRadiusSq) + 2.5; // safety margin
        ship.lightRadiusSq = r * r;

        ship.lightBoundsMapRef = lightMap;
        ship.lightBoundsMapSize = lightMap.size();
    }
}

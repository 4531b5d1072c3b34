/*
 * Requests ship data from the server once per loaded class_1531 entity. register hooks entity
 * loading to onArmorStandLoaded, which sends a request through ShipClientPacketSender keyed by the
 * entity UUID and records that UUID so reloads don't repeat it. A client tick hook empties that
 * record whenever the world's method_8510 value is a multiple of 600, allowing fresh requests.
 * StoredPosition snapshots an entity's coordinates, angles and capture time in milliseconds.
 */
package com.daldelin.airships.client.ships;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1531;

/**
 * Отслеживает загрузку ArmorStand'ов кораблей.
 */
public class ShipArmorStandTracker {

    private static final Set<UUID> requestedArmorStands = new HashSet<>();
    private static final Map<UUID, StoredPosition> lastKnownPositions = new HashMap<>();

    private static class StoredPosition {
        double x, y, z;
        float yaw, pitch;
        long time;

        StoredPosition(class_1297 entity) {
            this.x = entity.method_23317();
            this.y = entity.method_23318();
            this.z = entity.method_23321();
            this.yaw = entity.method_36454();
            this.pitch = entity.method_36455();
            this.time = System.currentTimeMillis();
        }
    }

    public static void register() {
        ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof class_1531 armorStand) {
                onArmorStandLoaded(armorStand);
            }
        });

        // Раз в 600 тиков разрешаем повторные запросы данных
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The clear happens only on a tick whose method_8510 value divides exactly by 600, so
            // a cycle with no such tick does not reset the set.
            if (client.field_1687 != null && client.field_1687.method_8510() % 600 == 0) {
                requestedArmorStands.clear();
            }
        });
    }

    private static void onArmorStandLoaded(class_1531 armorStand) {
        UUID uuid = armorStand.method_5667();
        // A UUID already in the set is skipped until the next periodic clear, even if the entity
        // unloads and loads again.
        if (requestedArmorStands.contains(uuid)) return;

        ShipClientPacketSender.requestShipDataByArmorStand(uuid);
        requestedArmorStands.add(uuid);
    }
}

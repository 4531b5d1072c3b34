/*
 * Keeps per-client ship state in a singleton that initialize creates once. It tracks a tick
 * countdown that blocks physics, plus the current ship orientation string, and it answers whether
 * the local player captains a ship and what yaw that ship has. tick must be called regularly to
 * run the countdown down. Ship data itself lives in ShipPacketHandler's maps, keyed by player UUID
 * and by ship id, and this class reads them and removes ships from them.
 */
package com.daldelin.airships.client.ships;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_310;

public class ShipClientHandler {

    /**
     * Null until initialize runs, so getInstance returns null before that.
     */
    private static ShipClientHandler Instance;

    public static void initialize() {
        if (Instance != null)
            return;
        Instance = new ShipClientHandler();
    }

    public static ShipClientHandler getInstance() {
        return Instance;
    }

    private final class_310 client;

    public ShipClientHandler() {
        client = class_310.method_1551();
    }

    /**
     * Clears the countdown and orientation but leaves the ship map in ShipPacketHandler untouched.
     */
    public void resetState() {
        physicsBlocked = false;
        physicsBlockedTicks = 0;
        shipOrientation = "EAST";
    }

    private boolean physicsBlocked = false;

    /**
     * A later call overwrites the remaining count rather than adding to it.
     */
    public void disablePhysics(int durationTicks) {
        physicsBlocked = true;
        physicsBlockedTicks = durationTicks;
    }

    public boolean isPhysicsBlocked() {
        return physicsBlocked;
    }

    private int physicsBlockedTicks = 0;

    public void tick() {
        class_1297 cameraEntity = client.method_1560();
        // Skip ticking while a free camera entity is active
        if (cameraEntity != null && "FreeCamera".equals(cameraEntity.getClass().getSimpleName())) {
            return;
        }

        // Counts down once per tick that is not skipped above: a duration of 3 clears on the third
        // tick, and 0 or a negative value clears on the next tick.
        if (physicsBlocked) {
            physicsBlockedTicks--;
            if (physicsBlockedTicks <= 0) {
                physicsBlocked = false;
                physicsBlockedTicks = 0;
            }
        }
    }

    private String shipOrientation = "EAST";

    public void setShipOrientation(String orientation) {
        this.shipOrientation = orientation;
    }

    public String getShipOrientation() {
        return shipOrientation;
    }

    /**
     * The local player's own entry in the passenger cache carries the captain flag; no entry means
     * the player is not controlling a ship.
     */
    public boolean isControllingShip() {
        if (client == null || client.field_1724 == null)
            return false;
        UUID playerUUID = client.field_1724.method_5667();
        ShipPacketHandler.PassengerPosCache passengerCache = ShipPacketHandler.getOtherPlayersPositions()
                .get(playerUUID);
        return passengerCache != null && passengerCache.isCaptain;
    }

    public float getShipYaw() {
        if (client == null || client.field_1724 == null)
            return 0.0f;
        UUID playerUUID = client.field_1724.method_5667();
        ShipPacketHandler.PassengerPosCache passengerCache = ShipPacketHandler.getOtherPlayersPositions()
                .get(playerUUID);
        // Returns 0 when the player has no cache entry, the entry has no ship id, or the ship is
        // not in the ship map.
        if (passengerCache != null) {
            String shipId = passengerCache.shipId;
            if (shipId != null) {
                ShipPacketHandler.ActiveShipClient ship = ShipPacketHandler.getShips().get(shipId);
                if (ship != null) {
                    return (float) ship.yaw;
                }
            }
        }
        return 0.0f;
    }

    public void removeShip(String shipId) {
        var ship = ShipPacketHandler.getShips().get(shipId);
        if (ship != null) {
            // Mesh memory is released while the ship object is still reachable through the map; an
            // unknown id skips this and the remove does nothing.
            ShipMeshBuilder.releaseShipMemory(ship);
        }
        ShipPacketHandler.getShips().remove(shipId);
    }
}

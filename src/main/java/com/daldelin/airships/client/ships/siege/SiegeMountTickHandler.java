package com.daldelin.airships.client.ships.siege;

import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Lock player input when mounted + send move and aim updates every tick.
 *
 * <p>Locks player-side movement: zeroes velocity and the input impulses and
 * clears jump/sneak input. WASD is forwarded as turret move input, the look
 * direction as aim, and the player is kept at the turret's mount position.
 * Sneaking or an invalid mount dismounts.
 */
public class SiegeMountTickHandler {

    /**
     * Previous sneak key state, used to detect the press edge.
     */
    private static boolean prevSneak = false;

    // Player entity recorded on the first mounted tick.
    private static class_746 mountedBy = null;
    public static void tick(class_310 client) {
        // Reset tracking when not mounted (prevSneak + mountedBy).
        if (!SiegeMountState.isMounted()) {
            // Resetting here means every new mount starts with a fresh edge and a fresh player
            // record.
            prevSneak = false;
            mountedBy = null;
            return;
        }
        class_746 player = client.field_1724;
        if (player == null) {
            // Player doesn't exist → clear the local mount state.
            SiegeMountState.onServerMountState("", -1);
            prevSneak = false;
            return;
        }
        // Sneak edge (normal → sneaking) = instant dismount.
        boolean sneak = client.field_1690.field_1832.method_1434();
        if (sneak && !prevSneak) {
            // The server is told first, then local state is cleared, so sendUnmount still sees the
            // mount.
            SiegeMountState.sendUnmount();
            SiegeMountState.onServerMountState("", -1);
            prevSneak = sneak;
            return;
        }
        prevSneak = sneak;
        // Override keyboard input: WASD doesn't drive the player, but is collected into a move vector sent to server every tick.
        int forward = 0, strafe = 0;
        if (player.field_3913 != null) {
            // Analog input maps to -1, 0 or 1 with a 0.1 dead zone.
            if (player.field_3913.field_3905 > 0.1f) forward = 1;
            else if (player.field_3913.field_3905 < -0.1f) forward = -1;
            if (player.field_3913.field_3907 > 0.1f) strafe = 1;
            else if (player.field_3913.field_3907 < -0.1f) strafe = -1;
            // Clear input to prevent physical movement.
            player.field_3913.field_3905 = 0;
            player.field_3913.field_3907 = 0;
            player.field_3913.field_3904 = false;
            player.field_3913.field_3903 = false;
        }
        SiegeMountState.sendMove(forward, strafe);
        // Lock vanilla velocity to avoid physics drift.
        player.method_18799(class_243.field_1353);
        player.field_6017 = 0;
        // World position of the mounted turret's seat, if the weapon is known.
        class_243 mountPos = null;
        ShipPacketHandler.ActiveShipClient ship =
                ShipRegistry.ships.get(SiegeMountState.getShipId());
        if (ship != null && ship.siegeWeapons != null) {
            int idx = SiegeMountState.getWeaponIndex();
            if (idx >= 0 && idx < ship.siegeWeapons.size()) {
                // An out-of-range weapon index leaves mountPos null. That skips the seat lock and
                // the distance check but doesn't dismount.
                mountPos = computeMountWorldPos(ship, ship.siegeWeapons.get(idx));
            }
        }
        // The first mounted tick records the player entity, so a replaced entity later counts as a
        // change.
        if (mountedBy == null) mountedBy = player;
        // Dismount when the player entity changed, the player is dead, the ship
        // is unknown, or the player is too far from the mount (squared distance > 64).
        boolean shouldDismount = player != mountedBy
                || player.method_29504()
                || ship == null
                || (mountPos != null && player.method_5707(mountPos) > 64.0);
        if (shouldDismount) {
            SiegeMountState.sendUnmount();
            SiegeMountState.onServerMountState("", -1);
            mountedBy = null;
            return;
        }
        if (mountPos != null) {
            // Keep the player at the turret's mount position.
            player.method_5814(mountPos.field_1352, mountPos.field_1351, mountPos.field_1350);
        }
        // Aim sent every tick (dedup by threshold inside sendAim).
        SiegeMountState.sendAim(player.method_36454(), player.method_36455());
    }

    /**
     * Compute the turret mount's world position: the weapon offset rotated by
     * the ship's yaw, plus the mount pivot rotated by the weapon's aim yaw + 180°.
     */
    private static class_243 computeMountWorldPos(
            ShipPacketHandler.ActiveShipClient ship,
            SiegeWeaponClient w) {
        // With no control point there is no seat position, so the player isn't held in place.
        if (ship.controlPoint == null) return null;
        class_243 mountPivot = w.getMountPivotBlocks();
        // Ship-local → world, relative to the control point (subtract controlOffset first).
        double adjX = w.offsetX - ship.controlOffset.field_1352;
        double adjY = w.offsetY - ship.controlOffset.field_1351;
        double adjZ = w.offsetZ - ship.controlOffset.field_1350;
        // Only yaw is applied; Y passes through unrotated. Example: yaw 90 turns an offset (1, 0,
        // 0) into about (0, 0, 1).
        double shipYawRad = Math.toRadians(ship.yaw);
        double cosS = Math.cos(shipYawRad), sinS = Math.sin(shipYawRad);
        double weaponWorldX = ship.controlPoint.field_1352 + adjX * cosS - adjZ * sinS;
        double weaponWorldY = ship.controlPoint.field_1351 + adjY;
        double weaponWorldZ = ship.controlPoint.field_1350 + adjX * sinS + adjZ * cosS;
        // mountPivot local rotate(yaw = w.aimYaw + 180°).
        double mountYawRad = Math.toRadians(w.aimYaw + 180.0);
        double cosM = Math.cos(mountYawRad), sinM = Math.sin(mountYawRad);
        double mountWorldX = weaponWorldX + mountPivot.field_1352 * cosM - mountPivot.field_1350 * sinM;
        double mountWorldY = weaponWorldY + mountPivot.field_1351;
        double mountWorldZ = weaponWorldZ + mountPivot.field_1352 * sinM + mountPivot.field_1350 * cosM;
        return new class_243(mountWorldX, mountWorldY, mountWorldZ);
    }

}

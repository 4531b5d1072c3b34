/*
 * Finds the nearest ship-mounted siege weapon, if any, that the player's view ray hits within six
 * blocks. For each visible ship near the eye that carries weapons, each weapon's offset is shifted
 * by the ship's control offset, turned by the ship's yaw and lifted by the rocking bob. A box is
 * then placed around that point, and the closest box the ray enters wins. Ship positions use the
 * same interpolation as the world renderer, and the smoothed offsets are used once that renderer
 * has set them.
 */
package com.daldelin.airships.client.ships.siege;

import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;

import java.util.Optional;

import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

public class SiegeWeaponRaycast {

    /**
     * Distance is measured from the eye to where the ray enters the weapon's box, and weaponIndex
     * is the weapon's position in the ship's list.
     */
    public record Hit(String shipId, int weaponIndex, SiegeWeaponClient weapon,
                      class_243 hitPos, double distance) {}

    private static final double MAX_INTERACTION_DISTANCE = 6.0;
    private static final double WEAPON_HALF_EXTENT = 1.5;

    public static Optional<Hit> raycast(class_310 client) {
        class_746 player = client.field_1724;
        if (player == null) return Optional.empty();

        // Ships are interpolated with this frame's partial tick so the boxes sit where the ships
        // are drawn, while the eye and look direction are sampled at a fixed 1.0.
        float partialTick = client.method_60646().method_60637(false);
        class_243 eye = player.method_5836(1.0f);
        class_243 dir = player.method_5828(1.0f);
        class_243 end = eye.method_1019(dir.method_1021(MAX_INTERACTION_DISTANCE));

        Hit closest = null;

        for (ShipPacketHandler.ActiveShipClient ship : ShipRegistry.ships.values()) {
            if (!ship.visible || ship.controlPoint == null) continue;
            if (ship.siegeWeapons == null || ship.siegeWeapons.isEmpty()) continue;

            class_243 renderPos = ship.getInterpolatedPosition(partialTick);
            // This is a squared-distance check, so ships more than 64 blocks from the eye are
            // skipped before any per-weapon work.
            if (renderPos.method_1025(eye) > 64 * 64) continue;

            float shipYaw = (float) ship.getInterpolatedYaw(partialTick);
            double yBob = ship.getRockingY(partialTick);

            double cos = Math.cos(Math.toRadians(shipYaw));
            double sin = Math.sin(Math.toRadians(shipYaw));

            for (int i = 0; i < ship.siegeWeapons.size(); i++) {
                SiegeWeaponClient w = ship.siegeWeapons.get(i);

                // The smoothed offsets stay NaN until the world renderer first draws the weapon,
                // so the raw offset is used until then.
                double ox = Double.isNaN(w.displayedOffsetX) ? w.offsetX : w.displayedOffsetX;
                double oy = Double.isNaN(w.displayedOffsetY) ? w.offsetY : w.displayedOffsetY;
                double oz = Double.isNaN(w.displayedOffsetZ) ? w.offsetZ : w.displayedOffsetZ;

                double adjX = ox - ship.controlOffset.field_1352;
                double adjY = oy - ship.controlOffset.field_1351;
                double adjZ = oz - ship.controlOffset.field_1350;

                // Rotate the weapon offset by the ship's yaw
                double dx = adjX * cos - adjZ * sin;
                double dz = adjX * sin + adjZ * cos;

                // For a yaw of 90, cos is 0 and sin is 1, so an adjusted offset of (2, 0, 0) lands
                // 2 blocks along +Z. Only yaw and the vertical bob are applied here, not rocking
                // pitch or roll.
                class_243 worldPos = new class_243(
                        renderPos.field_1352 + dx,
                        renderPos.field_1351 + yBob + adjY,
                        renderPos.field_1350 + dz);

                // The box is 3 blocks on every side and centred on the weapon point.
                class_238 box = class_238.method_30048(
                        worldPos,
                        WEAPON_HALF_EXTENT * 2.0,
                        3.0,
                        WEAPON_HALF_EXTENT * 2.0);
                // The segment runs from the eye to the point six blocks out, and the result is
                // empty when it misses the box.
                Optional<class_243> intersect = box.method_992(eye, end);
                if (intersect.isEmpty()) continue;

                double dist = intersect.get().method_1022(eye);
                // Strict less-than keeps the first weapon found when two are equally far.
                if (closest == null || dist < closest.distance) {
                    closest = new Hit(ship.shipId, i, w, intersect.get(), dist);
                }
            }
        }

        return Optional.ofNullable(closest);
    }
}

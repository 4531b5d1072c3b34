/*
 * Builds a small table of point lights from other players standing on a magic ship and answers
 * light-level queries at world positions from it. prepare refills the shared LIGHTS array for one
 * ship from cached passenger positions and the items those players hold. atWorld turns a world
 * position into the frame of each nearby magic ship, calls prepare for that ship, and keeps the
 * strongest falloff value. Because LIGHTS is one static array, each prepare call overwrites what
 * the previous caller saw.
 */
package com.daldelin.airships.client.magic;

import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Light carried by other players aboard a magic ship, packed as ship-relative x, y, z and light level.
 */
public final class MagicLighting {
    /**
     * Eight slots of four floats each: ship-relative x, y, z, then light level. Unused slots stay
     * all zero, so they carry level 0.
     */
    public static final float[] LIGHTS = new float[8 * 4];

    private MagicLighting() {
    }

    public static void prepare(ShipPacketHandler.ActiveShipClient ship) {
        // Clearing first means any slot after the last light found keeps level zero.
        Arrays.fill(LIGHTS, 0.0f);
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        int index = 0;
        for (Map.Entry<UUID, ShipPacketHandler.PassengerPosCache> entry :
                ShipRegistry.otherPlayersPositions.entrySet()) {
            ShipPacketHandler.PassengerPosCache cache = entry.getValue();
            if (!ship.shipId.equals(cache.shipId) || cache.targetRelativePosition == null) continue;
            class_1657 player = client.field_1687.method_18470(entry.getKey());
            // When the player entity is not loaded in the client world, held items come from
            // MagicCrewRenderer.held, with 0 for the main hand and 1 for the off hand.
            class_1799 main = player == null
                    ? MagicCrewRenderer.held(entry.getKey(), 0) : player.method_6047();
            class_1799 off = player == null
                    ? MagicCrewRenderer.held(entry.getKey(), 1) : player.method_6079();
            int light = Math.max(luminance(main), luminance(off));
            if (light == 0) continue;
            class_243 position = cache.targetRelativePosition;
            LIGHTS[index++] = (float) position.field_1352;
            // The light sits above the cached position: 1.2 blocks for ordinary passengers and 0.2
            // for the captain.
            LIGHTS[index++] = (float) (position.field_1351 + (cache.isCaptain ? 0.2 : 1.2));
            LIGHTS[index++] = (float) position.field_1350;
            LIGHTS[index++] = light;
            // Once all eight slots are filled, any remaining passengers are ignored.
            if (index == LIGHTS.length) break;
        }
    }

    /**
     * Block items report their default state's luminance. Only the listed items get the fixed
     * levels 15, 10 or 8, and anything else gives 0.
     */
    public static int luminance(class_1799 stack) {
        if (stack.method_7960()) return 0;
        if (stack.method_7909() instanceof class_1747 block) {
            return block.method_7711().method_9564().method_26213();
        }
        if (stack.method_31574(class_1802.field_8187)) return 15;
        if (stack.method_31574(class_1802.field_8894) || stack.method_31574(class_1802.field_8183)) return 10;
        if (stack.method_31574(class_1802.field_28659) || stack.method_31574(class_1802.field_28410)) return 8;
        return 0;
    }

    public static int atWorld(double x, double y, double z) {
        int best = 0;
        for (ShipPacketHandler.ActiveShipClient ship : ShipRegistry.ships.values()) {
            if (!ship.isMagicShip) continue;
            MagicVoyageClient.RenderPose pose = MagicVoyageClient.renderPose(ship, 1.0f);
            if (pose == null) continue;
            double radians = Math.toRadians(pose.yaw());
            double dx = x - pose.position().field_1352;
            double dz = z - pose.position().field_1350;
            // Rotates the offset by the ship's yaw into ship-local axes. Height needs no rotation,
            // so ly is a plain difference.
            double lx = dx * Math.cos(radians) + dz * Math.sin(radians);
            double ly = y - pose.position().field_1351;
            double lz = -dx * Math.sin(radians) + dz * Math.cos(radians);
            // Skips ships whose origin is more than 256 blocks away. The test compares squared
            // lengths against 65536.
            if (lx * lx + ly * ly + lz * lz > 256.0 * 256.0) continue;
            prepare(ship);
            for (int i = 0; i < LIGHTS.length; i += 4) {
                double X = lx - LIGHTS[i], Y = ly - LIGHTS[i + 1], Z = lz - LIGHTS[i + 2];
                // Linear falloff of one level per block, rounded up: level 15 at distance 3.2
                // gives ceil(11.8) = 12. Empty slots give ceil(0 - d) ≤ 0, so they never raise
                // best.
                best = Math.max(best, (int) Math.ceil(LIGHTS[i + 3] - Math.sqrt(X * X + Y * Y + Z * Z)));
            }
        }
        return Math.max(0, Math.min(15, best));
    }
}

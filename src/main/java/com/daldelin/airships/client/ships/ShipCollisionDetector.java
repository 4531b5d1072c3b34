/*
 * Decides whether a ship would run into terrain if shifted one block along its heading.
 * checkCollisionInDirection reads the ship's current position and yaw from its entity, projects
 * every ship block forward or backward, and counts world cells there that are neither air nor
 * water-like and do not coincide with any current ship cell; three or more such cells mean a
 * collision. ShipBounds gives the relative extent of a ship's blocks, and CollisionState pairs
 * forward and backward move flags.
 */
package com.daldelin.airships.client.ships;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;

public class ShipCollisionDetector {

    /**
     * Distance in blocks each ship block is projected when testing.
     */
    private static final double COLLISION_CHECK_DISTANCE = 1.0;

    public static boolean checkCollisionInDirection(
            ShipPacketHandler.ActiveShipClient ship,
            double direction,
            class_310 client
    ) {
        if (client.field_1687 == null || ship == null || ship.blocks == null) return false;

        class_1297 armorStand = ship.getArmorStand(client);
        if (armorStand == null) return false;

        class_243 shipPos = armorStand.method_19538();
        double shipYaw = armorStand.method_36454();

        // direction scales the step, so 1 tests one block ahead and -1 one block behind.
        double checkDistance = COLLISION_CHECK_DISTANCE * direction;

        double rad = Math.toRadians(shipYaw);
        // Heading vector from yaw: yaw 0 gives (0, 1), pointing along +Z; yaw 90 gives (-1, 0).
        double forwardX = -Math.sin(rad);
        double forwardZ = Math.cos(rad);

        class_1937 world = client.field_1687;
        int nearbyObstacleCount = 0;

        for (ShipPacketHandler.ShipBlock block : ship.blocks) {

            // Unlike the interaction handler, this uses the entity's current position and yaw,
            // with no interpolation.
            class_243 blockWorldPos = ShipPlayerController.calculateBlockWorldPos(block, ship, shipPos, shipYaw);

            class_243 futureBlockPos = new class_243(
                    blockWorldPos.field_1352 + forwardX * checkDistance,
                    blockWorldPos.field_1351,
                    blockWorldPos.field_1350 + forwardZ * checkDistance
            );

            // Coordinates are floored, not truncated, so -0.5 maps to cell -1.
            class_2338 worldPos = new class_2338(
                    (int) Math.floor(futureBlockPos.field_1352),
                    (int) Math.floor(futureBlockPos.field_1351),
                    (int) Math.floor(futureBlockPos.field_1350)
            );

            class_2680 state = world.method_8320(worldPos);

            if (!state.method_26215() && !isPassableWaterBlock(state)) {

                // Блоки самого корабля препятствием не считаются
                boolean isShipBlock = false;
                // Each candidate cell is compared against every ship block's current cell, so cost
                // grows with the square of the block count.
                for (ShipPacketHandler.ShipBlock checkBlock : ship.blocks) {

                    class_243 checkBlockPos = ShipPlayerController.calculateBlockWorldPos(checkBlock, ship, shipPos, shipYaw);

                    class_2338 checkWorldPos = new class_2338(
                            (int) Math.floor(checkBlockPos.field_1352),
                            (int) Math.floor(checkBlockPos.field_1351),
                            (int) Math.floor(checkBlockPos.field_1350)
                    );

                    if (worldPos.equals(checkWorldPos)) {
                        isShipBlock = true;
                        break;
                    }
                }

                if (!isShipBlock) {
                    nearbyObstacleCount++;
                }
            }
        }

        // Fewer than three obstacle cells, e.g. two blocks scraping terrain, still count as free
        // to move.
        return nearbyObstacleCount >= 3;
    }

    private static boolean isPassableWaterBlock(class_2680 state) {
        // Matching on the block's string form by substring, so any block whose name contains one
        // of these words passes.
        String blockName = state.method_26204().toString();

        return blockName.contains("water") ||
                blockName.contains("kelp") ||
                blockName.contains("seagrass") ||
                blockName.contains("sea_grass") ||
                blockName.contains("bubble_column");
    }

    /**
     * Starting extremes at the opposite integer limits make the first block set every bound; with
     * no blocks the result keeps those limits, min above max.
     */
    private static ShipBounds calculateShipBounds(ShipPacketHandler.ActiveShipClient ship) {
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;

        for (ShipPacketHandler.ShipBlock block : ship.blocks) {
            if (block.relativeX < minX) minX = block.relativeX;
            if (block.relativeX > maxX) maxX = block.relativeX;
            if (block.relativeY < minY) minY = block.relativeY;
            if (block.relativeY > maxY) maxY = block.relativeY;
            if (block.relativeZ < minZ) minZ = block.relativeZ;
            if (block.relativeZ > maxZ) maxZ = block.relativeZ;
        }

        return new ShipBounds(minX, maxX, minY, maxY, minZ, maxZ);
    }

    private static class ShipBounds {
        int minX, maxX, minY, maxY, minZ, maxZ;

        ShipBounds(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.minZ = minZ;
            this.maxZ = maxZ;
        }
    }

    public static class CollisionState {
        public final boolean canMoveForward;
        public final boolean canMoveBackward;

        public CollisionState(boolean canMoveForward, boolean canMoveBackward) {
            this.canMoveForward = canMoveForward;
            this.canMoveBackward = canMoveBackward;
        }
    }
}

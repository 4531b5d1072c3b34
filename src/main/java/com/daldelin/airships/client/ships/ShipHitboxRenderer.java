/*
 * Draws green wireframe outlines of the block shapes of each visible client ship while a debug
 * flag, switched by toggleDebugMode, is on. register hooks renderHitboxes into the world render
 * event after entities. render is a second entry point that takes its own matrix stack and reads
 * the camera from the client. Both paths read ships from ShipPacketHandler.getShips() and place
 * each ship relative to the camera. Each ship is then rotated by its yaw, and each block is offset
 * by its relative position minus the ship's control offset. Every box of a block's shape goes to
 * renderBox, and the GL state changed for drawing is restored in a finally block.
 */
package com.daldelin.airships.client.ships;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

import org.joml.Matrix4f;

/**
 * Рендерер хитбоксов кораблей
 */
public class ShipHitboxRenderer {

    /**
     * Fetched once at class load and reused for the world, player and camera checks.
     */
    private static final class_310 client = class_310.method_1551();
    /**
     * Off by default; both render paths return at once while it is false.
     */
    private static boolean debugMode = false;

    /**
     * Time of the last accepted toggle, used to ignore toggles that come within 300 ms of it.
     */
    private static long lastToggleTime = 0;

    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(ShipHitboxRenderer::renderHitboxes);
    }

    public static void tick() {
    }

    public static void render(class_4587 matrices) {
        // Both field_1687 and field_1724 of the client must be non-null, or nothing is drawn.
        if (!debugMode || client.field_1687 == null || client.field_1724 == null) return;

        // Камера уже находится в центре мира, поэтому просто смещаемся к позиции корабля

        class_243 cameraPos = client.field_1773.method_19418().method_19326();
        // Partial-tick value passed to the ship's interpolation methods below.
        float tickDelta = client.method_1488();

        class_289 tessellator = class_289.method_1348();
        class_287 buffer = tessellator.method_1349();

        RenderSystem.setShader(class_757::method_34540);
        // Depth test is off so outlines show through blocks in front of them, blending is on for
        // the 0.8 alpha, and culling is off; finally restores all of these.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.lineWidth(2.0f);

        try {
            for (ShipPacketHandler.ActiveShipClient ship : ShipPacketHandler.getShips().values()) {
                // Hidden ships and ships with no blocks are skipped before any push, so the matrix
                // stack stays balanced for them.
                if (!ship.visible || ship.blocks == null || ship.blocks.isEmpty()) continue;

                // Используем интерполированную позицию и yaw корабля, если есть ArmorStand
                class_243 shipPos = ship.controlPoint;
                double shipYaw = ship.yaw;

                // Keeps the stored controlPoint and yaw unless an armor stand UUID is set and
                // getArmorStand finds the entity; only then are the interpolated values used.
                if (ship.armorStandUUID != null) {
                    class_1297 armorStand = ship.getArmorStand(client);
                    if (armorStand != null) {
                        shipPos = ship.getInterpolatedPosition(tickDelta);
                        shipYaw = ship.getInterpolatedYaw(tickDelta);
                    }
                }

                double distance = shipPos.method_1022(cameraPos);
                // Ships whose method_1022 result to the camera exceeds 256 are skipped, so a ship
                // 300 away draws nothing.
                if (distance > 256) continue;

                matrices.method_22903();

                // The translation is camera-relative; for example, a ship at 100 with the camera
                // at 90 on the first component moves by 10.
                matrices.method_22904(
                        shipPos.field_1352 - cameraPos.field_1352,
                        shipPos.field_1351 - cameraPos.field_1351,
                        shipPos.field_1350 - cameraPos.field_1350
                );

                // Rotates by the negated yaw about class_7833.field_40716, so the block offsets
                // below are applied in the ship's rotated frame.
                matrices.method_22907(class_7833.field_40716.rotationDegrees((float) -shipYaw));

                // This half-block shift comes after the rotation, so it moves along the ship's
                // rotated axes.
                matrices.method_22904(-0.5, 0, -0.5);

                for (ShipPacketHandler.ShipBlock block : ship.blocks) {
                    try {
                        // The shape depends only on the material name; a failed lookup gives the
                        // fallback state from getBlockState.
                        class_2680 state = getBlockState(block.material, block.blockData);
                        // Both arguments are null; if computing the shape throws, the per-block
                        // catch skips only this block.
                        class_265 shape = state.method_26220(null, null);
                        matrices.method_22903();
                        // Смещаем блок относительно точки управления корабля
                        matrices.method_22904(
                            block.relativeX - ship.controlOffset.field_1352,
                            block.relativeY - ship.controlOffset.field_1351,
                            block.relativeZ - ship.controlOffset.field_1350
                        );
                        // Each box of the shape is drawn on its own, so a block made of several
                        // boxes gets several outlines.
                        shape.method_1089((minX, minY, minZ, maxX, maxY, maxZ) -> {
                            renderBox(matrices, buffer, tessellator, minX, minY, minZ, maxX, maxY, maxZ);
                        });
                        // Pops the per-block transform, leaving the ship transform on top for the
                        // next block.
                        matrices.method_22909();
                    } catch (Exception e) {
                    }
                }

                // Matches the push made for this ship, so the next ship starts again from the
                // camera-level matrix.
                matrices.method_22909();
            }
        } catch (Exception e) {
            // An exception outside the per-block catch abandons the remaining ships for this
            // frame.
            System.err.println("[DaldelinRP] Exception in ShipHitboxRenderer");
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so later rendering gets depth test, culling, no
            // blending and the default line width back.
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.lineWidth(1.0f);
        }
    }

    /**
     * Переключить режим отладки
     */
    public static void toggleDebugMode() {
        // Debounce: with calls at 1000 and 1200 ms the second is ignored, and because only
        // accepted toggles update lastToggleTime, repeated ignored calls do not extend the window.
        long now = System.currentTimeMillis();
        // Защита от повторного переключения в течение 300 мс
        if (now - lastToggleTime < 300) return;

        debugMode = !debugMode;
        lastToggleTime = now;

        // The status message is shown only when a player exists; the flag flips either way.
        if (client.field_1724 != null) {
            String message = debugMode ? "§a[DEBUG] Рендер хитбоксов кораблей: §fВКЛЮЧЕН" : "§c[DEBUG] Рендер хитбоксов кораблей: §fВЫКЛЮЧЕН";
            client.field_1724.method_7353(class_2561.method_43470(message), true);
        }
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Registered entry point; the matrix stack, camera position and tickDelta come from the render
     * context, not from the client.
     */
    private static void renderHitboxes(WorldRenderContext context) {
        if (!debugMode || client.field_1687 == null || client.field_1724 == null) return;

        class_4587 matrices = context.matrixStack();
        class_243 cameraPos = context.camera().method_19326();

        class_289 tessellator = class_289.method_1348();
        class_287 buffer = tessellator.method_1349();

        RenderSystem.setShader(class_757::method_34540);
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.lineWidth(2.0f);

        try {
            for (ShipPacketHandler.ActiveShipClient ship : ShipPacketHandler.getShips().values()) {
                if (!ship.visible || ship.blocks == null || ship.blocks.isEmpty()) continue;

                // Используем позицию и yaw ArmorStand'а (динамические)
                class_243 shipPos = ship.controlPoint;
                double shipYaw = ship.yaw;

                if (ship.armorStandUUID != null) {
                    class_1297 armorStand = ship.getArmorStand(client);
                    if (armorStand != null) {
                        // Unlike render, the position and yaw are read directly from the armor
                        // stand using the context's tickDelta, not from the ship's interpolation
                        // methods.
                        shipPos = armorStand.method_30950(context.tickDelta());
                        shipYaw = armorStand.method_36454();
                    }
                }

                double distance = shipPos.method_1022(cameraPos);
                if (distance > 256) continue;

                matrices.method_22903();

                matrices.method_22904(
                        shipPos.field_1352 - cameraPos.field_1352,
                        shipPos.field_1351 - cameraPos.field_1351,
                        shipPos.field_1350 - cameraPos.field_1350
                );

                matrices.method_22907(class_7833.field_40716.rotationDegrees((float) -shipYaw));

                matrices.method_22904(-0.5, 0, -0.5);

                boolean isFirstBlock = true;
                for (ShipPacketHandler.ShipBlock block : ship.blocks) {
                    try {
                        class_2680 state = getBlockState(block.material, block.blockData);
                        class_265 shape = state.method_26220(null, null);
                        matrices.method_22903();
                        // Смещаем блок относительно точки управления корабля
                        matrices.method_22904(
                            block.relativeX - ship.controlOffset.field_1352,
                            block.relativeY - ship.controlOffset.field_1351,
                            block.relativeZ - ship.controlOffset.field_1350
                        );
                        shape.method_1089((minX, minY, minZ, maxX, maxY, maxZ) -> {
                            renderBox(matrices, buffer, tessellator, minX, minY, minZ, maxX, maxY, maxZ);
                        });
                        matrices.method_22909();
                    } catch (Exception e) {
                    }
                }

                matrices.method_22909();
            }
        } catch (Exception e) {
            System.err.println("[DaldelinRP] Exception in ShipHitboxRenderer");
            e.printStackTrace();
        } finally {
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.lineWidth(1.0f);
        }
    }

    private static void renderBox(class_4587 matrices, class_287 buffer, class_289 tessellator,
                                  double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Takes the current top matrix, so the vertices pick up the camera, ship and block
        // transforms pushed by the caller.
        Matrix4f matrix = matrices.method_23760().method_23761();

        // Fixed green with alpha 0.8 for every edge.
        float r = 0.0f, g = 1.0f, b = 0.0f, a = 0.8f;

        // Все рёбра коробки через LINES
        buffer.method_1328(class_293.class_5596.field_29344, class_290.field_1576);

        // Нижняя грань
        buffer.method_22918(matrix, (float) minX, (float) minY, (float) minZ).method_22915(r, g, b, a).method_1344();
        // Vertices are read in pairs, each pair forming one line segment: four bottom edges, four
        // top edges and four verticals, so 24 vertices make 12 edges. A corner is emitted again
        // for each edge that uses it.
        buffer.method_22918(matrix, (float) maxX, (float) minY, (float) minZ).method_22915(r, g, b, a).method_1344();

        buffer.method_22918(matrix, (float) maxX, (float) minY, (float) minZ).method_22915(r, g, b, a).method_1344();
        buffer.method_22918(matrix, (float) maxX, (float) minY, (float) maxZ).method_22915(r, g, b, a).method_1344();

        buffer.method_22918(matrix, (float) maxX, (float) minY, (float) maxZ).method_22915(r, g, b, a).method_1344();
        buffer.method_22918(matrix, (float) minX, (float) minY, (float) maxZ).method_22915(r, g, b, a).method_1344();

        buffer.method_22918(matrix, (float) minX, (float) minY, (float) maxZ).method_22915(r, g, b, a).method_1344();
        buffer.method_22918(matrix, (float) minX, (float) minY, (float) minZ).method_22915(r, g, b, a).method_1344();

        // Верхняя грань
        buffer.method_22918(matrix, (float) minX, (float) maxY, (float) minZ).method_22915(r, g, b, a).method_1344();
        buffer.method_22918(matrix, (float) maxX, (float) maxY, (float) minZ).method_22915(r, g, b, a).method_1344();

        buffer.method_22918(matrix, (float) maxX, (float) maxY, (float) minZ).method_22915(r, g, b, a).method_1344();
        buffer.method_22918(matrix, (float) maxX, (float) maxY, (float) maxZ).method_22915(r, g, b, a).method_1344();

        buffer.method_22918(matrix, (float) maxX, (float) maxY, (float) maxZ).method_22915(r, g, b, a).method_1344();
        buffer.method_22918(matrix, (float) minX, (float) maxY, (float) maxZ).method_22915(r, g, b, a).method_1344();

        buffer.method_22918(matrix, (float) minX, (float) maxY, (float) maxZ).method_22915(r, g, b, a).method_1344();
        buffer.method_22918(matrix, (float) minX, (float) maxY, (float) minZ).method_22915(r, g, b, a).method_1344();

        // Вертикальные рёбра
        buffer.method_22918(matrix, (float) minX, (float) minY, (float) minZ).method_22915(r, g, b, a).method_1344();
        buffer.method_22918(matrix, (float) minX, (float) maxY, (float) minZ).method_22915(r, g, b, a).method_1344();

        buffer.method_22918(matrix, (float) maxX, (float) minY, (float) minZ).method_22915(r, g, b, a).method_1344();
        buffer.method_22918(matrix, (float) maxX, (float) maxY, (float) minZ).method_22915(r, g, b, a).method_1344();

        buffer.method_22918(matrix, (float) maxX, (float) minY, (float) maxZ).method_22915(r, g, b, a).method_1344();
        buffer.method_22918(matrix, (float) maxX, (float) maxY, (float) maxZ).method_22915(r, g, b, a).method_1344();

        buffer.method_22918(matrix, (float) minX, (float) minY, (float) maxZ).method_22915(r, g, b, a).method_1344();
        buffer.method_22918(matrix, (float) minX, (float) maxY, (float) maxZ).method_22915(r, g, b, a).method_1344();

        // Draws this box right away, so each box is a separate draw and the next renderBox call
        // begins the buffer again.
        tessellator.method_1350();
    }

    /**
     * Maps a facing name to a quarter-turn count that keeps the middle component; SOUTH and any
     * unknown name give 0 and return the input unchanged. For example, (1, 0, 2) becomes (-2, 0,
     * 1) with WEST, (-1, 0, -2) with NORTH and (2, 0, -1) with EAST.
     */
    private static class_243 rotateControlOffset(class_243 controlOffset, String orientation) {
        int rotation;
        switch (orientation) {
            case "SOUTH" -> rotation = 0;
            case "WEST" -> rotation = 1;
            case "NORTH" -> rotation = 2;
            case "EAST" -> rotation = 3;
            default -> rotation = 0;
        }

        if (rotation == 0) return controlOffset;

        double x = controlOffset.field_1352;
        double y = controlOffset.field_1351;
        double z = controlOffset.field_1350;

        return switch (rotation) {
            case 1 -> new class_243(-z, y, x);
            case 2 -> new class_243(-x, y, -z);
            case 3 -> new class_243(z, y, -x);
            default -> new class_243(x, y, z);
        };
    }

    /**
     * Lowercases the material and adds the minecraft namespace when it has no colon, so OAK_PLANKS
     * becomes minecraft:oak_planks. If the identifier or the registry lookup throws, the default
     * state of class_2246.field_10340 is returned instead.
     */
    private static class_2680 getBlockState(String material, String blockData) {
        try {
            String materialName = material.toLowerCase(Locale.ROOT);
            class_2960 id = materialName.contains(":")
                    ? new class_2960(materialName)
                    : new class_2960("minecraft", materialName);
            // Looks the identifier up in class_7923.field_41175 and takes that block's default
            // state.
            return class_7923.field_41175.method_10223(id).method_9564();
        } catch (Exception e) {
            return class_2246.field_10340.method_9564();
        }
    }
}

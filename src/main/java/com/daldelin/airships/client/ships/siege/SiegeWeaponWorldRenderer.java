/*
 * Draws every siege weapon on visible ships within 96 blocks of the camera during world rendering,
 * and eases each weapon's displayed offset and aim along the way. For each ship, the matrix stack
 * moves to the ship's interpolated position relative to the camera and turns by its yaw, rocking
 * pitch and roll. Each weapon then gets a nested push, a local offset and yaw, and a render call.
 * The displayed offsets written here are the ones the raycast reads.
 */
package com.daldelin.airships.client.ships.siege;

import com.daldelin.airships.client.ships.IsolatedMatrixStack;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_761;
import net.minecraft.class_7833;

public class SiegeWeaponWorldRenderer {

    /**
     * This single renderer serves all weapons, and renderLocal resets its current weapon on each
     * call.
     */
    private static final SiegeWeaponRenderer RENDERER = new SiegeWeaponRenderer();
    private static final double MAX_RENDER_DISTANCE_SQ = 96 * 96;

    /**
     * Holds weapon types whose render has already failed, so each type is logged at most once; it
     * grows by one entry per distinct failing type.
     */
    private static final Set<String> REPORTED_ERRORS = new HashSet<>();

    /**
     * These are the fractions of the remaining gap closed each frame: offsets move a quarter of
     * the way and aim moves 15 percent.
     */
    private static final float AIM_LERP_FACTOR = 0.15f;
    private static final double POS_LERP_FACTOR = 0.25;

    public static void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        // Nothing is drawn without a loaded world and player. The empty-registry return avoids
        // fetching buffers when there is nothing to draw.
        if (client.field_1687 == null || client.field_1724 == null) return;

        if (ShipRegistry.ships.isEmpty()) return;

        class_4587 matrices = context.matrixStack();
        class_4597 buffers = client.method_22940().method_23000();
        class_243 cameraPos = context.camera().method_19326();
        // This is the same partial tick the ship interpolation uses, so the weapons match this
        // frame's ship pose.
        float partialTick = context.tickCounter().method_60637(false);

        for (ShipPacketHandler.ActiveShipClient ship : ShipRegistry.ships.values()) {
            if (!ship.visible || ship.controlPoint == null) continue;
            if (ship.siegeWeapons == null || ship.siegeWeapons.isEmpty()) continue;

            class_243 renderPos = ship.getInterpolatedPosition(partialTick);
            if (renderPos.method_1025(cameraPos) > MAX_RENDER_DISTANCE_SQ) continue;

            float renderYaw = (float) ship.getInterpolatedYaw(partialTick);
            double yBob = ship.getRockingY(partialTick);
            float rockPitch = ship.getRockingPitch(partialTick);
            float rockRoll = ship.getRockingRoll(partialTick);

            double cosYaw = Math.cos(Math.toRadians(renderYaw));
            double sinYaw = Math.sin(Math.toRadians(renderYaw));

            // The outer push holds the ship transform. The camera position is subtracted because
            // the stack is camera-relative, and yaw is negated and applied before pitch and then
            // roll.
            matrices.method_22903();
            matrices.method_22904(
                    renderPos.field_1352 - cameraPos.field_1352,
                    renderPos.field_1351 - cameraPos.field_1351 + yBob,
                    renderPos.field_1350 - cameraPos.field_1350);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-renderYaw));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rockPitch));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rockRoll));

            for (SiegeWeaponClient weapon : ship.siegeWeapons) {
                // Smooth displayed offsets and aim toward their target values
                if (Double.isNaN(weapon.displayedOffsetX)) weapon.displayedOffsetX = weapon.offsetX;
                if (Double.isNaN(weapon.displayedOffsetY)) weapon.displayedOffsetY = weapon.offsetY;
                if (Double.isNaN(weapon.displayedOffsetZ)) weapon.displayedOffsetZ = weapon.offsetZ;

                // A NaN field marks a weapon not yet shown, so it snaps to its target rather than
                // sliding from zero. After that, each frame closes a quarter of the gap: from 0
                // toward 4 it reads 1, then 1.75, then about 2.31.
                weapon.displayedOffsetX += (weapon.offsetX - weapon.displayedOffsetX) * POS_LERP_FACTOR;
                weapon.displayedOffsetY += (weapon.offsetY - weapon.displayedOffsetY) * POS_LERP_FACTOR;
                weapon.displayedOffsetZ += (weapon.offsetZ - weapon.displayedOffsetZ) * POS_LERP_FACTOR;

                // This is the same control-offset shift the raycast makes, so the drawn and hit
                // positions agree.
                double adjX = weapon.displayedOffsetX - ship.controlOffset.field_1352;
                double adjY = weapon.displayedOffsetY - ship.controlOffset.field_1351;
                double adjZ = weapon.displayedOffsetZ - ship.controlOffset.field_1350;

                if (Float.isNaN(weapon.displayedYaw)) weapon.displayedYaw = weapon.aimYaw;
                if (Float.isNaN(weapon.displayedPitch)) weapon.displayedPitch = weapon.aimPitch;

                // The yaw difference is wrapped to the short way round before easing. For aim 350
                // and displayed 10 the delta is -20, so the displayed yaw moves by -3 to 7 instead
                // of climbing toward 350.
                float yawDelta = class_3532.method_15393(weapon.aimYaw - weapon.displayedYaw);
                weapon.displayedYaw += yawDelta * AIM_LERP_FACTOR;
                weapon.displayedPitch += (weapon.aimPitch - weapon.displayedPitch) * AIM_LERP_FACTOR;

                // The mount's world-space base yaw is the weapon's own yaw plus the ship's, and it
                // is stored on the weapon; nothing in this method reads it back.
                weapon.renderedBaseYaw = weapon.yaw + renderYaw;

                // The stack already carries the ship yaw, so that yaw is subtracted to make the
                // world aim ship-local. Both branches add 180, and the mini hwacha ignores aim and
                // keeps its fixed mount yaw.
                float localYaw = weapon.isMiniHwacha() ? (weapon.yaw + 180.0f) : (weapon.displayedYaw - renderYaw + 180.0f);
                // This world position is used only for the light lookup, and it follows yaw and
                // bob but not the rocking pitch and roll on the stack.
                double worldX = renderPos.field_1352 + (adjX * cosYaw - adjZ * sinYaw);
                double worldY = renderPos.field_1351 + yBob + adjY;
                double worldZ = renderPos.field_1350 + (adjX * sinYaw + adjZ * cosYaw);

                int packedLight = class_761.method_23794(client.field_1687, class_2338.method_49637(worldX, worldY, worldZ));

                // The inner push keeps each weapon's offset and yaw from carrying into the next
                // weapon.
                matrices.method_22903();
                matrices.method_22904(adjX, adjY, adjZ);
                matrices.method_22907(class_7833.field_40716.rotationDegrees(-localYaw));
                // A failing weapon model is caught here, so the remaining weapons and ships still
                // draw.
                try {
                    RENDERER.renderLocal(
                            IsolatedMatrixStack.copyTop(matrices),
                            buffers,
                            weapon,
                            packedLight,
                            partialTick);
                } catch (Exception e) {
                    // Set.add is false for a type already seen, so each type is reported once, and
                    // String.valueOf lets a null type be tracked as "null".
                    if (REPORTED_ERRORS.add(String.valueOf(weapon.mythicType))) {
                        System.err.println("[Siege] Render error for " + weapon.mythicType
                                + " on ship " + ship.shipId + ": " + e.getMessage()
                                + " (дальше для этого типа не пишем)");
                    }
                }
                // This pop runs whether or not rendering threw, since the exception is caught
                // above.
                matrices.method_22909();
            }

            // This pop balances the ship push, so the stack returns to the state the caller passed
            // in.
            matrices.method_22909();
        }
    }
}

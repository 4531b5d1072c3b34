/*
 * Binds F6 to F11 to ship debug actions and polls them at the end of every client tick. F6 toggles
 * ShipHitboxRenderer debug mode, F7 toggles ShipRenderer block visibility, F8 and F9 lower and
 * raise the ShipPacketHandler extrapolation by 0.25 ticks, and F10 and F11 lower and raise its
 * smoothing factor by 0.05. Each binding has a matching was-pressed flag so an action fires once
 * per press, and most actions echo the new value to the player in chat. register must run before
 * any tick reads the bindings.
 */
package com.daldelin.airships.client.ships;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public class ShipDebugKeys {

    /**
     * Assigned only in register; the tick handler reads them, so it would fail if registered
     * without these being set.
     */
    private static class_304 toggleHitboxKey;
    private static class_304 toggleBlocksKey;
    private static class_304 decreaseExtrapolationKey;
    private static class_304 increaseExtrapolationKey;
    private static class_304 decreaseSmoothingKey;
    private static class_304 increaseSmoothingKey;

    /**
     * Each flag records whether its key was down on the previous tick; it resets only when the key
     * reads released, so holding a key does not repeat the action.
     */
    private static boolean wasHitboxPressed = false;
    private static boolean wasBlocksPressed = false;
    private static boolean wasDecreasePressed = false;
    private static boolean wasIncreasePressed = false;
    private static boolean wasDecreaseSmoothingPressed = false;
    private static boolean wasIncreaseSmoothingPressed = false;

    public static void register() {
        toggleHitboxKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.votiverp.toggle_ship_hitboxes",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F6,
                "category.votiverp.ship_debug"));

        toggleBlocksKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.votiverp.toggle_ship_blocks",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F7,
                "category.votiverp.ship_debug"));

        decreaseExtrapolationKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.votiverp.decrease_extrapolation",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F8,
                "category.votiverp.ship_debug"));

        increaseExtrapolationKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.votiverp.increase_extrapolation",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F9,
                "category.votiverp.ship_debug"));

        decreaseSmoothingKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.votiverp.decrease_smoothing",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F10,
                "category.votiverp.ship_debug"));

        increaseSmoothingKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.votiverp.increase_smoothing",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F11,
                "category.votiverp.ship_debug"));

        // The six blocks are independent, so several keys pressed on the same tick each trigger
        // their own action.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (toggleHitboxKey.method_1434()) {
                if (!wasHitboxPressed) {
                    ShipHitboxRenderer.toggleDebugMode();
                    wasHitboxPressed = true;
                }
            } else {
                wasHitboxPressed = false;
            }

            if (toggleBlocksKey.method_1434()) {
                if (!wasBlocksPressed) {
                    ShipRenderer.toggleBlocksVisibility();
                    // The chat echo is skipped when there is no player, but the toggle itself
                    // still happens.
                    if (client.field_1724 != null) {
                        // The status is read after the toggle, and the class_1531 part of the
                        // message always shows the opposite of the blocks' state.
                        String status = ShipRenderer.areBlocksHidden() ? "§cСКРЫТЫ" : "§aВИДИМЫ";
                        client.field_1724.method_7353(
                                class_2561.method_43470("§6[DEBUG] §fБлоки корабля: " + status +
                                        " | ArmorStand: " + (ShipRenderer.areBlocksHidden() ? "§aВИДИМ" : "§cСКРЫТ")),
                                false
                        );
                    }
                    wasBlocksPressed = true;
                }
            } else {
                wasBlocksPressed = false;
            }

            if (decreaseExtrapolationKey.method_1434()) {
                if (!wasDecreasePressed) {
                    // Any limit on how low the value can go is left to ShipPacketHandler; the
                    // message shows whatever value it returns afterwards.
                    ShipPacketHandler.decreaseExtrapolation(0.25);
                    if (client.field_1724 != null) {
                        double amount = ShipPacketHandler.getExtrapolationAmount();
                        client.field_1724.method_7353(
                                class_2561.method_43470(String.format("§6[DEBUG] §fЭкстраполяция: §e%.2f §7тиков (%.0f ms)", amount, amount * 50)),
                                false
                        );
                    }
                    wasDecreasePressed = true;
                }
            } else {
                wasDecreasePressed = false;
            }

            if (increaseExtrapolationKey.method_1434()) {
                if (!wasIncreasePressed) {
                    // Same step as the decrease key, so one F8 press undoes one F9 press as long
                    // as ShipPacketHandler applies neither limit.
                    ShipPacketHandler.increaseExtrapolation(0.25);
                    if (client.field_1724 != null) {
                        double amount = ShipPacketHandler.getExtrapolationAmount();
                        client.field_1724.method_7353(
                                class_2561.method_43470(String.format("§6[DEBUG] §fЭкстраполяция: §e%.2f §7тиков (%.0f ms)", amount, amount * 50)),
                                false
                        );
                    }
                    wasIncreasePressed = true;
                }
            } else {
                wasIncreasePressed = false;
            }

            if (decreaseSmoothingKey.method_1434()) {
                if (!wasDecreaseSmoothingPressed) {
                    // Smoothing moves in steps of 0.05, so going from 0.6 to 0.3 takes six
                    // presses.
                    ShipPacketHandler.decreaseSmoothing(0.05);
                    if (client.field_1724 != null) {
                        double factor = ShipPacketHandler.getSmoothingFactor();
                        // The label splits the factor into three bands: below 0.3, from 0.3 up to
                        // 0.6, and 0.6 or more.
                        String desc = factor < 0.3 ? "§aОчень плавно" : (factor < 0.6 ? "§eПлавно" : "§cРезко");
                        client.field_1724.method_7353(
                                class_2561.method_43470(String.format("§6[DEBUG] §fСглаживание: §e%.2f §7(%s)", factor, desc)),
                                false
                        );
                    }
                    wasDecreaseSmoothingPressed = true;
                }
            } else {
                wasDecreaseSmoothingPressed = false;
            }

            if (increaseSmoothingKey.method_1434()) {
                if (!wasIncreaseSmoothingPressed) {
                    // Mirrors the decrease branch with the same step and the same bands for the
                    // message label.
                    ShipPacketHandler.increaseSmoothing(0.05);
                    if (client.field_1724 != null) {
                        double factor = ShipPacketHandler.getSmoothingFactor();
                        // The label is built from the value read back after the change, so the
                        // message reflects what ShipPacketHandler actually stored.
                        String desc = factor < 0.3 ? "§aОчень плавно" : (factor < 0.6 ? "§eПлавно" : "§cРезко");
                        client.field_1724.method_7353(
                                class_2561.method_43470(String.format("§6[DEBUG] §fСглаживание: §e%.2f §7(%s)", factor, desc)),
                                false
                        );
                    }
                    wasIncreaseSmoothingPressed = true;
                }
            } else {
                wasIncreaseSmoothingPressed = false;
            }
        });
    }
}

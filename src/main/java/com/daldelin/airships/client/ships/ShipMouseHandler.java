/*
 * Turns attack and use key presses into single ship interaction clicks, checked at the end of each
 * client tick. Each key's state is compared with the one seen on the previous tick, so only the
 * tick on which a key goes down counts. That press goes to ShipInteractionHandler.handleClick,
 * with true for attack and false for use. A handled click starts a 200 ms pause during which ticks
 * return early.
 */
package com.daldelin.airships.client.ships;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

/**
 * Обработчик кликов мыши для взаимодействия с кораблями
 */
public class ShipMouseHandler {

    private static final class_310 client = class_310.method_1551();
    private static boolean wasAttackPressed = false;
    private static boolean wasUsePressed = false;
    private static long lastInteractionTime = 0;
    private static final long INTERACTION_COOLDOWN = 200; // 200ms защита от спама

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ShipMouseHandler::tick);
    }

    private static void tick(class_310 client) {
        // Если не в игре, сбрасываем состояние
        if (client.field_1724 == null || client.field_1687 == null) {
            // Cleared outside a world, so a key held while joining counts as a fresh press once
            // the player and world exist.
            wasAttackPressed = false;
            wasUsePressed = false;
            return;
        }

        long currentTime = System.currentTimeMillis();

        // Защита от спама
        if (currentTime - lastInteractionTime < INTERACTION_COOLDOWN) {
            // Returns before the state update at the end, so key changes during the pause are not
            // recorded; a key still held when the pause ends was already marked pressed and does
            // not fire again.
            return;
        }

        boolean attackPressed = client.field_1690.field_1886.method_1434();
        boolean usePressed = client.field_1690.field_1904.method_1434();

        // Клик ЛКМ
        if (attackPressed && !wasAttackPressed) {
            boolean handled = ShipInteractionHandler.getInstance().handleClick(true);

            if (handled) {
                lastInteractionTime = currentTime;
            }
        }

        // Клик ПКМ для взаимодействия (только если не управляем)
        if (usePressed && !wasUsePressed) {
            // Use presses are ignored while ShipClientHandler reports that the player is
            // controlling a ship.
            if (!ShipClientHandler.getInstance().isControllingShip()) {
                boolean handled = ShipInteractionHandler.getInstance().handleClick(false);

                if (handled) {
                    lastInteractionTime = currentTime;
                }
            }
        }

        wasAttackPressed = attackPressed;
        wasUsePressed = usePressed;
    }
}

package com.daldelin.airships.client.ships;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Обработчик управления кораблём (отправляет движение на сервер)
 */
public class ShipControlHandler {

    private static final net.minecraft.class_2960 SHIP_CONTROL_CHANNEL =
            net.minecraft.class_2960.method_60655("votivemods", "ship_control");

    private static final net.minecraft.class_310 client = net.minecraft.class_310.method_1551();

    /**
     * Stays null until the first isFreecamActive call, then holds the probe result (true or false)
     * for the rest of the session.
     */
    private static volatile Boolean freecamAvailable = null;

    private static java.lang.reflect.Method freecamIsEnabled = null;
    // Состояние WASD
    private static boolean wasForwardPressed = false;
    private static boolean wasBackwardPressed = false;
    private static boolean wasSneakPressed = false;
    private static boolean wasLeftPressed = false;
    private static boolean wasRightPressed = false;
    private static boolean wasJumpPressed = false; // Прыжок (для УПРАВЛЕНИЕ ВВЕРХ в воздушном корабле)
    /**
     * The lastSent fields make tick send a packet only when a value changes. "NONE" is the idle
     * value, so resetting to it makes the next non-idle input go out again.
     */
    private static String lastSentMoveDirection = "NONE";
    private static String lastSentTurnDirection = "NONE";
    private static String lastSentVerticalDirection = "NONE";
    private static boolean lastSentSprint = false; // Последнее отправленное состояние спринта (локальный, оптимизация)
    /**
     * NaN forces the next look packet, because the NaN check in tick passes whatever the current
     * angles are.
     */
    private static float lastSentLookYaw = Float.NaN; // Последние отправленные yaw/pitch взгляда капитана
    private static float lastSentLookPitch = Float.NaN;
    private static net.minecraft.class_243 pendingDismountPos = null;
    /**
     * -1 means no dismount is recorded. It is set from the world's tick counter in
     * applyDismountPosition.
     */
    public static long lastDismountTick = -1; // Тик последнего спешивания

    /**
     * Sends nothing. Besides the tick tracking, it also clears the pending dismount position and
     * lastDismountTick, which the no-ship branch of tick leaves alone.
     */
    public static void resetState() {
        pendingDismountPos = null;
        lastDismountTick = -1;
        wasForwardPressed = false;
        wasBackwardPressed = false;
        wasSneakPressed = false;
        wasLeftPressed = false;
        wasRightPressed = false;
        wasJumpPressed = false;
        lastSentSprint = false;
        lastSentMoveDirection = "NONE";
        lastSentTurnDirection = "NONE";
        lastSentVerticalDirection = "NONE";
        lastSentLookYaw = Float.NaN;
        lastSentLookPitch = Float.NaN;
    }

    public static void register() {
        // The event argument is ignored; tick() uses the static client captured when the class
        // loads.
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
    }

    /**
     * The argument is ignored; the static client is used instead.
     */
    public static void tick(net.minecraft.class_310 client) {
        tick();
    }

    private static void tick() {
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        // Во freecam сбрасываем ранее отправленное управление
        if (isFreecamActive()) {
            // Neutral packets go out only while a ship is controlled and only for axes last sent
            // as non-idle. With no ship, nothing is sent and the tracking is kept.
            String shipId = ShipPacketHandler.getControlledShipId();
            if (shipId != null) {
                // Сбросить движение вперед/назад
                if (!"NONE".equals(lastSentMoveDirection)) {
                    sendShipMovement(shipId, "NONE");
                    lastSentMoveDirection = "NONE";
                }

                // Сбросить поворот
                if (!"NONE".equals(lastSentTurnDirection)) {
                    sendShipTurn(shipId, "NONE");
                    lastSentTurnDirection = "NONE";
                }

                // Сбросить вертикальное движение
                if (!"NONE".equals(lastSentVerticalDirection)) {
                    sendVerticalMovement(shipId, "NONE");
                    lastSentVerticalDirection = "NONE";

                    // Сбросить отслеживание взгляда
                    lastSentLookYaw = Float.NaN;
                    lastSentLookPitch = Float.NaN;
                }
            }
            // Returns before the was* fields are updated, so key edges after freecam ends are
            // compared against the last tick outside freecam.
            return;
        }

        // получить id корабля
        String controlledShip = ShipPacketHandler.getControlledShipId();
        // No ship: tracking is cleared without sending anything, so every held key is sent once
        // the next ship is taken.
        if (controlledShip == null) { //скинуть все значения
            wasForwardPressed = false;
            wasBackwardPressed = false;
            wasSneakPressed = false;
            wasLeftPressed = false;
            wasRightPressed = false;
            wasJumpPressed = false;
            lastSentSprint = false;
            lastSentMoveDirection = "NONE";
            lastSentTurnDirection = "NONE";
            lastSentVerticalDirection = "NONE";
            lastSentLookYaw = Float.NaN;
            lastSentLookPitch = Float.NaN;
            return;
        }

        // Проверяем нажатые клавиши управления
        boolean forwardPressed = client.field_1690.field_1894.method_1434();
        boolean backwardPressed = client.field_1690.field_1881.method_1434();
        boolean sneakPressed = client.field_1690.field_1832.method_1434();
        boolean jumpPressed = client.field_1690.field_1903.method_1434(); // Прыжок (УПРАВЛЕНИЕ ВВЕРХ)
        boolean leftPressed = client.field_1690.field_1913.method_1434(); // Влево
        boolean rightPressed = client.field_1690.field_1849.method_1434(); // Вправо

        // === СПЕШИВАНИЕ ===
        if (sneakPressed && !wasSneakPressed) {
            // Интеграция Carriages: при активной повозке Shift передаётся в CarriageClient
            var activeShip = ShipPacketHandler.getShips().get(controlledShip);
            // Shift acts only on the press edge; holding it does nothing further. With a carriage,
            // the carriage message replaces DISMOUNT and no dismount position is computed.
            if (activeShip != null && activeShip.carriage != null) {
                lastSentSprint = false;
                sendShipMovement(controlledShip, "STOP");
                com.daldelin.airships.client.carriage.CarriageClient.send(
                        com.daldelin.airships.carriage.CarriageWire.STAND,
                        controlledShip, 0);
                wasSneakPressed = true;
                return;
            }
            // вычислить позицию спешивания
            var ship = ShipPacketHandler.getShips().get(controlledShip);
            if (ship != null && ship.controlPoint != null) {
                // Applied later by applyDismountPosition. If the ship or its controlPoint is
                // missing, nothing is stored and no teleport follows.
                pendingDismountPos = calculateSafeDismountPos(ship);
            }

            sendShipMovement(controlledShip, "STOP");
            sendShipCommand(controlledShip, "DISMOUNT");
            // сообщение игроку над хотбаром
            client.field_1724.method_7353(net.minecraft.class_2561.method_43470("§eСлезаем с корабля..."), true);
            // Tracking goes back to idle without per-axis NONE packets; only STOP and DISMOUNT are
            // sent.
            lastSentMoveDirection = "NONE";
            lastSentTurnDirection = "NONE";
            lastSentVerticalDirection = "NONE";
            lastSentLookYaw = Float.NaN;
            lastSentLookPitch = Float.NaN;
            wasSneakPressed = true;
            // Returns before the tail update, so wasSneakPressed is set here, and the other was*
            // fields keep their values for this tick.
            return;
        }

        // === WASD handling ===
        String moveDirection = "NONE";
        // Both or neither key gives NONE, so opposite keys cancel.
        if (forwardPressed && !backwardPressed) {
            moveDirection = "FORWARD";
        } else if (backwardPressed && !forwardPressed) {
            moveDirection = "BACKWARD";
        }

        if (!moveDirection.equals(lastSentMoveDirection)) {
            sendShipMovement(controlledShip, moveDirection);
            lastSentMoveDirection = moveDirection;
        }

        // Интеграция Carriages: спринт отправляется только при управлении повозкой
        var drivenShip = ShipPacketHandler.getShips().get(controlledShip);
        // True only while driving a carriage. Leaving a carriage while sprint was last sent
        // therefore sends WALK once.
        boolean sprint = drivenShip != null && drivenShip.carriage != null
                && client.field_1690.field_1867.method_1434();
        if (sprint != lastSentSprint) {
            sendShipCommand(controlledShip, sprint ? "SPRINT" : "WALK");
            lastSentSprint = sprint;
        }

        String turnDirection = "NONE";
        // Same cancel rule as forward/backward: both or neither gives NONE.
        if (leftPressed && !rightPressed) {
            turnDirection = "LEFT";
        } else if (rightPressed && !leftPressed) {
            turnDirection = "RIGHT";
        }

        if (!turnDirection.equals(lastSentTurnDirection)) {
            sendShipTurn(controlledShip, turnDirection);
            lastSentTurnDirection = turnDirection;
        }

        var currentShip = ShipPacketHandler.getShips().get(controlledShip);
        // Vertical and look packets are sent only for airships; on other ships the vertical
        // tracking keeps its last value.
        if (currentShip != null && currentShip.isAirship) {
            String verticalDirection = "NONE";
            // Only UP exists here, because Shift is taken by dismount. Releasing the jump key
            // sends NONE.
            if (jumpPressed) {
                verticalDirection = "UP";
            }

            if (!verticalDirection.equals(lastSentVerticalDirection)) {
                sendVerticalMovement(controlledShip, verticalDirection);
                lastSentVerticalDirection = verticalDirection;
            }

            // === ОТСЛЕЖИВАНИЕ ВЗГЛЯДА КАПИТАНА (YAW/PITCH) ===
            float yaw = client.field_1724.method_36454();
            float pitch = client.field_1724.method_36455();

            // Threshold is 0.5 degrees on either axis. Example: last yaw 90.0, current 90.4 sends
            // nothing; 90.6 sends.
            if (Float.isNaN(lastSentLookYaw) || Math.abs(yaw - lastSentLookYaw) > 0.5f || Math.abs(pitch - lastSentLookPitch) > 0.5f) {
                sendCaptainLook(controlledShip, yaw, pitch);
                lastSentLookYaw = yaw;
                lastSentLookPitch = pitch;
            }
        }

        // Сохраняем прежние значения
        wasForwardPressed = forwardPressed;
        wasBackwardPressed = backwardPressed;
        wasSneakPressed = sneakPressed;
        wasJumpPressed = jumpPressed;
        wasLeftPressed = leftPressed;
        wasRightPressed = rightPressed;
    }

    /**
     * Отправить команду движения
     */
    private static void sendShipMovement(String shipId, String direction) {
        // Every control packet starts with one type byte followed by the length-prefixed ship id.
        // The types used are 0 command, 1 look, 2 movement, 3 turn and 6 vertical, and the reader
        // must use the same order.
        net.minecraft.class_2540 buf = new net.minecraft.class_2540(io.netty.buffer.Unpooled.buffer());
        buf.method_52997(2); // Тип 2 = Движение
        writeString(buf, shipId);
        writeString(buf, direction);
        com.daldelin.airships.client.network.ShipPayloads.sendControl(buf);
    }

    /**
     * Отправить команду (DISMOUNT, SPRINT, WALK)
     */
    private static void sendShipCommand(String shipId, String command) {
        net.minecraft.class_2540 buf = new net.minecraft.class_2540(io.netty.buffer.Unpooled.buffer());
        buf.method_52997(0); // Тип 0 = обычная команда
        writeString(buf, shipId);
        writeString(buf, command);
        com.daldelin.airships.client.network.ShipPayloads.sendControl(buf);
    }

    /**
     * Отправить углы взгляда капитана
     */
    private static void sendCaptainLook(String shipId, float yaw, float pitch) {
        net.minecraft.class_2540 buf = new net.minecraft.class_2540(io.netty.buffer.Unpooled.buffer());
        buf.method_52997(1); // Тип 1 = Трек взгляда
        writeString(buf, shipId);
        // The two floats follow the id directly, with no length prefix.
        buf.method_52941(yaw);
        buf.method_52941(pitch);
        com.daldelin.airships.client.network.ShipPayloads.sendControl(buf);
    }

    /**
     * Отправить команду поворота
     */
    private static void sendShipTurn(String shipId, String turnDirection) {
        net.minecraft.class_2540 buf = new net.minecraft.class_2540(io.netty.buffer.Unpooled.buffer());
        buf.method_52997(3); // Тип 3 = Поворот
        writeString(buf, shipId);
        writeString(buf, turnDirection);
        com.daldelin.airships.client.network.ShipPayloads.sendControl(buf);
    }

    /**
     * Отправить команду вертикального движения (для воздушных кораблей)
     */
    private static void sendVerticalMovement(String shipId, String verticalDirection) {
        net.minecraft.class_2540 buf = new net.minecraft.class_2540(io.netty.buffer.Unpooled.buffer());
        buf.method_52997(6); // Тип 6 = вертикальное движение
        writeString(buf, shipId);
        writeString(buf, verticalDirection);
        com.daldelin.airships.client.network.ShipPayloads.sendControl(buf);
    }

    /**
     * Проверить, активен ли freecam (через reflection)
     */
    private static boolean isFreecamActive() {
        if (freecamAvailable == null) {
            // Первый вызов: проверяем доступность Freecam
            try {
                Class<?> freecamClass = Class.forName("net.xolt.freecam.Freecam");
                freecamIsEnabled = freecamClass.getMethod("isEnabled");
                freecamAvailable = true;
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                freecamAvailable = false;
            }
        }

        if (!freecamAvailable) {
            return false;
        }

        try {
            // Static call with a null receiver. A failure here reads as inactive but leaves
            // freecamAvailable true, so the call is tried again every tick.
            return (boolean) freecamIsEnabled.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Вычислить мировую позицию безопасного спешивания
     * Стратегия: спешиться сзади блока управления; высота = блок управления
     * или верх блока корабля под этой точкой
     */
    private static net.minecraft.class_243 calculateSafeDismountPos(
            com.daldelin.airships.client.ships.ShipPacketHandler.ActiveShipClient ship) {

        // Requires ship.controlPoint to be non-null (the caller checks this), and
        // ship.controlOffset whenever blocks is non-empty.
        double yawRad = Math.toRadians(ship.yaw);

        // Стратегия 1: Спешиваемся СЗАДИ корабля (противоположно нашему yaw)
        // Смещение назад на 1.5 блока
        double backwardOffset = 1.5;
        // Offset direction is (sin, -cos) of the ship yaw. Yaw 0 gives 1.5 blocks toward -Z; yaw
        // 90 gives 1.5 toward +X.
        double backX = Math.sin(yawRad);
        double backZ = -Math.cos(yawRad);

        // Базовая мировая позиция спешивания (сзади от блока управления)
        double dismountX = ship.controlPoint.field_1352 + backX * backwardOffset;
        double dismountY = ship.controlPoint.field_1351; // Стартовая высота = блок управления
        double dismountZ = ship.controlPoint.field_1350 + backZ * backwardOffset;

        // Стратегия 2: проверка блоков корабля
        // Найти самый верхний блок корабля примерно на нашей позиции спешивания
        if (ship.blocks != null && !ship.blocks.isEmpty()) {
            double targetY = Double.NaN;

            // Преобразуем мировую позицию спешивания в локальные координаты корабля для сравнения
            net.minecraft.class_243 localDismountPos = ShipPassengerManager.worldToRelativePositionPublic(
                    new net.minecraft.class_243(dismountX, dismountY, dismountZ),
                    ship.controlPoint, ship.yaw);

            // Смещение control-point для перевода координат блоков в систему control-point
            int controlOffsetX = (int) ship.controlOffset.field_1352;
            int controlOffsetY = (int) ship.controlOffset.field_1351;
            int controlOffsetZ = (int) ship.controlOffset.field_1350;

            // Найти самый верхний блок, который находится близко к позиции спешивания в локальном пространстве
            for (com.daldelin.airships.client.ships.ShipPacketHandler.ShipBlock shipBlock : ship.blocks) {
                // Перевести координату блока в систему координат control-point
                int blockX = shipBlock.relativeX - controlOffsetX;
                int blockY = shipBlock.relativeY - controlOffsetY;
                int blockZ = shipBlock.relativeZ - controlOffsetZ;

                // Проверить, находится ли этот блок примерно на нашей позиции спешивания в локальном пространстве
                double horizontalDist = 0.3;

                // Inclusive window of the block centre ±0.8 (half block plus 0.3). blockX 3
                // accepts 2.2..3.8. A NaN coordinate passes, because both negated comparisons are
                // true.
                boolean xClose = !(localDismountPos.field_1352 < (blockX - 0.5 - horizontalDist)) && !(localDismountPos.field_1352 > (blockX + 0.5 + horizontalDist));
                boolean zClose = !(localDismountPos.field_1350 < (blockZ - 0.5 - horizontalDist)) && !(localDismountPos.field_1350 > (blockZ + 0.5 + horizontalDist));

                if (xClose && zClose) {
                    // Этот блок находится в позиции спешивания
                    // Найти верхнюю поверхность этого блока
                    double blockTopY = blockY + 1.0;

                    // Допустимый вертикальный диапазон
                    double minY = localDismountPos.field_1351 - 1.0;
                    double maxY = localDismountPos.field_1351 + 2.0;

                    // Учитываем блок, если он находится в разумных пределах по вертикали
                    if (!(blockTopY < minY) && !(blockTopY > maxY)) {
                        // Запоминаем самый верхний подходящий блок
                        if (Double.isNaN(targetY) || blockTopY > targetY) {
                            targetY = blockTopY;
                        }
                    }
                }
            }

            // Если найден блок выше расчётной позиции — встать на него
            if (!Double.isNaN(targetY) && targetY > localDismountPos.field_1351) {
                // Локальное пространство -> мировое
                net.minecraft.class_243 localPos = new net.minecraft.class_243(localDismountPos.field_1352, targetY, localDismountPos.field_1350);
                localPos = com.daldelin.airships.client.ships.ShipUtils.rotateVector(localPos, ship.yaw);
                return ship.controlPoint.method_1019(localPos);
            }
        }

        // Возврат: Используем нашу рассчитанную стартовую позицию спешивания
        return new net.minecraft.class_243(dismountX, dismountY, dismountZ);
    }

    /**
     * Записать строку в пакет (with length prefix)
     */
    private static void writeString(net.minecraft.class_2540 buf, String str) {
        // The prefix is the UTF-8 byte count, not the character count: "ship" gives 4, and each
        // Cyrillic letter adds 2.
        byte[] bytes = str.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        buf.method_53002(bytes.length);
        buf.method_52983(bytes);
    }

    /**
     * Применить позицию спешивания (вызывается в середине кадра, после интерполяции)
     */
    public static void applyDismountPosition() {
        // One-shot: the pending position is consumed when applied, or dropped if there is no
        // player.
        if (pendingDismountPos == null) {
            return;
        }

        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) {
            pendingDismountPos = null;
            return;
        }

        double x = pendingDismountPos.field_1352;
        double y = pendingDismountPos.field_1351;
        double z = pendingDismountPos.field_1350;

        // Устанавливаем ВСЕ значения позиции (prev и current для интерполяции в рендерере)
        mc.field_1724.method_5814(x, y, z);
        mc.field_1724.field_6014 = x;
        mc.field_1724.field_6036 = y;
        mc.field_1724.field_5969 = z;

        // Сбрасываем интерполяцию позиции
        mc.field_1724.field_6038 = x;
        mc.field_1724.field_5971 = y;
        mc.field_1724.field_5989 = z;

        // Сбрасываем скорость в НОЛЬ
        mc.field_1724.method_18799(net.minecraft.class_243.field_1353);

        // === Выравниваем поворот головы и тела по yaw игрока ===
        float playerYaw = mc.field_1724.method_36454();
        // Head, body and their previous values all get the same yaw, so no turn is interpolated.
        mc.field_1724.field_6241 = playerYaw;
        mc.field_1724.field_6259 = playerYaw;
        mc.field_1724.field_6283 = playerYaw;
        mc.field_1724.field_6220 = playerYaw;

        pendingDismountPos = null;

        // Запоминаем тик спешивания
        if (mc.field_1687 != null) {
            // Without a world, lastDismountTick keeps its previous value.
            lastDismountTick = mc.field_1687.method_8510();
        }
    }
}

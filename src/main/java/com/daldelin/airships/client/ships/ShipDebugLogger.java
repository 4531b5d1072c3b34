/*
 * Writes ship movement debug records to the console and to a log file with a timestamp in its
 * name. The static initializer opens that file once, when the class is first loaded. Each logging
 * method checks the static enabled flag, and each file write first checks that the writer was
 * created. logPacketReceived keeps a running packet count, the time of the last stats line and the
 * last ship position in static fields shared by all ships. shutdown writes a footer and closes the
 * writer.
 */
package com.daldelin.airships.client.ships;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Логгер для отладки движения кораблей
 * Сохраняет логи в файл для последующего анализа
 */
public class ShipDebugLogger {

    /**
     * Starts true, so logging is active from class load until setEnabled(false) is called.
     */
    private static boolean enabled = true; // Включить/выключить логирование
    /**
     * Zero until the first stats line, so the first logPacketReceived call always prints stats,
     * since now minus zero is far above 1000.
     */
    private static long lastLogTime = 0;
    private static int packetCount = 0;
    private static class_243 lastShipPos = null;
    private static class_243 lastPlayerPos = null;

    /**
     * Stays null if the file could not be created; then log prints to the console only and the
     * file-only methods return without output.
     */
    private static PrintWriter fileWriter = null;
    private static File logFile = null;

    // Статическая инициализация - открываем файл при первом использовании
    static {
        try {
            // A relative path, so the directory is created under the process working directory;
            // mkdirs also creates any missing parent directories.
            File logDir = new File("ЛОГИ КОРАБЛЕЙ");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String timestamp = dateFormat.format(new Date());
            // The name carries the start time to the second, so each class load writes to its own
            // file.
            logFile = new File(logDir, "ship_debug_" + timestamp + ".log");

            // FileWriter opens in append mode and the PrintWriter has auto-flush on, so each
            // println or printf reaches the file without an explicit flush.
            fileWriter = new PrintWriter(new FileWriter(logFile, true), true);
            fileWriter.println("=".repeat(80));
            fileWriter.println("SHIP DEBUG LOG - " + timestamp);
            fileWriter.println("=".repeat(80));
            fileWriter.println();

            System.out.println("[ShipDebugLogger] Логи сохраняются в: " + logFile.getAbsolutePath());
        } catch (IOException e) {
            System.err.println("[ShipDebugLogger] Ошибка создания файла лога: " + e.getMessage());
        }
    }

    /**
     * Shared sink for messages that go to both the console and the file; the file half is skipped
     * if the writer is null.
     */
    private static void log(String message) {
        System.out.println(message);
        if (fileWriter != null) {
            fileWriter.println(message);
        }
    }

    /**
     * Вызывается на клиенте когда получен пакет позиции корабля
     */
    public static void logPacketReceived(String shipId, class_243 newPos, class_243 prevPos) {
        if (!enabled) return;

        packetCount++;
        long now = System.currentTimeMillis();
        long timeSinceLast = now - lastLogTime;

        // Логируем в файл каждый пакет
        if (fileWriter != null) {
            // Runs for every packet; shipId is cut to its first eight characters, and a null
            // prevPos prints zeros for prev and for delta.
            fileWriter.printf("[PACKET] time=%d | ship=%s | pos=(%.4f, %.4f, %.4f) | prev=(%.4f, %.4f, %.4f) | delta=%.4f%n",
                    now,
                    shipId.substring(0, 8),
                    newPos.field_1352, newPos.field_1351, newPos.field_1350,
                    prevPos != null ? prevPos.field_1352 : 0.0, prevPos != null ? prevPos.field_1351 : 0.0, prevPos != null ? prevPos.field_1350 : 0.0,
                    prevPos != null ? newPos.method_1022(prevPos) : 0.0
            );
        }

        // Логируем статистику раз в секунду в консоль
        if (timeSinceLast >= 1000) {
            // lastShipPos is replaced on every call and shared by all ships, so this measures the
            // step between the two most recent packets.
            double distance = (lastShipPos != null && newPos != null)
                    ? lastShipPos.method_1022(newPos)
                    : 0;

            // The interval is elapsed time divided by the packets counted since the last stats
            // line; for example, 1000 ms and 20 packets give 50 ms. packetCount is at least 1 here
            // because it was just incremented.
            String stats = String.format("[SHIP-DEBUG] Пакетов за секунду: %d | Пройдено: %.4f блоков | Интервал: %dms",
                    packetCount,
                    distance,
                    timeSinceLast / packetCount
            );
            log(stats);

            // Starts a new window; packets counted after this belong to the next stats line.
            lastLogTime = now;
            packetCount = 0;
        }

        lastShipPos = newPos;
    }

    /**
     * Вызывается при интерполяции позиции корабля
     */
    public static void logInterpolation(String type, double progress, class_243 prev, class_243 current, class_243 result) {
        // Writes to the file only, so nothing is logged if the file failed to open.
        if (!enabled || fileWriter == null) return;

        long now = System.currentTimeMillis();
        fileWriter.printf("[INTERP-%s] time=%d | progress=%.4f | prev=(%.4f,%.4f,%.4f) | curr=(%.4f,%.4f,%.4f) | result=(%.4f,%.4f,%.4f)%n",
                type, now,
                progress,
                prev.field_1352, prev.field_1351, prev.field_1350,
                current.field_1352, current.field_1351, current.field_1350,
                result.field_1352, result.field_1351, result.field_1350
        );
    }

    /**
     * Вызывается когда игрок получает обновление позиции
     */
    public static void logPlayerUpdate(String source, class_243 oldPos, class_243 newPos) {
        if (!enabled || fileWriter == null) return;

        class_310 client = class_310.method_1551();
        // Returns early when the client's field_1724 is null, because the printed flag below reads
        // it.
        if (client.field_1724 == null) return;

        long now = System.currentTimeMillis();
        double distance = oldPos != null ? oldPos.method_1022(newPos) : 0;

        // The last value is true when field_6014 and method_23317() of field_1724 differ by less
        // than 0.001.
        fileWriter.printf("[PLAYER-%s] time=%d | moved=%.4f | pos=(%.4f,%.4f,%.4f) | prevX==X: %b%n",
                source, now,
                distance,
                newPos.field_1352, newPos.field_1351, newPos.field_1350,
                Math.abs(client.field_1724.field_6014 - client.field_1724.method_23317()) < 0.001
        );

        lastPlayerPos = newPos;
    }

    /**
     * Вызывается при рендере корабля на клиенте
     */
    public static void logRender(String shipId, class_243 renderPos, float tickDelta) {
        if (!enabled || fileWriter == null) return;

        // Логируем только примерно 6 раз в секунду
        long now = System.currentTimeMillis();
        // Passes only during the first 16 ms of each 166 ms wall-clock window, which is about six
        // windows a second. For example, now=1000 gives 1000%166=4 and logs, while now=1020 gives
        // 24 and is skipped. Whether a frame lands in a window depends on frame timing.
        if (now % 166 < 16) { // 16 мс ≈ один кадр при 60 FPS
            fileWriter.printf("[RENDER] time=%d | tickDelta=%.4f | pos=(%.4f,%.4f,%.4f)%n",
                    now, tickDelta,
                    renderPos.field_1352, renderPos.field_1351, renderPos.field_1350
            );
        }
    }

    /**
     * The on/off message goes through log whatever the flag is, so disabling is recorded too.
     */
    public static void setEnabled(boolean enable) {
        enabled = enable;
        String msg = enable ? "[SHIP-DEBUG] Логирование ВКЛЮЧЕНО" : "[SHIP-DEBUG] Логирование ВЫКЛЮЧЕНО";
        log(msg);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void logPassenger(String message) {
        log(message);
    }

    /**
     * Only adds a prefix; neither this method nor logPassenger checks enabled.
     */
    public static void logServer(String message) {
        log("[SERVER] " + message);
    }

    /**
     * Appends a footer with the end time before closing, so a finished file ends with a marker.
     */
    public static void shutdown() {
        if (fileWriter != null) {
            fileWriter.println();
            fileWriter.println("=".repeat(80));
            fileWriter.println("LOG END - " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            fileWriter.println("=".repeat(80));
            fileWriter.close();
            System.out.println("[ShipDebugLogger] Лог сохранён: " + logFile.getAbsolutePath());
        }
    }
}

/*
 * Draws the airship HUD (a heading compass strip, speed bar and role marker) for the ship the
 * local player captains or rides. register hooks render into HudRenderCallback, and tick moves
 * smoothHudYaw toward the ship's yaw once per call. render then interpolates between
 * prevSmoothedHudYaw and smoothHudYaw with tickDelta, so tick depends on render having initialized
 * the smoothing and set lastShipId. After the player leaves a ship, the last ship id is kept for
 * HIDE_DELAY_FRAMES render calls. Losing the ship, or a ship carrying a carriage, resets all of
 * this state.
 */
package com.daldelin.airships.client.ships;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class ShipHudRenderer {

    /**
     * Fetched once when the class loads and reused for every frame.
     */
    private static final net.minecraft.class_310 client = net.minecraft.class_310.method_1551();

    /**
     * Colors are ARGB; BG_PARCHMENT, SEPARATOR and COMPASS_BG have alpha below FF and so are drawn
     * partly transparent.
     */
    private static final int FRAME_OUTER = 0xFF0D0907;
    private static final int FRAME_DARK = 0xFF1E1410;
    private static final int FRAME_MID = 0xFF3A2519;
    private static final int FRAME_LIGHT = 0xFF4E3626;
    private static final int BG_PARCHMENT = 0xDD1C1310;
    private static final int TEXT_GOLD = 0xFFD4A56A;
    private static final int TEXT_CREAM = 0xFFE8D5B5;
    private static final int TEXT_DIM = 0xFF8A7560;
    private static final int TEXT_RED = 0xFFCC5555;
    private static final int TEXT_GREEN = 0xFF5B8C5A;
    private static final int BAR_BG = 0xFF1A120E;
    private static final int BAR_FILL = 0xFFA67C52;
    private static final int BAR_FAST = 0xFFC49A6C;
    private static final int SEPARATOR = 0x30D4A56A;
    private static final int COMPASS_BG = 0xEE110E0B;
    private static final int COMPASS_TICK = 0xFF3A2A1E;
    private static final int INDICATOR_GOLD = 0xFFD4A56A;

    /**
     * Matched by index to COMPASS_YAWS; getDirectionName returns the same strings for the
     * 45-degree sectors centred on those yaws.
     */
    private static final String[] COMPASS_LABELS = {"Ю", "ЮЗ", "З", "СЗ", "С", "СВ", "В", "ЮВ"};
    private static final double[] COMPASS_YAWS = {0, 45, 90, 135, 180, 225, 270, 315};

    /**
     * The strip width spans this many degrees, so the 182-pixel strip gives about 1.01 pixels per
     * degree.
     */
    private static final double DEGREES_VISIBLE = 180.0;

    /**
     * Tick-smoothed yaw and its previous value; render interpolates between them, and neither is
     * wrapped, so both may grow past 360.
     */
    private static double smoothHudYaw = 0;
    private static double prevSmoothedHudYaw = 0;
    private static boolean hudYawInitialized = false;
    /**
     * Counts render calls rather than ticks, since render decrements it once per frame while no
     * ship id is found.
     */
    private static int hideCountdown = 0;
    private static final int HIDE_DELAY_FRAMES = 15;

    /**
     * Remembered ship and role, used during the hide delay and by tick.
     */
    private static String lastShipId = null;
    private static boolean lastWasCaptain = false;

    public static void register() {
        HudRenderCallback.EVENT.register(ShipHudRenderer::render);
    }

    public static void tick() {
        // Before render has snapped the yaw, or after it has hidden the HUD, smoothing does
        // nothing.
        if (!hudYawInitialized) return;
        String shipId = lastShipId;
        if (shipId == null) return;
        ShipPacketHandler.ActiveShipClient ship = ShipPacketHandler.getShips().get(shipId);
        if (ship == null) return;
        prevSmoothedHudYaw = smoothHudYaw;
        // Moves 58% of the shortest angular gap each call, e.g. from 350 toward 10 the gap is 20,
        // giving 361.6 rather than swinging back through 180.
        smoothHudYaw = smoothAngle(smoothHudYaw, ship.yaw, 0.58);
    }

    private static void render(net.minecraft.class_332 context, net.minecraft.class_9779 tickCounter) {
        float tickDelta = tickCounter.method_60637(false);
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        if (client.method_53526().method_53536()) return;

        String controlledShipId = ShipPacketHandler.getControlledShipId();
        ShipPacketHandler.PassengerPosCache cache = ShipPacketHandler.getOtherPlayersPositions().get(client.field_1724.method_5667());
        boolean isCaptain = controlledShipId != null;
        // Captaining takes priority over the passenger cache when choosing the ship.
        String shipId = isCaptain ? controlledShipId : (cache != null ? cache.shipId : null);

        // Any found ship refreshes the full hide delay.
        if (shipId != null) {
            hideCountdown = HIDE_DELAY_FRAMES;
            lastShipId = shipId;
            lastWasCaptain = isCaptain;
        } else {
            // Within the delay the previous ship and role keep the HUD up; once it runs out, the
            // reset makes the next ship snap its yaw afresh.
            if (hideCountdown > 0) {
                hideCountdown--;
                shipId = lastShipId;
                isCaptain = lastWasCaptain;
            }
            if (shipId == null) {
                hudYawInitialized = false;
                lastShipId = null;
                return;
            }
        }

        ShipPacketHandler.ActiveShipClient ship = ShipPacketHandler.getShips().get(shipId);
        // When the ship is gone from getShips, everything is reset so no delay or stale yaw
        // carries over.
        if (ship == null) {
            hideCountdown = 0; hudYawInitialized = false; lastShipId = null; lastWasCaptain = false; return;
        }

        // A ship carrying a carriage shows no HUD.
        if (ship.carriage != null) { hideCountdown = 0; hudYawInitialized = false; lastShipId = null; lastWasCaptain = false; return; }

        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        net.minecraft.class_327 tr = client.field_1772;

        // On the first frame for a ship, both smoothed values snap to the current yaw so the
        // compass does not sweep in from 0.
        if (!hudYawInitialized) {
            double rawYaw = ship.getInterpolatedYaw(tickDelta);
            smoothHudYaw = rawYaw; prevSmoothedHudYaw = rawYaw; hudYawInitialized = true;
        }
        // Interpolates along the shortest arc, e.g. prev 350 and smooth 10 at tickDelta 0.5 give
        // 350 + 20 * 0.5 = 360.
        double displayYaw = prevSmoothedHudYaw + angleDiff(smoothHudYaw, prevSmoothedHudYaw) * tickDelta;

        int hudW = 190; int compassStripH = 14; int infoH = 11;
        // Height is 3 + 14 + 2 + 11 + 3 = 33; the box is centred horizontally and its bottom sits
        // 52 pixels above the screen bottom.
        int hudH = 3 + compassStripH + 2 + infoH + 3;
        int hudX = sw / 2 - hudW / 2;
        int hudY = sh - hudH - 52;

        drawFrame(context, hudX, hudY, hudW, hudH);

        int stripX = hudX + 4; int stripY = hudY + 3; int stripW = hudW - 8;
        drawCompassStrip(context, tr, stripX, stripY, stripW, compassStripH, (float) displayYaw);

        int sepY = stripY + compassStripH;
        context.method_25294(hudX + 4, sepY, hudX + hudW - 4, sepY + 1, SEPARATOR);

        int infoX = hudX + 6; int infoY = sepY + 2;
        // Takes the absolute serverSpeed times 20, e.g. 0.25 shows as "5.0".
        double speedBps = Math.abs(ship.serverSpeed) * 20.0;
        String speedText = String.format("%.1f", speedBps);
        String roleIcon = isCaptain ? "♦" : "♢";
        int roleColor = isCaptain ? TEXT_GOLD : TEXT_DIM;
        context.method_25303(tr, roleIcon, infoX, infoY, roleColor);
        int barX = infoX + 12; int barY = infoY + 2; int barW = 100; int barH = 4;
        // The bar is full at 8.0, e.g. 5.0 fills (int)(0.625 * 98) = 61 pixels.
        drawSpeedBar(context, barX, barY, barW, barH, speedBps, 8.0);
        context.method_25303(tr, speedText, barX + barW + 3, infoY, TEXT_CREAM);
        // Wraps into [0, 360) even for a negative yaw, e.g. -30 becomes 330; %03.0f pads the
        // number, so 5 shows as "005".
        float normalized = ((float) displayYaw % 360 + 360) % 360;
        String heading = String.format("%03.0f° %s", normalized, getDirectionName(displayYaw));
        int headingW = tr.method_1727(heading);
        // Right-aligned 6 pixels inside the frame by measuring the text width.
        context.method_25303(tr, heading, hudX + hudW - 6 - headingW, infoY, TEXT_DIM);
    }

    /**
     * Places each mark at centerX plus its signed shortest angle from the heading times pixels per
     * degree, so the heading sits under the centre marker and marks more than about 90 degrees
     * away fall outside the strip and are skipped.
     */
    private static void drawCompassStrip(net.minecraft.class_332 m, net.minecraft.class_327 tr, int x, int y, int w, int h, float shipYaw) {
        m.method_25294(x, y, x + w, y + h, COMPASS_BG);
        m.method_25294(x, y, x + w, y + 1, FRAME_LIGHT);
        m.method_25294(x, y + h - 1, x + w, y + h, FRAME_DARK);

        int centerX = x + w / 2;
        float normalizedYaw = ((shipYaw % 360) + 360) % 360;
        double pxPerDeg = w / DEGREES_VISIBLE;

        for (int deg = 0; deg < 360; deg += 15) {
            double offset = angleDiff((double) deg, (double) normalizedYaw) * pxPerDeg;
            int px = centerX + (int) offset;
            if (px < x + 1 || px > x + w - 2) continue;
            // Ticks come every 15 degrees, and every third one, at multiples of 45, is taller and
            // lighter.
            boolean isMajor = deg % 45 == 0;
            int tickH = isMajor ? 3 : 2;
            int tickColor = isMajor ? FRAME_LIGHT : COMPASS_TICK;
            m.method_25294(px, y + h - 1 - tickH, px + 1, y + h - 1, tickColor);
        }

        for (int i = 0; i < COMPASS_LABELS.length; i++) {
            double offset = angleDiff(COMPASS_YAWS[i], (double) normalizedYaw) * pxPerDeg;
            int px = centerX + (int) offset;
            String label = COMPASS_LABELS[i]; int labelW = tr.method_1727(label);
            int drawX = px - labelW / 2;
            // A label is drawn only if its whole width fits inside the strip with a 2-pixel
            // margin.
            if (drawX < x + 2 || drawX + labelW > x + w - 2) continue;
            // The color is chosen by matching one label and by label length, so these tests depend
            // on the exact strings in COMPASS_LABELS.
            boolean isNorth = label.equals("С"); boolean isCardinal = label.length() == 1;
            int color = isNorth ? TEXT_RED : (isCardinal ? TEXT_CREAM : TEXT_DIM);
            m.method_51433(tr, label, drawX, y + 2, color, false);
        }

        // A fixed gold marker above and below the strip centre marks the current heading.
        m.method_25294(centerX - 1, y + 1, centerX + 2, y + 2, TEXT_GOLD);
        m.method_25294(centerX, y + h - 3, centerX + 1, y + h - 2, TEXT_GOLD);
        m.method_25294(centerX - 1, y + h - 2, centerX + 2, y + h - 1, TEXT_GOLD);
    }

    private static void drawFrame(net.minecraft.class_332 m, int x, int y, int w, int h) {
        // Three rectangles, each inset by one pixel, give a two-pixel border around the
        // background.
        m.method_25294(x, y, x + w, y + h, FRAME_OUTER);
        m.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, FRAME_MID);
        m.method_25294(x + 2, y + 2, x + w - 2, y + h - 2, BG_PARCHMENT);
    }

    private static void drawSpeedBar(net.minecraft.class_332 m, int x, int y, int w, int h, double current, double max) {
        m.method_25294(x, y, x + w, y + h, BAR_BG);
        m.method_25294(x, y, x + w, y + 1, FRAME_DARK);
        m.method_25294(x, y + h - 1, x + w, y + h, FRAME_LIGHT);

        // The ratio is capped at 1.0 and the fill spans at most w - 2 inner pixels; zero speed
        // draws no fill, and above 0.7 the color switches to BAR_FAST.
        double ratio = Math.min(current / max, 1.0);
        int fillW = (int) (ratio * (w - 2));
        if (fillW > 0) {
            int barColor = ratio > 0.7 ? BAR_FAST : BAR_FILL;
            m.method_25294(x + 1, y + 1, x + 1 + fillW, y + h - 1, barColor);
        }

        // Three dark dividers at quarters of the width are drawn over the fill.
        for (int i = 1; i < 4; i++) {
            int dx = x + w * i / 4;
            m.method_25294(dx, y + 1, dx + 1, y + h - 1, 0x40000000);
        }
    }

    /**
     * Returns target minus current folded into [-180, 180], e.g. target 10 and current 350 give
     * -340 plus 360 = 20; the loops also handle differences of several turns.
     */
    private static double angleDiff(double target, double current) {
        double diff = target - current;
        while (diff > 180) diff -= 360;
        while (diff < -180) diff += 360;
        return diff;
    }

    /**
     * Moves current a fraction factor of the shortest arc toward target, without wrapping the
     * result.
     */
    private static double smoothAngle(double current, double target, double factor) {
        double diff = angleDiff(target, current);
        return current + diff * factor;
    }

    /**
     * Each name covers a 45-degree sector centred on the matching COMPASS_YAWS entry, e.g. 30
     * falls in [22.5, 67.5) and gets the second label, and 340 wraps to the first.
     */
    private static String getDirectionName(double yaw) {
        float n = (float) (((yaw % 360) + 360) % 360);
        if (n >= 337.5 || n < 22.5) return "Ю";
        if (n < 67.5) return "ЮЗ";
        if (n < 112.5) return "З";
        if (n < 157.5) return "СЗ";
        if (n < 202.5) return "С";
        if (n < 247.5) return "СВ";
        if (n < 292.5) return "В";
        return "ЮВ";
    }
}

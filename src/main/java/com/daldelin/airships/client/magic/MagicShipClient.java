/*
 * Reads per-ship magic flags from the network and draws animated glowing line rings around magic
 * ships. receiveState parses a packet and hands the flags to ShipPacketDispatcher on the client
 * thread. render reads the resulting ActiveShipClient flags each frame and builds every ring and
 * cross out of short segments via ring and line, all in one vertex buffer under one pushed matrix.
 */
package com.daldelin.airships.client.magic;

import com.daldelin.airships.client.ships.ShipPacketDispatcher;
import com.daldelin.airships.client.ships.ShipPacketHandler;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_1921;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/** Client-side magic-ship state plus the glowing rings that visualise it. */
public final class MagicShipClient {
    private MagicShipClient() { }

    /**
     * Packet layout is an int byte length, that many UTF-8 bytes of ship id, then three booleans.
     * A length outside 1..512, or fewer than length + 3 bytes left, drops the packet; for a length
     * of 10 at least 13 readable bytes are required.
     */
    public static void receiveState(class_2540 buf, class_310 client) {
        int length = buf.readInt();
        if (length < 1 || length > 512 || buf.readableBytes() < length + 3) return;
        String id = buf.readCharSequence(length, StandardCharsets.UTF_8).toString();
        boolean magic = buf.readBoolean();
        boolean flying = buf.readBoolean();
        boolean projection = buf.readBoolean();
        // Applying through client.execute moves the dispatcher call onto the client thread.
        client.execute(() -> ShipPacketDispatcher.applyMagicState(id, magic, flying, projection));
    }

    public static boolean render(ShipPacketHandler.ActiveShipClient ship, class_4587 matrices,
                                 class_4597 consumers, float tickDelta) {
        if (!ship.isMagicShip || MagicPortalClient.scene() != null) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return false;
        // World time in ticks plus the partial tick, divided by 20, gives seconds, so the spin
        // stays smooth between ticks.
        double t = (mc.field_1687.method_8510() + tickDelta) / 20.0;
        // The large projection layout appears only while no voyage route exists for this ship.
        boolean projection = ship.magicProjection && MagicVoyageClient.route(ship.shipId) == null;
        matrices.method_22903();
        matrices.method_22904(0.5, projection ? 2.70 : 0.15, 0.5);
        class_4588 vertex = consumers.getBuffer(class_1921.method_23594());
        double radius = projection ? 1.55 : 0.65;
        ring(vertex, matrices.method_23760(), radius, t * 0.10, 0, 0.85f);
        if (projection) {
            ring(vertex, matrices.method_23760(), radius * 0.80, -t * 0.12, 0.85, 0.65f);
            ring(vertex, matrices.method_23760(), radius * 0.62, t * 0.14, -0.75, 0.75f);
            // small crosses spread over a sphere along a golden-angle spiral
            for (int i = 0; i < 18; i++) {
                double a = i * 2.399963229728653 + t * 0.035;
                double y = (i / 17.0 - 0.5) * 1.8;
                // y runs from -0.9 to 0.9, so the spiral radius goes from 1.25 at the middle to
                // about 1.07 at the ends; the 0.1 floor keeps the square root argument positive.
                double sideRadius = Math.sqrt(Math.max(0.1, 1 - y * y / 3.0)) * 1.25;
                float x = (float) (Math.cos(a) * sideRadius), z = (float) (Math.sin(a) * sideRadius);
                float s = 0.035f + 0.014f * (float) Math.sin(t * 0.8 + i);
                line(vertex, matrices.method_23760(), x - s, (float) y, z, x + s, (float) y, z, 1f);
                line(vertex, matrices.method_23760(), x, (float) y - s, z, x, (float) y + s, z, 1f);
            }
        }
        matrices.method_22909();
        return true;
    }

    /**
     * Draws a circle of 96 segments; phase spins it, and tilt turns its plane about the x axis, so
     * tilt 0 keeps it flat at y = 0.
     */
    private static void ring(class_4588 out, class_4587.class_4665 pose, double r, double phase,
                             double tilt, float alpha) {
        for (int i = 0; i < 96; i++) {
            double a = i * Math.PI * 2.0 / 96.0 + phase;
            double b = (i + 1) * Math.PI * 2.0 / 96.0 + phase;
            line(out, pose, (float) (Math.cos(a) * r), (float) (Math.sin(a) * r * Math.sin(tilt)),
                    (float) (Math.sin(a) * r * Math.cos(tilt)), (float) (Math.cos(b) * r),
                    (float) (Math.sin(b) * r * Math.sin(tilt)), (float) (Math.sin(b) * r * Math.cos(tilt)), alpha);
        }
    }

    private static void line(class_4588 out, class_4587.class_4665 pose,
                             float x, float y, float z, float x2, float y2, float z2, float alpha) {
        float dx = x2 - x, dy = y2 - y, dz = z2 - z;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Zero-length segments are skipped because the normal below divides by the length.
        if (length < 1e-06) return;
        out.method_22918(pose.method_23761(), x, y, z).method_22915(0.73f, 0.43f, 1f, alpha)
                .method_60831(pose, dx / length, dy / length, dz / length);
        out.method_22918(pose.method_23761(), x2, y2, z2).method_22915(0.73f, 0.43f, 1f, alpha)
                .method_60831(pose, dx / length, dy / length, dz / length);
    }
}

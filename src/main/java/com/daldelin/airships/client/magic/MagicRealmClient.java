/*
 * Draws drifting star crosses around the camera while the current scene is the between-worlds
 * realm. 224 stars live in a fixed, seeded 256 × 192 × 256 box. wrap tiles that box around the
 * camera, so the field follows the player without end. Each star is drawn after entities as two
 * short lines, faded by distance, flicker and MagicTransitEffect.realmReveal.
 */
package com.daldelin.airships.client.magic;

import java.util.Random;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

public final class MagicRealmClient {
    private static final double[][] STARS = new double[224][4];

    static {
        // A fixed seed gives the same star layout on every run.
        Random random = new Random(677793L);
        for (double[] star : STARS) {
            star[0] = random.nextDouble() * 256.0;
            star[1] = random.nextDouble() * 192.0;
            star[2] = random.nextDouble() * 256.0;
            // A per-star value in [0, 1) that sets drift phase, flicker phase, size and colour.
            star[3] = random.nextDouble();
        }
    }

    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            String scene = MagicPortalClient.scene();
            // The portal renderer's scene name wins, and MagicVoyageClient.world is used only when
            // it gives none.
            if (scene == null) scene = MagicVoyageClient.world;
            if (!"daldelin_between_worlds".equals(scene)) return;
            class_310 client = class_310.method_1551();
            if (client.field_1687 == null) return;
            class_4597.class_4598 immediate = client.method_22940().method_23000();
            class_4588 out = immediate.getBuffer(class_1921.method_23594());
            Matrix4f matrix = context.matrixStack().method_23760().method_23761();
            class_243 camera = context.camera().method_19326();
            // World time plus the partial tick, so motion stays smooth between ticks.
            double time = (client.field_1687.method_8510() + context.tickCounter().method_60637(true)) * 0.003;
            for (double[] star : STARS) {
                double x = wrap(star[0] + Math.sin(time * 0.21 + star[3] * 6.0) * 3.0 - camera.field_1352, 256.0);
                double y = wrap(star[1] + Math.cos(time * 0.17 + star[3] * 8.0) * 2.0 - camera.field_1351, 192.0);
                double z = wrap(star[2] + Math.sin(time * 0.13 + star[3] * 5.0) * 3.0 - camera.field_1350, 256.0);
                double distance = Math.sqrt(x * x + y * y + z * z);
                // Stars closer than 5 or farther than 122 blocks are skipped. Past 100 blocks they
                // fade: at 111 the factor is (122 - 111) / 22 = 0.5.
                if (distance < 5.0 || distance > 122.0) continue;
                float alpha = (float) (Math.min(1.0, (122.0 - distance) / 22.0)
                        * (0.52 + 0.25 * Math.sin(time + star[3] * 12.0)))
                        * MagicTransitEffect.realmReveal();
                float radius = (float) (0.09 + star[3] * 0.19);
                float r = (float) (0.70 + star[3] * 0.25), g = (float) (0.52 + star[3] * 0.35);
                line(out, matrix, x - radius, y, z, x + radius, y, z, r, g, alpha);
                line(out, matrix, x, y - radius, z, x, y + radius, z, r, g, alpha);
            }
            // Flushes the line buffer right away so the stars are drawn in this pass.
            immediate.method_22994(class_1921.method_23594());
        });
    }

    // Wraps a camera-relative offset into the range [-span / 2, span / 2).
    private static double wrap(double value, double span) {
        // wrap(300, 256): floor(1.67) = 1, giving 44. wrap(-140, 256): floor(-0.047) = -1, giving
        // 116.
        return value - Math.floor(value / span + 0.5) * span;
    }

    private static void line(class_4588 out, Matrix4f matrix,
                             double x, double y, double z, double X, double Y, double Z,
                             float r, float g, float a) {
        // The normal is the line's unit direction. Each segment is 2 × radius long, at least 0.18,
        // so the length is never zero.
        float nx = (float) (X - x), ny = (float) (Y - y), nz = (float) (Z - z);
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        nx /= length; ny /= length; nz /= length;
        // Blue is fixed at 1.0; only red and green vary per star.
        out.method_22918(matrix, (float) x, (float) y, (float) z).method_22915(r, g, 1.0f, a).method_22914(nx, ny, nz);
        out.method_22918(matrix, (float) X, (float) Y, (float) Z).method_22915(r, g, 1.0f, a).method_22914(nx, ny, nz);
    }
}

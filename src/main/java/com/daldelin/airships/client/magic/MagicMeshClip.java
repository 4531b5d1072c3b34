/*
 * Registers a core shader and, between begin and end, makes shader() hand it back with per-ship
 * uniforms in place of the normal shader. begin records the ship, cut plane, kept side and glow,
 * and refreshes MagicLighting.LIGHTS. shader() then uploads these values together with that array.
 * Calls are expected in the order begin, shader, end. After end, shader() passes the normal shader
 * through.
 */
package com.daldelin.airships.client.magic;

import com.daldelin.airships.client.phantom.PhantomClient;
import com.daldelin.airships.client.ships.ShipPacketHandler;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_5944;

/** Swaps in the magic clip shader while a magic or phantom ship's mesh is drawn. */
public final class MagicMeshClip {
    /**
     * Stays null until the registration callback delivers the program; until then shader() falls
     * back to the normal shader.
     */
    private static class_5944 program;
    private static boolean active;
    private static float cut;
    private static float keep;
    private static float glow;
    private static String shipId;

    public static void register() {
        CoreShaderRegistrationCallback.EVENT.register(context -> context.register(
                class_2960.method_60655("votiveairships", "magic_clip"),
                class_290.field_1590, found -> program = found));
    }

    public static void begin(ShipPacketHandler.ActiveShipClient ship, double cutZ, int sign) {
        shipId = ship.shipId;
        active = ship.isMagicShip || PhantomClient.has(ship.shipId);
        // The cut plane is moved half a block along z from cutZ.
        cut = (float) (cutZ + 0.5);
        keep = sign;
        // Glow is 1 only when the clip is active and MagicVoyageClient has a route for this ship.
        glow = active && MagicVoyageClient.route(ship.shipId) != null ? 1.0f : 0.0f;
        // Refreshes the shared lights that shader() later uploads as MagicLights.
        if (active) MagicLighting.prepare(ship);
    }

    public static void end() {
        active = false;
    }

    public static class_5944 shader(class_5944 normal) {
        if (!active || program == null) return normal;
        program.method_34582("MagicCutZ").method_1251(cut);
        program.method_34582("MagicKeep").method_1251(keep);
        program.method_34582("MagicGlow").method_1251(glow);
        program.method_34582("MagicLights").method_1253(MagicLighting.LIGHTS);
        PhantomClient.hullUniforms(program, shipId);
        return program;
    }
}

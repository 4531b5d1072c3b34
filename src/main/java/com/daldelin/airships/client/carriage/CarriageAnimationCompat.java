/*
 * Registers the seated carriage animation only when the "playeranimator" mod is loaded, and
 * records success so available() reports whether callers can use it instead of the vanilla pose.
 */
package com.daldelin.airships.client.carriage;

import com.daldelin.airships.client.DaldelinAirshipsClient;

import net.fabricmc.loader.api.FabricLoader;

public final class CarriageAnimationCompat {
    private static boolean ready;

    private CarriageAnimationCompat() {}

    public static void register() {
        if (!FabricLoader.getInstance().isModLoaded("playeranimator")) return;
        try {
            CarriageSeatAnimation.register();
            ready = true;
        } catch (Exception | LinkageError e) {
            DaldelinAirshipsClient.LOGGER.warn("Could not load carriage seated animation; using vanilla pose", e);
        }
    }

    public static boolean available() { return ready; }
}

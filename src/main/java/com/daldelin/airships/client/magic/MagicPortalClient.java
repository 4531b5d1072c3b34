/*
 * Resolves methods and fields of the portals mod by reflection, once and lazily, and wraps each in
 * a static call. Each call does nothing, or returns null or false, when the mod is absent or its
 * handle was not found. init sets up every handle in one try block. nestedCameraIdentity looks up
 * its own field under a separate flag.
 */
package com.daldelin.airships.client.magic;

import com.daldelin.airships.client.DaldelinAirshipsClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_638;

/** Reflective adapter for Daldelin Portals' ghost worlds; the portals mod is an optional integration. */
public final class MagicPortalClient {
    private static Method ghostGet;
    private static Method expectSwap;
    private static Method releaseGhosts;
    private static Method captureLocal;
    private static Method lightingReady;
    private static Field ghostWorld;
    private static Field sceneWorld;
    /**
     * Set before any lookup, so an absent mod or a failed lookup is not retried on later calls.
     */
    private static boolean tried;
    private static Method setPhysical;
    private static Field nestedIdentity;
    private static boolean nestedTried;

    private static void init() {
        if (tried) return;
        tried = true;
        // Checking the mod id first avoids Class.forName calls when the mod is not installed.
        if (!FabricLoader.getInstance().isModLoaded("votiveportals")) return;
        try {
            ghostGet = Class.forName("ignis.portals.ghost.GhostWorldManager").getMethod("get", String.class);
            captureLocal = Class.forName("ignis.portals.ghost.GhostWorldManager")
                    .getMethod("captureLocal", String.class, double.class, double.class);
            expectSwap = Class.forName("ignis.portals.ghost.GhostWorldManager").getMethod("expectSwap", String.class);
            releaseGhosts = Class.forName("ignis.portals.ghost.GhostWorldManager").getMethod("releaseGhosts");
            setPhysical = Class.forName("ignis.portals.ghost.GhostWorldManager")
                    .getMethod("setPhysicalWorld", String.class);
            ghostWorld = Class.forName("ignis.portals.ghost.GhostWorld").getField("world");
            sceneWorld = Class.forName("ignis.portals.render.PortalRenderer").getField("sceneWorld");
            lightingReady = Class.forName("ignis.portals.ghost.GhostRenderCompat")
                    .getMethod("lightingReady", class_638.class, int.class, int.class);
        } catch (ReflectiveOperationException exception) {
            // Only ghostGet is cleared. Handles resolved before the failing lookup stay set, those
            // after it stay null, and each wrapper checks its own handle.
            ghostGet = null;
        }
    }

    public static class_638 ghost(String world) {
        init();
        if (ghostGet == null) return null;
        try {
            Object replica = ghostGet.invoke(null, world);
            // get returns a replica object, and the client world is read from its world field; a
            // missing replica gives null.
            return replica == null ? null : (class_638) ghostWorld.get(replica);
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    public static String scene() {
        init();
        if (sceneWorld == null) return null;
        try {
            // sceneWorld is a static field, hence get(null).
            return (String) sceneWorld.get(null);
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    public static void expectWorldSwap(String world) {
        init();
        if (expectSwap == null) return;
        try {
            expectSwap.invoke(null, world);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static boolean nestedCameraIdentity() {
        // Separate from init, with no mod-loaded check. An absent class raises
        // ClassNotFoundException, which is caught and leaves the field null.
        if (!nestedTried) {
            nestedTried = true;
            try {
                nestedIdentity = Class.forName("ignis.portals.render.PortalRenderer")
                        .getField("nestedCameraIdentity");
            } catch (ReflectiveOperationException ignored) {
            }
        }
        if (nestedIdentity == null) return false;
        try {
            return nestedIdentity.getBoolean(null);
        } catch (IllegalAccessException ignored) {
            return false;
        }
    }

    /** Tells Daldelin Portals which world is the physical client world. */
    public static void setPhysicalWorld(String world) {
        init();
        if (setPhysical == null) return;
        try {
            setPhysical.invoke(null, world);
        } catch (Exception ignored) {
        }
    }

    public static void releaseGhosts() {
        init();
        if (releaseGhosts == null) return;
        try {
            releaseGhosts.invoke(null);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /** Asks Daldelin Portals to capture the client's local chunks around the given position. */
    public static void preserveSource(String world, double x, double z) {
        init();
        if (captureLocal == null) return;
        try {
            captureLocal.invoke(null, world, x, z);
        } catch (ReflectiveOperationException exception) {
            // Unlike the silent wrappers, this and lightingReady log a warning when the call
            // fails.
            DaldelinAirshipsClient.LOGGER.warn("Cannot preserve portal source", exception);
        }
    }

    /** Marks the given chunk's prepared terrain as ready for the portal renderer. */
    public static void lightingReady(class_638 world, int chunkX, int chunkZ) {
        init();
        if (lightingReady == null) return;
        try {
            lightingReady.invoke(null, world, chunkX, chunkZ);
        } catch (ReflectiveOperationException exception) {
            DaldelinAirshipsClient.LOGGER.warn("Cannot mark prepared terrain ready", exception);
        }
    }
}

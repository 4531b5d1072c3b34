package com.daldelin.airships.client.compat;

import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.magic.MagicVoyageClient;
import com.daldelin.airships.client.ships.IsolatedMatrixStack;
import com.daldelin.airships.client.ships.ShipBlockRaycast;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

/**
 * Reflective bridge to the furniture mod's ship API
 * {@code com.daldelin.furniture.ship.ShipFurnitureApi}.
 *
 * <p>The furniture mod is optional. The API's {@link MethodHandle}s are looked up
 * once, on the first {@link #available()} call, and every bridge method returns an
 * inert value when the furniture mod is absent.</p>
 *
 * <p><b>Discovery</b> ({@link #init()}) runs once and has three outcomes:</p>
 * <ul>
 *   <li>The furniture class is absent → return silently, bridge off.</li>
 *   <li>The class is present but a required method is missing or has another
 *       signature → one error logged, bridge off.</li>
 *   <li>Discovery succeeds → available.</li>
 * </ul>
 *
 * <p><b>Per-call</b> ({@link #failure(String, Throwable)}) — a single invocation
 * throws. This is logged at most {@link #MAX_LOGGED_FAILURES} times, and the call
 * returns an inert value.</p>
 */
public final class FurnitureCompat {

    /** Fully-qualified class name of the furniture mod's ship API. */
    private static final String API_CLASS = "com.daldelin.furniture.ship.ShipFurnitureApi";

    /**
     * Static bridge only; never instantiated.
     */
    private FurnitureCompat() {}

    /** Discovery has run, whatever its outcome. */
    private static volatile boolean initialized = false;

    /** True only when discovery succeeded. */
    private static volatile boolean available = false;

    public static class_238[] placementPreviewBoxes(Object preview) {
        // Optional hook, so its handle may be null even while the bridge is available. Each call
        // returns a fresh empty array.
        if (!available() || mhPreviewBoxes == null) return new class_238[0];
        try { return (class_238[]) mhPreviewBoxes.invoke(preview); }
        catch (Throwable t) { failure("placementPreviewBoxes", t); return new class_238[0]; }
    }

    /** Whether the furniture mod allows placing the held item; true when the hook
     *  is missing, false when the call fails. */
    public static boolean heldPlacementAllowed() {
        // A missing hook does not block placement, but a failing call does.
        if (!available() || mhHeldPlacementAllowed == null) return true;
        try { return (boolean) mhHeldPlacementAllowed.invoke(); }
        catch (Throwable t) { failure("heldPlacementAllowed", t); return false; }
    }

    /** A furniture placement preview for this cell, face and hit point, or null. */
    public static Object createPlacementPreview(
            int i, int j, int k, int face, double lx, double ly, double lz) {
        if (!available() || mhCreatePreview == null) return null;
        try { return mhCreatePreview.invoke(i, j, k, face, lx, ly, lz); }
        catch (Throwable t) { failure("createPlacementPreview", t); return null; }
    }

    /** Whether the preview is blocked; true when the hook is missing or fails. */
    public static boolean placementPreviewBlocked(
            String body, Object preview, class_243 shift) {
        // Both a missing and a failing hook report the preview as blocked.
        if (!available() || mhPreviewBlocked == null) return true;
        try { return (boolean) mhPreviewBlocked.invoke(body, preview, shift); }
        catch (Throwable t) { failure("placementPreviewBlocked", t); return true; }
    }

    /** Renders the preview into a copy of the stack's top (like {@link #render}). */
    public static boolean renderPlacementPreview(Object preview, class_4587 ms,
            class_4597 vcp, boolean blocked) {
        if (!available() || mhRenderPreview == null) return false;
        try {
            // Passes a copy of the top, so pushes or transforms made by the furniture mod never
            // reach the caller's stack.
            mhRenderPreview.invoke(preview, IsolatedMatrixStack.copyTop(ms), vcp, blocked);
            return true;
        } catch (Throwable t) { failure("renderPlacementPreview", t); return false; }
    }

    public static double worldTargetDistanceSquared(double ex, double ey, double ez) {
        // Infinity means no furniture target, so any other target compares nearer.
        if (!available() || mhWorldTarget == null) return Double.POSITIVE_INFINITY;
        try { return (double) mhWorldTarget.invoke(ex, ey, ez); }
        catch (Throwable t) { failure("worldTargetDistanceSquared", t); return Double.POSITIVE_INFINITY; }
    }

    /** Forwards the left and right values for the model parts of this id. */
    public static void updateModelParts(String id, double left, double right) {
        if (!available() || mhModelParts == null) return;
        try { mhModelParts.invoke(id, left, right); }
        catch (Throwable t) { failure("updateModelParts", t); }
    }

    /** Per-call failure count — drives log rate-limiting only, never control flow. */
    private static int loggedFailures = 0;

    /** Whether the furniture API was found; runs discovery on the first call. */
    public static boolean available() {
        // The volatile flag is read without the lock. init() writes available before initialized,
        // in its finally block, so a caller that sees initialized as true also sees the final
        // value of available.
        if (!initialized) init();
        return available;
    }

    // -------------------------------------------------------------------------
    // Discovery
    // -------------------------------------------------------------------------

    /**
     * Looks up and caches every {@link MethodHandle} once. Optional hooks may be
     * missing; a missing required method disables the bridge.
     */
    private static synchronized void init() {
        // Re-checked under the lock, so threads that raced past the unlocked check do not run
        // discovery twice.
        if (initialized) return;
        try {
            // Passing false loads the class without running its static initializer just to test
            // presence. The class is initialized later, on the first handle invocation.
            Class<?> api = Class.forName(
                    API_CLASS, false, FurnitureCompat.class.getClassLoader());
            MethodHandles.Lookup lookup = MethodHandles.lookup();

            // Optional: hands the furniture mod a query for the ship being crossed.
            try {
                // The setter is invoked at once to register the supplier a single time. Only
                // NoSuchMethodException is tolerated here; any other failure, including one thrown
                // by the setter, reaches the outer catch and turns the whole bridge off.
                lookup.findStatic(api, "setCrossingShipQuery",
                        MethodType.methodType(void.class, Supplier.class))
                        .invoke((Supplier<String>)
                                MagicVoyageClient::crossingShip);
            } catch (NoSuchMethodException e) {
                // hook absent; the bridge works without it
            }

            // Optional: furniture placement previews.
            try {
                // These five hooks share one try. If one is missing, the handles bound before it
                // stay set and the later ones stay null, which is why each preview method checks
                // its own handle.
                mhHeldPlacementAllowed = lookup.findStatic(api, "heldPlacementAllowed",
                        MethodType.methodType(boolean.class));
                mhCreatePreview = lookup.findStatic(api, "createPlacementPreview",
                        MethodType.methodType(Object.class,
                                int.class, int.class, int.class, int.class,
                                double.class, double.class, double.class));
                mhPreviewBoxes = lookup.findStatic(api, "placementPreviewBoxes",
                        MethodType.methodType(class_238[].class, Object.class));
                mhPreviewBlocked = lookup.findStatic(api, "placementPreviewBlocked",
                        MethodType.methodType(boolean.class,
                                String.class, Object.class, class_243.class));
                mhRenderPreview = lookup.findStatic(api, "renderPlacementPreview",
                        MethodType.methodType(void.class, Object.class,
                                class_4587.class, class_4597.class, boolean.class));
            } catch (NoSuchMethodException e) {
                // hooks absent; the bridge works without them
            }

            // Has its own try, so a missing model-parts hook leaves the other optional hooks
            // unaffected.
            try {
                mhModelParts = lookup.findStatic(api, "updateModelParts",
                        MethodType.methodType(void.class,
                                String.class, double.class, double.class));
            } catch (NoSuchMethodException e) {
                // hook absent; the bridge works without it
            }

            // Has its own try for the same reason; a missing hook leaves mhWorldTarget null and
            // the bridge method returns infinity.
            try {
                mhWorldTarget = lookup.findStatic(api, "worldTargetDistanceSquared",
                        MethodType.methodType(double.class,
                                double.class, double.class, double.class));
            } catch (NoSuchMethodException e) {
                // hook absent; the bridge works without it
            }

            // Optional: lets the furniture mod ask whether the player's aim currently
            // hits a ship block.
            try {
                lookup.findStatic(api, "setCarrierTargetQuery",
                        MethodType.methodType(void.class,
                                BooleanSupplier.class))
                        .invoke((BooleanSupplier) () -> {
                            // Evaluated each time the furniture mod asks, not at registration. It
                            // returns false while there is no player.
                            class_310 mc = class_310.method_1551();
                            return mc.field_1724 != null
                                    && ShipBlockRaycast
                                            .raycastFresh(mc,
                                                    mc.method_60646().method_60637(false)) != null;
                        });
            } catch (NoSuchMethodException e) {
                // hook absent; the bridge works without it
            }

            // Required from here on: a missing or mismatched method throws to the outer catch and
            // leaves the bridge off. Handles bound before the failure stay set, but every caller
            // checks available() first. Because available implies these handles are all bound,
            // their bridge methods do not null-check them.
            mhHasPieces = lookup.findStatic(
                    api, "hasPieces", MethodType.methodType(boolean.class, String.class));
            mhRevision = lookup.findStatic(
                    api, "revision", MethodType.methodType(int.class, String.class));
            mhPieceCount = lookup.findStatic(
                    api, "pieceCount", MethodType.methodType(int.class, String.class));
            mhRender = lookup.findStatic(api, "render", MethodType.methodType(void.class,
                    String.class, class_4587.class, class_4597.class, float.class, ToIntFunction.class));

            mhRayHit = lookup.findStatic(api, "rayHit", MethodType.methodType(long.class,
                    String.class, double.class, double.class, double.class,
                    double.class, double.class, double.class, double.class, double[].class));

            mhCollectBoxes = lookup.findStatic(api, "collectBoxes", MethodType.methodType(int.class,
                    String.class, double.class, double.class, double.class,
                    double.class, double.class, double.class, double[].class));
            mhRenderOutline = lookup.findStatic(api, "renderOutline", MethodType.methodType(void.class,
                    String.class, class_4587.class, class_4597.class, long.class, int.class));
            mhIsContainer = lookup.findStatic(api, "isContainer", MethodType.methodType(boolean.class,
                    String.class, long.class, int.class));
            mhTypeIdAt = lookup.findStatic(api, "typeIdAt", MethodType.methodType(String.class,
                    String.class, long.class, int.class));
            mhSendInteract = lookup.findStatic(api, "sendInteract", MethodType.methodType(void.class,
                    String.class, long.class, int.class));
            mhSendBreak = lookup.findStatic(api, "sendBreak", MethodType.methodType(void.class,
                    String.class, long.class, int.class));
            mhSendPlace = lookup.findStatic(api, "sendPlace", MethodType.methodType(boolean.class,
                    String.class, int.class, int.class, int.class, int.class,
                    double.class, double.class, double.class, boolean.class));
            mhHeldFurnitureType = lookup.findStatic(api, "heldFurnitureType",
                    MethodType.methodType(String.class));

            // Set only after every required handle above has bound.
            available = true;
            DaldelinAirshipsClient.LOGGER.info(
                    "[Ships] мост к мебели подключён ({})", API_CLASS);
        } catch (ClassNotFoundException e) {
            // Furniture mod is not installed — the expected, common case.
            available = false;
        } catch (Throwable t) {
            // The class is present but its API did not bind.
            available = false;
            DaldelinAirshipsClient.LOGGER.error(
                    "[Ships] мод мебели найден, но API не совпал — мебель на кораблях отключена",
                    t);
        } finally {
            // Runs on every outcome, so discovery is never retried, even after an error.
            initialized = true;
        }
    }

    /**
     * Logs a per-call failure, but only the first {@link #MAX_LOGGED_FAILURES} times
     * so a persistent misbehaviour cannot spam the log every frame.
     */
    private static void failure(String what, Throwable t) {
        // Once the limit is reached, further failures are silent; the calling bridge method still
        // returns its inert value.
        if (loggedFailures >= MAX_LOGGED_FAILURES) return;
        loggedFailures++;
        DaldelinAirshipsClient.LOGGER.error(
                "[Ships] вызов мебели {} упал ({}/{})", what, loggedFailures, MAX_LOGGED_FAILURES, t);
    }

    /**
     * Caps how many per-call failures are logged over the whole session.
     */
    private static final int MAX_LOGGED_FAILURES = 5;

    // -------------------------------------------------------------------------
    // Bridged furniture-API methods.
    // -------------------------------------------------------------------------

    private static MethodHandle mhHasPieces;
    private static MethodHandle mhModelParts;
    private static MethodHandle mhWorldTarget;
    private static MethodHandle mhHeldPlacementAllowed;
    private static MethodHandle mhCreatePreview;
    private static MethodHandle mhPreviewBoxes;
    private static MethodHandle mhPreviewBlocked;
    private static MethodHandle mhRenderPreview;

    /**
     * Whether the furniture mod has anything to show for this ship.
     *
     * @param shipId the ship id (null-safe — treated as false)
     * @return true when furniture data exists for the ship
     */
    public static boolean hasPieces(String shipId) {
        // The ship id is checked before invoking, so the furniture mod never receives null.
        if (!available() || shipId == null) return false;
        try { return (boolean) mhHasPieces.invoke(shipId); }
        catch (Throwable t) { failure("hasPieces", t); return false; }
    }

    /**
     * The furniture revision of the ship.
     *
     * @param shipId the ship id (null-safe — treated as 0)
     * @return the current revision, or 0 when unknown
     */
    public static int revision(String shipId) {
        if (!available() || shipId == null) return 0;
        try { return (int) mhRevision.invoke(shipId); }
        catch (Throwable t) { failure("revision", t); return 0; }
    }

    /** Number of furniture pieces on this ship. */
    public static int pieceCount(String shipId) {
        if (!available() || shipId == null) return 0;
        try { return (int) mhPieceCount.invoke(shipId); }
        catch (Throwable t) { failure("pieceCount", t); return 0; }
    }

    /**
     * Renders the ship's furniture into a copy of the matrix stack's top and the
     * supplied buffers.
     *
     * @param shipId    the ship id (null-safe — no-op)
     * @param matrices  world matrix stack; only its top is copied, never mutated
     * @param vcp       shared buffer source
     * @param tickDelta partial tick
     * @param lightFn   light lookup per block position
     */
    public static void render(String shipId, class_4587 matrices, class_4597 vcp, float tickDelta,
            ToIntFunction<class_2338> lightFn) {
        if (!available() || shipId == null) return;
        try {
            mhRender.invoke(shipId, IsolatedMatrixStack.copyTop(matrices), vcp, tickDelta, lightFn);
        } catch (Throwable t) { failure("render", t); }
    }

    private static MethodHandle mhRevision;
    private static MethodHandle mhPieceCount;
    private static MethodHandle mhRender;

    // --- world interaction ---

    private static MethodHandle mhRayHit;
    private static MethodHandle mhCollectBoxes;
    private static MethodHandle mhRenderOutline;
    private static MethodHandle mhIsContainer;
    private static MethodHandle mhTypeIdAt;
    private static MethodHandle mhSendInteract;
    private static MethodHandle mhSendBreak;
    private static MethodHandle mhSendPlace;
    private static MethodHandle mhHeldFurnitureType;

    // -------------------------------------------------------------------------
    // world interaction
    // -------------------------------------------------------------------------

    /**
     * First piece the ray hits.
     *
     * @return the furniture mod's hit value, or {@link Long#MIN_VALUE} when there
     *         is no bridge, no ship id or the call fails.
     */
    public static long rayHit(String shipId,
            double ox, double oy, double oz, double dx, double dy, double dz, double maxDist,
            double[] out) {
        // Long.MIN_VALUE is the no-hit value on every failure path.
        if (!available() || shipId == null) return Long.MIN_VALUE;
        try {
            return (long) mhRayHit.invoke(shipId, ox, oy, oz, dx, dy, dz, maxDist, out);
        } catch (Throwable t) { failure("rayHit", t); return Long.MIN_VALUE; }
    }

    /**
     * Fills {@code boxes} with the boxes of pieces within the given bounds and
     * returns the count reported by the furniture mod.
     */
    public static int collectBoxes(String shipId, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, double[] boxes) {
        // A null buffer returns 0 without calling the furniture mod.
        if (!available() || shipId == null || boxes == null) return 0;
        try {
            return (int) mhCollectBoxes.invoke(shipId,
                    minX, minY, minZ, maxX, maxY, maxZ, boxes);
        } catch (Throwable t) { failure("collectBoxes", t); return 0; }
    }

    /** Renders the outline of a piece into a copy of the stack's top. */
    public static void renderOutline(String shipId, class_4587 matrices,
            class_4597 vcp, long pos, int subKey) {
        if (!available() || shipId == null) return;
        try {
            mhRenderOutline.invoke(shipId, IsolatedMatrixStack.copyTop(matrices),
                    vcp, pos, subKey);
        } catch (Throwable t) { failure("renderOutline", t); }
    }

    /** Whether this piece is a container. */
    public static boolean isContainer(String shipId, long pos, int subKey) {
        if (!available() || shipId == null) return false;
        try {
            return (boolean) mhIsContainer.invoke(shipId, pos, subKey);
        } catch (Throwable t) { failure("isContainer", t); return false; }
    }

    /** The type id of the piece at this position, or null. */
    public static String typeIdAt(String shipId, long pos, int subKey) {
        if (!available() || shipId == null) return null;
        try {
            return (String) mhTypeIdAt.invoke(shipId, pos, subKey);
        } catch (Throwable t) { failure("typeIdAt", t); return null; }
    }

    /** Sends the interact intent for a piece. */
    public static void sendInteract(String shipId, long pos, int subKey) {
        if (!available() || shipId == null) return;
        try { mhSendInteract.invoke(shipId, pos, subKey); }
        catch (Throwable t) { failure("sendInteract", t); }
    }

    /** Sends the break intent for a piece. */
    public static void sendBreak(String shipId, long pos, int subKey) {
        if (!available() || shipId == null) return;
        try { mhSendBreak.invoke(shipId, pos, subKey); }
        catch (Throwable t) { failure("sendBreak", t); }
    }

    /** Sends a place intent for the held furniture item.
     *  @return what the furniture mod reports; false when there is no bridge,
     *          no ship id or the call fails. */
    public static boolean sendPlace(String shipId, int cellX, int cellY, int cellZ, int faceCode,
            double hitLocalX, double hitLocalY, double hitLocalZ, boolean sneak) {
        if (!available() || shipId == null) return false;
        try {
            return (boolean) mhSendPlace.invoke(shipId, cellX, cellY, cellZ, faceCode,
                    hitLocalX, hitLocalY, hitLocalZ, sneak);
        } catch (Throwable t) { failure("sendPlace", t); return false; }
    }

    /** Type id of the held furniture item, or null if not holding one. */
    public static String heldFurnitureType() {
        // Takes no ship id, so only the bridge itself is checked.
        if (!available()) return null;
        try { return (String) mhHeldFurnitureType.invoke(); }
        catch (Throwable t) { failure("heldFurnitureType", t); return null; }
    }
}

package com.daldelin.airships.client.ships.siege;

import com.daldelin.airships.client.network.ShipPayloads;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2540;

/**
 * Client side of the crew-mount/turret-control system. Holds the current mount
 * ({@link #mountedShipId}, {@link #mountedWeaponIndex}) and sends raw
 * {@link ShipPayloads#sendSiege} packets. The tick-based movement updates are
 * sent by {@link SiegeMountTickHandler} (runs every tick).
 *
 * <p>Actions: {@code ACT_FIRE} / {@code ACT_UNMOUNT} (no extra payload),
 * {@code ACT_AIM} (2 floats), {@code ACT_MOVE} (2 bytes), {@code ACT_INTERACT}.
 * The mount itself is set from the server through {@link #onServerMountState}.
 */
public final class SiegeMountState {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private SiegeMountState() {}

    // Current mount, updated through onServerMountState.
    private static String mountedShipId = null;   // null = not mounted
    /**
     * Stays -1 exactly when mountedShipId is null.
     */
    private static int mountedWeaponIndex = -1;   // -1 = not mounted

    // Already-sent aim values, used by sendAim for dedup.
    private static float lastSentYaw = Float.NaN;
    /**
     * NaN means no aim has been sent since the last unmount, so the next sendAim always goes out.
     */
    private static float lastSentPitch = Float.NaN;

    // Action codes, written as the first byte of each siege packet.
    public static final byte ACT_INTERACT = 0;
    public static final byte ACT_FIRE = 1;
    public static final byte ACT_UNMOUNT = 2;
    public static final byte ACT_AIM = 3;
    public static final byte ACT_MOVE = 4;

    // Deduplication: whether the last ACT_MOVE sent was "moving" (1) or "not moving" (0).
    private static byte lastSentMoveByte = 0;

    /** Whether the local player is currently mounted on a turret. */
    public static boolean isMounted() {
        return mountedShipId != null;
    }

    /** Returns the ship ID of the mounted turret, or null if not mounted. */
    public static String getShipId() {
        return mountedShipId;
    }

    /** Returns the weapon index of the mounted turret, or -1 if not mounted. */
    public static int getWeaponIndex() {
        return mountedWeaponIndex;
    }

    /**
     * Applies the mount state reported by the server. A negative weaponIndex
     * means unmounted; otherwise adopt the reported mount.
     */
    public static void onServerMountState(String shipId, int weaponIndex) {
        // Any negative index unmounts, and shipId is then ignored. The aim dedup resets so a later
        // mount sends its aim at once.
        if (weaponIndex < 0) {
            mountedShipId = null;
            mountedWeaponIndex = -1;
            lastSentYaw = Float.NaN;
            lastSentPitch = Float.NaN;
        } else {
            mountedShipId = shipId;
            mountedWeaponIndex = weaponIndex;
        }
    }

    /**
     * Sends an interact request for a turret. No mount state is changed on the
     * client; the server reports the result.
     */
    public static void sendInteract(String shipId, int weaponIndex) {
        // Works unmounted: the caller supplies the target turret.
        sendNoArgs(ACT_INTERACT, shipId, weaponIndex);
    }

    /** Fire the mounted weapon. */
    public static void sendFire() {
        // Only the currently mounted weapon may fire.
        if (mountedShipId == null) return;
        sendNoArgs(ACT_FIRE, mountedShipId, mountedWeaponIndex);
    }

    public static void sendUnmount() {
        // Only the currently mounted weapon may dismount.
        if (mountedShipId == null) return;
        sendNoArgs(ACT_UNMOUNT, mountedShipId, mountedWeaponIndex);
    }

    /**
     * Send movement input (WASD). While moving it is sent on every call; a stop
     * is sent once and repeated stops are skipped.
     */
    public static void sendMove(int forward, int strafe) {
        // Only while mounted.
        if (mountedShipId == null) return;
        // Both inputs are expected in -1..1, since each is written as a single byte.
        boolean moving = forward != 0 || strafe != 0;
        if (!moving) {
            // The initial 0 means an idle client never sends a stop.
            if (lastSentMoveByte == 0) return; // already stopped, no duplicate
            lastSentMoveByte = 0;
        } else {
            lastSentMoveByte = 1;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_52997(ACT_MOVE);
        byte[] idBytes = mountedShipId.getBytes(StandardCharsets.UTF_8);
        buf.method_53002(idBytes.length);
        buf.method_52983(idBytes);
        buf.method_53002(mountedWeaponIndex);
        buf.method_52997(forward);
        buf.method_52997(strafe);
        ShipPayloads.sendSiege(buf);
    }

    /**
     * Send the current mounted turret aim. Dedup threshold 0.5° to avoid
     * flooding when the mouse barely moves. Returns immediately when not mounted.
     */
    public static void sendAim(float yaw, float pitch) {
        // Only the currently mounted weapon's aim may be updated.
        if (mountedShipId == null) return;
        // A send is skipped only when both angles moved less than 0.5 degrees. Example: yaw 10.0
        // to 10.4 is skipped, 10.0 to 10.5 is sent.
        if (!Float.isNaN(lastSentYaw)
                && Math.abs(yaw - lastSentYaw) < 0.5f
                && Math.abs(pitch - lastSentPitch) < 0.5f) {
            return;
        }
        lastSentYaw = yaw;
        lastSentPitch = pitch;
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_52997(ACT_AIM);
        byte[] idBytes = mountedShipId.getBytes(StandardCharsets.UTF_8);
        buf.method_53002(idBytes.length);
        buf.method_52983(idBytes);
        buf.method_53002(mountedWeaponIndex);
        buf.method_52941(yaw);
        buf.method_52941(pitch);
        ShipPayloads.sendSiege(buf);
    }

    /**
     * shipId must be non-null; getBytes on null throws.
     */
    private static void sendNoArgs(byte action, String shipId, int weaponIndex) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_52997(action);
        byte[] idBytes = shipId.getBytes(StandardCharsets.UTF_8);
        buf.method_53002(idBytes.length);
        buf.method_52983(idBytes);
        buf.method_53002(weaponIndex);
        ShipPayloads.sendSiege(buf);
    }
}

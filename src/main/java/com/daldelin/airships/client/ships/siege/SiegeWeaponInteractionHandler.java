package com.daldelin.airships.client.ships.siege;

import java.util.Optional;

import net.minecraft.class_310;

/**
 * Routes the client's siege weapon input into the mount state: right-click on a
 * weapon asks the server to mount it, left-click fires while mounted, sneak
 * dismounts. Each method returns {@code true} when the siege layer consumed the
 * input, {@code false} to fall through.
 */
public class SiegeWeaponInteractionHandler {

    /**
     * Right-click: consumed while mounted; otherwise sends an interact for the
     * weapon under the crosshair, if any.
     *
     * @return true when the click is consumed.
     */
    public static boolean tryHandleRightClick(class_310 client) {
        // While mounted, every right-click is swallowed, so it never reaches normal handling or
        // another weapon.
        if (SiegeMountState.isMounted()) {
            return true;
        }
        Optional<SiegeWeaponRaycast.Hit> hit = SiegeWeaponRaycast.raycast(client);
        // Nothing under the crosshair, so the click falls through.
        if (hit.isEmpty()) return false;
        // Sends the hit ship and weapon index to the server.
        SiegeMountState.sendInteract(hit.get().shipId(), hit.get().weaponIndex());
        // The click is consumed once the request is sent, without waiting for the server.
        return true;
    }

    /** Left-click: while mounted, fires. @return true when the click is consumed. */
    public static boolean tryHandleLeftClick() {
        // Left-click and sneak are consumed only while mounted; otherwise they fall through
        // unchanged.
        if (!SiegeMountState.isMounted()) return false;
        SiegeMountState.sendFire();
        return true;
    }

    /** Shift/sneak: dismounts an active gunner. @return true when consumed. */
    public static boolean tryHandleSneak() {
        if (!SiegeMountState.isMounted()) return false;
        SiegeMountState.sendUnmount();
        return true;
    }
}

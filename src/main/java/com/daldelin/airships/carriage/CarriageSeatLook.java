package com.daldelin.airships.carriage;

/** Keeps a seated occupant in the saddle while leaving limited look freedom. */
public final class CarriageSeatLook {
    private CarriageSeatLook() { }

    /**
     * Wraps to [-180, 180) and clamps to ±75, e.g. body 170, look -170 gives 190.
     */
    public static float headYaw(float bodyYaw, float lookYaw) {
        float relative = (lookYaw - bodyYaw) % 360f;
        if (relative >= 180f) relative -= 360f;
        if (relative < -180f) relative += 360f;
        return bodyYaw + Math.max(-75f, Math.min(75f, relative));
    }
}

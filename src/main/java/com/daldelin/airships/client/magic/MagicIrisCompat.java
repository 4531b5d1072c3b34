package com.daldelin.airships.client.magic;

import java.lang.reflect.Field;

/**
 * Iris compatibility. Iris's shadow-pass flag ({@code ShadowRenderer.ACTIVE}) is looked up by name,
 * so Iris stays an optional dependency; without Iris the pass is never reported.
 */
public final class MagicIrisCompat {

    /**
     * Resolved once when the class loads; null without Iris.
     */
    private static final Field SHADOW = findShadow();

    private MagicIrisCompat() {
    }

    private static Field findShadow() {
        try {
            return Class.forName("net.irisshaders.iris.shadows.ShadowRenderer").getField("ACTIVE");
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /** Is Iris now rendering its own shadow pass (from the light). */
    public static boolean shadowPass() {
        try {
            // A static field, hence getBoolean(null). getField finds only public fields.
            return SHADOW != null && SHADOW.getBoolean(null);
        } catch (IllegalAccessException e) {
            return false;
        }
    }
}

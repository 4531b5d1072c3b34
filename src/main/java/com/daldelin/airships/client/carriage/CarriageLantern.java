package com.daldelin.airships.client.carriage;

import net.minecraft.class_243;
import net.minecraft.class_765;

/** Client-only authored lantern: model attachment, bulb face, and runtime light source. */
public final class CarriageLantern {
    private CarriageLantern() {}

    /** One centre of the Dilizhan's glass belly glow; model-local, visual block units. */
    public static final class_243 CENTRE = new class_243(1.46336875, 2.561070625, -1.084835);
    public static final int LUMINANCE = 15;

    /**
     * Upper bound on simultaneous light sources, nearest to the camera first.
     */
    public static final int MAX_SOURCES = 12;

    /** Maximum camera distance for a light source, in blocks. */
    public static final double RANGE = 48.0;

    public static boolean present(String model) {
        return "dilizhans".equals(model);
    }

    /** Renders the lantern bone at full block light, keeping the original sky light. */
    public static int boneLight(String model, String bone, int light) {
        // Block light is forced to LUMINANCE; the sky light packed in the incoming value is kept.
        return present(model) && "bone8".equals(bone)
                ? class_765.method_23687(LUMINANCE, class_765.method_24187(light))
                : light;
    }
}

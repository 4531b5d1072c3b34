// Stand-in for Minecraft 1.21.1's DustParticleEffect (net.minecraft.particle.DustParticleEffect): a coloured dust particle, for the mod to run without the game.
package net.minecraft;

import org.joml.Vector3f;

public class class_2390 implements class_2394 {
    /** The dust particle kind. */
    static final class_2396<class_2390> TYPE = new class_2396<>(false) {};

    private final Vector3f color;
    private final float scale;

    /** {@code color} is red, green, blue in 0..1; {@code scale} is clamped to 0.01..4. */
    public class_2390(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        this.scale = Math.max(0.01f, Math.min(4.0f, scale));
    }

    @Override
    public class_2396<class_2390> method_10295() {
        return TYPE;
    }
}

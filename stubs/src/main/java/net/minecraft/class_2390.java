// Stand-in for Minecraft 1.21.1's DustParticleEffect (net.minecraft.particle.DustParticleEffect): a coloured dust particle, for the mod to run without the game.
package net.minecraft;

import org.joml.Vector3f;

public class class_2390 implements class_2394 {
    /** The dust particle kind. */
    static final class_2396<class_2390> TYPE = new class_2396<>(false) {};

    /** {@code color} is red, green, blue in 0..1; {@code scale} is 0.01..4 in the game. Neither is kept: nothing reads them back. */
    public class_2390(Vector3f color, float scale) {
    }

    @Override
    public class_2396<class_2390> method_10295() {
        return TYPE;
    }
}

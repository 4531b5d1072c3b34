// Stand-in for Minecraft 1.21.1's ParticleEffect (net.minecraft.particle.ParticleEffect): what a particle is made of, for the mod to run without the game.
package net.minecraft;

public interface class_2394 {
    class_2396<?> method_10295();
}

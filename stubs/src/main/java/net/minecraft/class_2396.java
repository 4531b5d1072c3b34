// Stand-in for Minecraft 1.21.1's ParticleType (net.minecraft.particle.ParticleType): a kind of particle, for the mod to run without the game.
package net.minecraft;

public class class_2396<T extends class_2394> {
    protected class_2396(boolean alwaysShow) {
    }
}

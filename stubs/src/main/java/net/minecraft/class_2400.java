// Stand-in for Minecraft 1.21.1's SimpleParticleType (net.minecraft.particle.SimpleParticleType): a particle kind without parameters, itself the effect, for the mod to run without the game.
package net.minecraft;

public class class_2400 extends class_2396<class_2400> implements class_2394 {
    private final String name;

    public class_2400(String name, boolean alwaysShow) {
        super(alwaysShow);
        this.name = name;
    }

    @Override
    public class_2400 method_10295() {
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}

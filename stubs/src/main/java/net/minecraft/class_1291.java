// Stand-in for Minecraft 1.21.1's StatusEffect (net.minecraft.entity.effect.StatusEffect): a named effect kind for the mod to run without the game.
package net.minecraft;

public class class_1291 {
    private final String name;

    public class_1291(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}

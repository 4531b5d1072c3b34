// Stand-in for Minecraft 1.21.1's StatusEffects (net.minecraft.entity.effect.StatusEffects): the effect entries the mod checks, for the mod to run without the game.
package net.minecraft;

public final class class_1294 {
    private class_1294() {}

    public static final class_6880<class_1291> field_5919 = class_6880.method_40223(new class_1291("blindness"));
    public static final class_6880<class_1291> field_38092 = class_6880.method_40223(new class_1291("darkness"));
}

// Stand-in for Minecraft 1.21.1's SoundEvents (net.minecraft.sound.SoundEvents): the sound constants the mod plays, for the mod to run without the game.
package net.minecraft;

/** Stand-in ids named after the intermediary fields. */
public final class class_3417 {
    private class_3417() {}

    public static final class_3414 field_14600 = class_3414.method_47908(class_2960.method_60655("minecraft", "field_14600"));
    public static final class_3414 field_14737 = class_3414.method_47908(class_2960.method_60655("minecraft", "field_14737"));
    public static final class_3414 field_15238 = class_3414.method_47908(class_2960.method_60655("minecraft", "field_15238"));
}

// Stand-in for Minecraft 1.21.1's BlockSoundGroup (net.minecraft.sound.BlockSoundGroup): the sounds a block makes, for the mod to run without the game.
package net.minecraft;

public class class_2498 {
    public static final class_2498 field_11547 = of("wood");
    public static final class_2498 field_11544 = of("stone");
    public static final class_2498 field_11533 = of("metal");
    public static final class_2498 field_11537 = of("glass");
    public static final class_2498 field_11543 = of("wool");
    public static final class_2498 field_22152 = of("stem");
    public static final class_2498 field_40315 = of("nether_wood");
    public static final class_2498 field_40314 = of("bamboo_wood");
    public static final class_2498 field_42766 = of("cherry_wood");
    public static final class_2498 field_29033 = of("deepslate");
    public static final class_2498 field_27202 = of("tuff");
    public static final class_2498 field_27204 = of("copper");
    /** Stand-in addition: the game's grass group (its intermediary name is one the mod never uses), for grass blocks. */
    static final class_2498 GRASS = of("grass");

    private final class_3414 breakSound;

    public class_2498(float volume, float pitch, class_3414 breakSound, class_3414 stepSound, class_3414 placeSound,
                      class_3414 hitSound, class_3414 fallSound) {
        this.breakSound = breakSound;
    }

    /** A group with the sounds block.NAME.break, .step, .place, .hit and .fall at volume 1 and pitch 1. */
    private static class_2498 of(String name) {
        return new class_2498(1.0f, 1.0f, sound(name, "break"), sound(name, "step"), sound(name, "place"),
                sound(name, "hit"), sound(name, "fall"));
    }

    private static class_3414 sound(String name, String action) {
        return class_3414.method_47908(class_2960.method_60655("minecraft", "block." + name + "." + action));
    }

    public class_3414 method_10595() {
        return breakSound;
    }
}

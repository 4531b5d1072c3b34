// Stand-in for Minecraft 1.21.1's Items (net.minecraft.item.Items): the item constants the mod compares against and an axe, for the mod to run without the game.
package net.minecraft;

/**
 * The mod only compares stacks against these constants by identity, so their ids here are
 * stand-in ids named after the intermediary fields, except air.
 */
public final class class_1802 {
    private class_1802() {}

    public static final class_1792 field_8162 = new class_1792("minecraft:air"); // AIR
    public static final class_1792 field_8145 = new class_1792("minecraft:field_8145");
    public static final class_1792 field_8187 = new class_1792("minecraft:field_8187");
    public static final class_1792 field_8894 = new class_1792("minecraft:field_8894");
    public static final class_1792 field_8183 = new class_1792("minecraft:field_8183");
    public static final class_1792 field_28659 = new class_1792("minecraft:field_28659");
    public static final class_1792 field_28410 = new class_1792("minecraft:field_28410");
    /** IRON_AXE: an axe (in the axes tag) for the host's {@code hold}. */
    public static final class_1792 field_8475 = new class_1792("minecraft:iron_axe", class_3489.field_42612);
}

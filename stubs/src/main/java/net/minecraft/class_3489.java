// Stand-in for Minecraft 1.21.1's ItemTags (net.minecraft.registry.tag.ItemTags): the axes tag.
package net.minecraft;

public final class class_3489 {
    /** AXES */
    public static final class_6862<class_1792> field_42612 = class_6862.method_40092(
            class_5321.method_29180(class_2960.method_60655("minecraft", "item")),
            class_2960.method_60655("minecraft", "axes"));

    private class_3489() {
    }
}

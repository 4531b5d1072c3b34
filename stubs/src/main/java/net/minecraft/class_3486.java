// Stand-in for Minecraft 1.21.1's FluidTags (net.minecraft.registry.tag.FluidTags): the water tag.
package net.minecraft;

public final class class_3486 {
    /** WATER */
    public static final class_6862<class_3611> field_15517 = class_6862.method_40092(
            class_5321.method_29180(class_2960.method_60655("minecraft", "fluid")),
            class_2960.method_60655("minecraft", "water"));

    private class_3486() {
    }
}

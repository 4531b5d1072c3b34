// Stand-in for Minecraft 1.21.1's Hand (net.minecraft.util.Hand): main and off hand.
package net.minecraft;

public enum class_1268 {
    /** MAIN_HAND */
    field_5808,
    /** OFF_HAND */
    field_5810
}

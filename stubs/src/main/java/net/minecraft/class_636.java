// Stand-in for Minecraft 1.21.1's ClientPlayerInteractionManager (net.minecraft.client.network.ClientPlayerInteractionManager): records cancelled block breaking and stopped item use.
package net.minecraft;

public class class_636 {
    private int blockBreakingCancels;
    private int itemUseStops;

    public class_636(class_310 client, class_634 networkHandler) {
    }

    /** cancelBlockBreaking: stops breaking the block in progress (none is tracked in the stand-in). */
    public void method_2925() {
        blockBreakingCancels++;
    }

    /** stopUsingItem: the player lets go of the item in use. */
    public void method_2897(class_1657 player) {
        itemUseStops++;
    }
}

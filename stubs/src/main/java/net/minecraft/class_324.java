// Stand-in for Minecraft 1.21.1's BlockColors (net.minecraft.client.color.block.BlockColors): no tint providers registered, so every block is untinted.
package net.minecraft;

public class class_324 {
    public class_324() {
    }

    /** getColor: -1 means no tint, as the game answers for blocks without a provider. */
    public int method_1697(class_2680 state, class_1920 world, class_2338 pos, int tintIndex) {
        return -1;
    }
}

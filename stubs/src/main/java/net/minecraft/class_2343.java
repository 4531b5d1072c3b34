// Stand-in for Minecraft 1.21.1's BlockEntityProvider (net.minecraft.block.BlockEntityProvider): blocks that carry a block entity.
package net.minecraft;

public interface class_2343 {
    /** createBlockEntity; null when no block entity is made for the state. */
    class_2586 method_10123(class_2338 pos, class_2680 state);
}

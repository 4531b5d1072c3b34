// Stand-in for Minecraft 1.21.1's EnderChestBlock (net.minecraft.block.EnderChestBlock): the ender chest, a block that carries a block entity.
package net.minecraft;

public class class_2336 extends class_2248 implements class_2343 {
    public class_2336(class_2960 id) {
        super(id);
    }

    /** createBlockEntity: block entities are not built by this stand-in. */
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return null;
    }
}

// Stand-in for Minecraft 1.21.1's BlockItem (net.minecraft.item.BlockItem): an item that places a block, for the mod to run without the game.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    @SafeVarargs
    public class_1747(String id, class_2248 block, class_6862<class_1792>... tags) {
        super(id, tags);
        this.block = block;
    }

    public class_2248 method_7711() {
        return block;
    }
}

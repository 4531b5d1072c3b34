// Stand-in for Minecraft 1.21.1's BlockEntity (net.minecraft.block.entity.BlockEntity): extra state of a block at a position, for the mod to run without the game.
package net.minecraft;

public class class_2586 {
    private final class_2591<?> type;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
    }

    public class_2591<?> method_11017() { return type; }

    public void method_31662(class_1937 world) { }

    public void method_31664(class_2680 state) { }
}

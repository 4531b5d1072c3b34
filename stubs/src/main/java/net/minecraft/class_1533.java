// Stand-in for Minecraft 1.21.1's ItemFrameEntity (net.minecraft.entity.decoration.ItemFrameEntity): holds one item stack and its rotation for the mod to run without the game.
package net.minecraft;

public class class_1533 extends class_1297 {
    private class_1799 heldStack = class_1799.field_8037;
    private int rotation;

    public class_1533(class_1937 world) {
        super(world, 0.75f, 0.75f);
    }

    /** A frame in the block at pos, against the wall behind it as seen facing that way. */
    public class_1533(class_1937 world, class_2338 pos, class_2350 facing) {
        this(world);
        method_5814(pos.method_10263() + 0.5 - facing.method_10148() * 0.46875,
                pos.method_10264() + 0.5 - facing.method_10164() * 0.46875,
                pos.method_10260() + 0.5 - facing.method_10165() * 0.46875);
    }

    public class_1799 method_6940() { return heldStack; }

    /** setHeldItemStack */
    public void method_6935(class_1799 stack) { heldStack = stack; }

    /** The item's rotation in eighths of a turn, 0 to 7. */
    public int method_6934() { return rotation; }
}

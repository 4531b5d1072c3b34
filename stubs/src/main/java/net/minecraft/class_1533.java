// Stand-in for Minecraft 1.21.1's ItemFrameEntity (net.minecraft.entity.decoration.ItemFrameEntity): holds one item stack and its rotation for the mod to run without the game.
package net.minecraft;

public class class_1533 extends class_1297 {
    private class_1799 heldStack = class_1799.field_8037;
    private int rotation;

    public class_1533(class_1937 world) {
        super(world, 0.75f, 0.75f);
    }

    public class_1799 method_6940() { return heldStack; }

    /** The item's rotation in eighths of a turn, 0 to 7. */
    public int method_6934() { return rotation; }
}

// Stand-in for Minecraft 1.21.1's ArmorStandEntity (net.minecraft.entity.decoration.ArmorStandEntity): a living entity 0.5 wide and 1.975 tall for the mod to run without the game.
package net.minecraft;

public class class_1531 extends class_1309 {
    public class_1531(class_1937 world) {
        super(world, 0.5f, 1.975f);
    }
}

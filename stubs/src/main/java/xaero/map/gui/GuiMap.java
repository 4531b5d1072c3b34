// Stand-in for Xaero's World Map's GuiMap: the world map screen, a plain map centred on the player at a fixed scale;
// as the cursor moves and each frame it renders, the block under the cursor is kept in its mouseBlock fields.
package xaero.map.gui;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5321;

import xaero.map.MapProcessor;

public class GuiMap extends class_437 {
    /** Blocks per GUI pixel. */
    private static final double SCALE = 1.0;

    private final double centreX, centreZ;
    private int mouseBlockPosX, mouseBlockPosZ;
    private class_5321<class_1937> mouseBlockDim;

    public GuiMap(class_437 parent, class_437 escape, MapProcessor mapProcessor, class_1297 player) {
        super(class_2561.method_43470("World Map"));
        this.centreX = player.method_23317();
        this.centreZ = player.method_23321();
        this.mouseBlockDim = player.method_37908().method_27983();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        method_16014(mouseX, mouseY);
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        mouseBlockPosX = class_3532.method_15357(centreX + (mouseX - field_22789 / 2.0) * SCALE);
        mouseBlockPosZ = class_3532.method_15357(centreZ + (mouseY - field_22790 / 2.0) * SCALE);
    }
}

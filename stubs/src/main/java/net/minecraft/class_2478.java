// Stand-in for Minecraft 1.21.1's AbstractSignBlock (net.minecraft.block.AbstractSignBlock): standing, wall and hanging signs.
package net.minecraft;

public abstract class class_2478 extends class_2248 implements class_2343 {
    protected class_2478(class_2960 id) {
        super(id);
    }

    /** createBlockEntity: block entities are not built by this stand-in. */
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return null;
    }
}

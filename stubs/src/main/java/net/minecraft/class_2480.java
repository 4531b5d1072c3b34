// Stand-in for Minecraft 1.21.1's ShulkerBoxBlock (net.minecraft.block.ShulkerBoxBlock): shulker boxes with their FACING property.
package net.minecraft;

public class class_2480 extends class_2248 implements class_2343 {
    /** FACING: the direction the lid opens towards; UP by default. */
    public static final class_2680.Property<class_2350> field_11496 = class_2680.Property.ofDirection("facing");

    public class_2480(class_2960 id) {
        super(id);
        addProperty(field_11496, class_2350.field_11036);
    }

    /** createBlockEntity: block entities are not built by this stand-in. */
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return null;
    }
}

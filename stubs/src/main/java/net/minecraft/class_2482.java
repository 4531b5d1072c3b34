// Stand-in for Minecraft 1.21.1's SlabBlock (net.minecraft.block.SlabBlock): slabs with their TYPE and WATERLOGGED properties and half-block shapes.
package net.minecraft;

import java.util.List;

public class class_2482 extends class_2248 {
    /** TYPE: bottom, top or double (the game's SlabType, by name). */
    public static final class_2680.Property<String> field_11501 = new class_2680.Property<>("type", String.class,
            List.of("top", "bottom", "double"), List.of("top", "bottom", "double"));
    /** WATERLOGGED (the game's Properties.WATERLOGGED, shared with the stairs). */
    public static final class_2680.Property<Boolean> field_11502 = new class_2680.Property<>("waterlogged", Boolean.class,
            List.of(true, false), List.of("true", "false"));
    /** BOTTOM_SHAPE */
    static final class_265 field_11500 = class_259.method_1081(0.0, 0.0, 0.0, 1.0, 0.5, 1.0);
    /** TOP_SHAPE */
    static final class_265 field_11499 = class_259.method_1081(0.0, 0.5, 0.0, 1.0, 1.0, 1.0);

    public class_2482(class_2960 id) {
        super(id);
        addProperty(field_11501, "bottom");
        addProperty(field_11502, false);
    }

    /** getOutlineShape, which the collision shape follows: the lower or upper half, or the whole block when double. */
    @Override
    class_265 shapeOf(class_2680 state) {
        return switch (state.method_11654(field_11501)) {
            case "top" -> field_11499;
            case "double" -> class_259.method_1077();
            default -> field_11500;
        };
    }
}

// Stand-in for Minecraft 1.21.1's StairsBlock (net.minecraft.block.StairsBlock): stairs with FACING, HALF, SHAPE and WATERLOGGED and the straight stairs' two-box shape.
package net.minecraft;

import java.util.List;

public class class_2510 extends class_2248 {
    /** FACING: the side the step rises towards (north, south, west, east). */
    public static final class_2680.Property<class_2350> field_11571 = new class_2680.Property<>("facing", class_2350.class,
            List.of(class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034),
            List.of("north", "south", "west", "east"));
    /** HALF: top or bottom (the game's BlockHalf, by name). */
    public static final class_2680.Property<String> field_11572 = new class_2680.Property<>("half", String.class,
            List.of("top", "bottom"), List.of("top", "bottom"));
    /** SHAPE (the game's StairShape, by name); the stand-in's shapes are the straight ones whatever it says. */
    public static final class_2680.Property<String> field_11565 = new class_2680.Property<>("shape", String.class,
            List.of("straight", "inner_left", "inner_right", "outer_left", "outer_right"),
            List.of("straight", "inner_left", "inner_right", "outer_left", "outer_right"));
    /** WATERLOGGED */
    public static final class_2680.Property<Boolean> field_11573 = class_2482.field_11502;

    public class_2510(class_2960 id) {
        super(id);
        addProperty(field_11571, class_2350.field_11043);
        addProperty(field_11572, "bottom");
        addProperty(field_11565, "straight");
        addProperty(field_11573, false);
    }

    /** getOutlineShape, which the collision shape follows: the half slab and the step on its facing side. */
    @Override
    class_265 shapeOf(class_2680 state) {
        boolean top = state.method_11654(field_11572).equals("top");
        class_2350 f = state.method_11654(field_11571);
        double y0 = top ? 0.0 : 0.5;
        class_238 slab = new class_238(0.0, top ? 0.5 : 0.0, 0.0, 1.0, top ? 1.0 : 0.5, 1.0);
        class_238 step = new class_238(f == class_2350.field_11034 ? 0.5 : 0.0, y0, f == class_2350.field_11035 ? 0.5 : 0.0,
                f == class_2350.field_11039 ? 0.5 : 1.0, y0 + 0.5, f == class_2350.field_11043 ? 0.5 : 1.0);
        return new class_265(List.of(slab, step));
    }
}

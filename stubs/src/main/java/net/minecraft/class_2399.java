// Stand-in for Minecraft 1.21.1's LadderBlock (net.minecraft.block.LadderBlock): ladders with their FACING property and the thin shape against the wall behind.
package net.minecraft;

import java.util.List;

public class class_2399 extends class_2248 {
    /** FACING: the side the ladder faces, away from the wall it hangs on (north, south, west, east). */
    public static final class_2680.Property<class_2350> field_11253 = new class_2680.Property<>("facing", class_2350.class,
            List.of(class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034),
            List.of("north", "south", "west", "east"));

    public class_2399(class_2960 id) {
        super(id);
        addProperty(field_11253, class_2350.field_11043);
    }

    /** getOutlineShape, which the collision shape follows: 3/16 thick on the wall's side. */
    @Override
    class_265 shapeOf(class_2680 state) {
        return switch (state.method_11654(field_11253)) {
            case field_11035 -> class_259.method_1081(0.0, 0.0, 0.0, 1.0, 1.0, 0.1875);
            case field_11039 -> class_259.method_1081(0.8125, 0.0, 0.0, 1.0, 1.0, 1.0);
            case field_11034 -> class_259.method_1081(0.0, 0.0, 0.0, 0.1875, 1.0, 1.0);
            default -> class_259.method_1081(0.0, 0.0, 0.8125, 1.0, 1.0, 1.0);
        };
    }
}

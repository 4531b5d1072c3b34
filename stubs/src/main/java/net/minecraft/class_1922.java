// Stand-in for Minecraft 1.21.1's BlockView (net.minecraft.world.BlockView): read access to block states, fluids and block entities, with a voxel-walk raycast.
package net.minecraft;

public interface class_1922 {
    /** getBlockState */
    class_2680 method_8320(class_2338 pos);

    /** getFluidState */
    class_3610 method_8316(class_2338 pos);

    /** getBlockEntity; null where there is none. */
    class_2586 method_8321(class_2338 pos);

    /** getHeight: number of block rows, from the bottom Y up. */
    int method_31605();

    /** getBottomY: lowest block Y. */
    int method_31607();

    /** getBottomSectionCoord */
    default int method_32891() {
        return method_31607() >> 4;
    }

    /** sectionIndexToCoord: section Y coordinate of the index-th section from the bottom. */
    default int method_31604(int index) {
        return method_32891() + index;
    }

    /**
     * raycast: walks the blocks on the segment from the context's start to its end and returns the
     * first hit on a block shape (or fluid, as the context asks); a MISS result at the end otherwise.
     */
    default class_3965 method_17742(class_3959 context) {
        return class_3959.raycast(this, context);
    }
}

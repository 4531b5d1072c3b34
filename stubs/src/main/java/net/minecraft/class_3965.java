// Stand-in for Minecraft 1.21.1's BlockHitResult (net.minecraft.util.hit.BlockHitResult): a block raycast hit, or a miss.
package net.minecraft;

public class class_3965 extends class_239 {
    private final boolean missed;

    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        this(false, pos);
    }

    private class_3965(boolean missed, class_243 pos) {
        super(pos);
        this.missed = missed;
    }

    /** createMissed: a MISS result at pos (for World.raycast stand-ins). */
    public static class_3965 method_17778(class_243 pos, class_2350 side, class_2338 blockPos) {
        return new class_3965(true, pos);
    }

    @Override
    public class_240 method_17783() {
        return missed ? class_240.field_1333 : class_240.field_1332;
    }
}

// Stand-in for Minecraft 1.21.1's BlockTags (net.minecraft.registry.tag.BlockTags): the block tags the mod tests states against.
package net.minecraft;

/**
 * Only seven of the game's block tags, each keyed in the minecraft:block registry as BlockTags
 * keys them.
 */
public final class class_3481 {
    private static final class_5321<class_2378<class_2248>> REGISTRY =
            class_5321.method_29180(class_2960.method_60655("minecraft", "block"));

    /** WOOL */
    public static final class_6862<class_2248> field_15481 = of("wool");
    /** PLANKS */
    public static final class_6862<class_2248> field_15471 = of("planks");
    /** WOODEN_STAIRS */
    public static final class_6862<class_2248> field_15502 = of("wooden_stairs");
    /** WOODEN_SLABS */
    public static final class_6862<class_2248> field_15468 = of("wooden_slabs");
    /** WOODEN_FENCES */
    public static final class_6862<class_2248> field_17619 = of("wooden_fences");
    /** LOGS */
    public static final class_6862<class_2248> field_15475 = of("logs");
    /** CLIMBABLE */
    public static final class_6862<class_2248> field_22414 = of("climbable");

    private class_3481() {
    }

    private static class_6862<class_2248> of(String path) {
        return class_6862.method_40092(REGISTRY, class_2960.method_60655("minecraft", path));
    }
}

// Stand-in for Minecraft 1.21.1's Registries (net.minecraft.registry.Registries): the block and block-entity-type registries the mod reads.
package net.minecraft;

public final class class_7923 {
    /** BLOCK: defaulted to minecraft:air. Blocks register here through class_2378.method_10230. */
    public static final class_7922<class_2248> field_41175 =
            new class_2348<>("minecraft:air", class_5321.method_29180(class_2960.method_60655("minecraft", "block")));

    /** BLOCK_ENTITY_TYPE */
    public static final class_2378<class_2591<?>> field_41181 =
            new class_2370<>(class_5321.method_29180(class_2960.method_60655("minecraft", "block_entity_type")));

    static {
        // The game registers every vanilla block; here Blocks (class_2246) makes the ones it does not list on
        // first request from their minecraft: names, so such ids resolve as they would in the game.
        ((class_2370<class_2248>) field_41175).missing =
                id -> "minecraft".equals(id.method_12836()) ? class_2246.getOrCreate(id) : null;
        // The game's bootstrap fills the registries from Blocks and BlockEntityType before any lookup; here the
        // same happens by loading those classes, whose constants register themselves.
        bootstrap("net.minecraft.class_2246");
        bootstrap("net.minecraft.class_2591");
    }

    private class_7923() {
    }

    private static void bootstrap(String className) {
        try {
            Class.forName(className, true, class_7923.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError ignored) {
            // Nothing registers from a class that is not there.
        }
    }
}

// Stand-in for Minecraft 1.21.1's Blocks (net.minecraft.block.Blocks): the blocks the mod names, plus any other vanilla block made on demand from its id.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_2246 {
    private class_2246() {
    }

    /** Every block made so far, by id string ("minecraft:stone"). */
    private static final Map<String, class_2248> BY_ID = new ConcurrentHashMap<>();

    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove",
            "cherry", "bamboo", "crimson", "warped", "pale_oak", "stripped_"};

    /** AIR */
    public static final class_2248 field_10124 = get("air");
    /** STONE */
    public static final class_2248 field_10340 = get("stone");
    /** GRASS_BLOCK */
    public static final class_2248 field_10219 = get("grass_block");
    /** OAK_PLANKS */
    public static final class_2248 field_10161 = get("oak_planks");
    /** WATER */
    public static final class_2248 field_10382 = get("water");
    /** LAVA */
    public static final class_2248 field_10164 = get("lava");
    /** SHORT_GRASS */
    public static final class_2248 field_10479 = get("short_grass");
    /** FERN */
    public static final class_2248 field_10112 = get("fern");
    /** VINE */
    public static final class_2248 field_10597 = get("vine");
    /** OAK_FENCE */
    public static final class_2248 field_10620 = get("oak_fence");
    /** SUGAR_CANE */
    public static final class_2248 field_10424 = get("sugar_cane");
    /** POTTED_FERN */
    public static final class_2248 field_10128 = get("potted_fern");
    /** TALL_GRASS */
    public static final class_2248 field_10214 = get("tall_grass");
    /** LARGE_FERN */
    public static final class_2248 field_10313 = get("large_fern");
    /** WATER_CAULDRON */
    public static final class_2248 field_27097 = get("water_cauldron");

    /**
     * The block with this id, making it on first use with traits read from its vanilla name
     * (stairs are not full cubes, glass is see-through, torches give light, ...). The id
     * "minecraft:air" and its kin give air.
     */
    public static class_2248 getOrCreate(class_2960 id) {
        // Any id becomes a block here on first request and is added to the block registry, so even
        // ids the game does not have yield a block; the game's Blocks instead registers a fixed
        // set once and makes nothing on demand.
        String key = id.toString();
        class_2248 block = BY_ID.get(key);
        if (block != null) {
            return block;
        }
        synchronized (BY_ID) {
            block = BY_ID.get(key);
            if (block == null) {
                block = create(id);
                BY_ID.put(key, block);
                class_2378.method_10230(class_7923.field_41175, id, block);
            }
        }
        return block;
    }

    private static class_2248 get(String path) {
        return getOrCreate(class_2960.method_60655("minecraft", path));
    }

    private static String pathOf(class_2248 block) {
        String s = block.getId().toString();
        int colon = s.indexOf(':');
        return colon >= 0 ? s.substring(colon + 1) : s;
    }

    private static boolean wooden(String p) {
        for (String w : WOODS) {
            if (p.startsWith(w)) {
                return true;
            }
        }
        return false;
    }

    private static boolean any(String p, String... parts) {
        for (String part : parts) {
            if (p.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static boolean endsAny(String p, String... ends) {
        for (String end : ends) {
            if (p.endsWith(end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * In this stub the block's class and traits are picked by matching fragments of the id's path,
     * while the game gives each block its own settings. A path that matches no rule keeps the
     * plain defaults of class_2248.
     */
    private static class_2248 create(class_2960 id) {
        String s = id.toString();
        String p = s.substring(s.indexOf(':') + 1);
        class_2248 b;
        if (p.equals("ender_chest")) {
            b = new class_2336(id);
        } else if (p.endsWith("chest")) {
            b = new class_2281(id);
        } else if (p.endsWith("shulker_box")) {
            b = new class_2480(id);
        } else if (p.endsWith("_bed")) {
            b = new class_2244(id);
        } else if (p.equals("bell")) {
            b = new class_3709(id);
        } else if (p.equals("decorated_pot")) {
            b = new class_8168(id);
        } else if (p.endsWith("_sign")) {
            b = new class_2478(id) {
            };
        } else if (p.endsWith("_leaves")) {
            b = new class_2397(id);
        } else if (p.endsWith("_slab")) {
            b = new class_2482(id);
        } else if (p.endsWith("_stairs")) {
            b = new class_2510(id);
        } else if (p.equals("ladder")) {
            b = new class_2399(id);
        } else {
            b = new class_2248(id);
        }

        if (p.equals("air") || p.equals("cave_air") || p.equals("void_air")) {
            b.air = true;
            b.collidable = false;
            b.hasOutline = false;
            b.opaque = false;
            b.fullCube = false;
            b.renderType = class_2464.INVISIBLE;
            return b;
        }
        if (p.equals("water") || p.equals("lava") || p.equals("bubble_column")) {
            boolean lava = p.equals("lava");
            b.fluid = lava ? class_3612.LAVA : class_3612.WATER;
            b.collidable = false;
            b.hasOutline = false;
            b.opaque = false;
            b.fullCube = false;
            b.opacity = lava ? 0 : 1;
            b.luminance = lava ? 15 : 0;
            b.renderType = class_2464.INVISIBLE;
            return b;
        }

        // Passable blocks: no collision.
        if (any(p, "grass", "fern", "flower", "sapling", "torch", "vine", "rail", "button", "pressure_plate",
                "sugar_cane", "kelp", "seagrass", "mushroom", "dead_bush", "wheat", "carrots", "potatoes",
                "beetroots", "redstone_wire", "lever", "tripwire", "cobweb", "_sign", "banner", "poppy",
                "dandelion", "orchid", "allium", "azure_bluet", "tulip", "oxeye_daisy", "cornflower",
                "lily_of_the_valley", "rose_bush", "peony", "lilac", "sunflower", "fire", "lichen", "roots",
                "sprouts", "coral_fan", "structure_void")
                && !p.equals("grass_block") && !p.endsWith("_block") && !p.endsWith("_stem")
                && !p.contains("campfire") && !p.equals("mangrove_roots") && !p.equals("muddy_mangrove_roots")) {
            b.collidable = false;
            b.opaque = false;
            b.fullCube = false;
        }
        // Solid but not a whole opaque cube.
        if (any(p, "stairs", "slab", "fence", "wall", "door", "pane", "bars", "carpet", "lantern", "chain",
                "ladder", "potted_", "flower_pot", "anvil", "cake", "chest", "shulker_box", "_bed", "bell",
                "decorated_pot", "candle", "campfire", "hopper", "cauldron", "brewing_stand", "enchanting_table",
                "lectern", "grindstone", "stonecutter", "scaffolding", "snow", "farmland", "dirt_path",
                "end_rod", "lightning_rod", "head", "skull", "pickle", "bamboo", "cactus", "conduit",
                "dragon_egg", "daylight_detector", "repeater", "comparator", "sculk_sensor", "pointed_dripstone",
                "amethyst_cluster", "_bud", "composter", "beacon")
                && !p.endsWith("_block") && !p.endsWith("_planks") && !p.equals("snow_block")) {
            b.opaque = false;
            b.fullCube = false;
        }
        if (p.equals("potted_fern") || p.equals("flower_pot")) {
            b.collidable = true;
        }
        // See-through full cubes.
        if (any(p, "glass", "ice", "leaves", "spawner", "slime_block", "honey_block", "beacon", "barrier")
                && !p.contains("pane")) {
            b.opaque = false;
            b.hidesSameNeighbour = any(p, "glass", "ice") && !p.contains("pane");
        }
        if (b instanceof class_2397) {
            b.opacity = 1;
        }
        if (b instanceof class_2281 || b instanceof class_2336 || b instanceof class_2244
                || b instanceof class_2480 || b instanceof class_8168) {
            b.renderType = class_2464.ENTITYBLOCK_ANIMATED;
        }
        b.luminance = luminance(p);
        b.soundGroup = sound(p);
        return b;
    }

    /**
     * In this stub the light level is fixed per block and ignores its state. In the game, lit and
     * unlit candles and campfires give different levels.
     */
    private static int luminance(String p) {
        if (any(p, "glowstone", "sea_lantern", "jack_o_lantern", "shroomlight", "froglight", "beacon", "conduit",
                "end_gateway", "end_portal", "respawn_anchor")) {
            return 15;
        }
        if (p.equals("lantern") || p.equals("campfire") || p.equals("fire") || p.equals("lava_cauldron")) {
            return 15;
        }
        if (p.equals("soul_lantern") || p.equals("soul_campfire") || p.equals("soul_fire") || p.startsWith("soul_torch")
                || p.startsWith("soul_wall_torch")) {
            return 10;
        }
        if (p.equals("torch") || p.equals("wall_torch") || p.equals("end_rod")) {
            return 14;
        }
        if (p.equals("crying_obsidian")) {
            return 10;
        }
        if (p.equals("glow_lichen") || p.equals("enchanting_table") || p.equals("ender_chest")) {
            return 7;
        }
        if (p.equals("magma_block") || p.contains("candle") && !p.contains("cake")) {
            return 3;
        }
        if (p.equals("brewing_stand") || p.equals("brown_mushroom") || p.equals("dragon_egg")) {
            return 1;
        }
        return 0;
    }

    private static class_2498 sound(String p) {
        if (endsAny(p, "_wool", "_carpet")) {
            return class_2498.field_11543;
        }
        if (p.contains("glass") || p.contains("ice") && !p.contains("dice")) {
            return class_2498.field_11537;
        }
        if (any(p, "iron", "gold_block", "anvil", "chain", "bell", "lantern", "hopper", "cauldron", "netherite_block",
                "copper") && !p.contains("ore")) {
            return class_2498.field_11533;
        }
        if (wooden(p) && any(p, "planks", "log", "wood", "stairs", "slab", "fence", "door", "sign", "button",
                "pressure_plate", "stem", "hyphae")
                || any(p, "chest", "barrel", "crafting_table", "bookshelf", "lectern", "note_block", "jukebox",
                "composter", "loom", "cartography_table", "fletching_table", "smithing_table", "_bed", "ladder")
                && !p.equals("ender_chest")) {
            return class_2498.field_11547;
        }
        if (p.contains("grass")) {
            return class_2498.GRASS;
        }
        return class_2498.field_11544;
    }

    /** Membership of vanilla block tags, by the tag's id (climbable, planks, logs, wooden slabs/stairs/fences, wool). */
    static boolean isIn(class_2248 block, class_6862<class_2248> tag) {
        if (tag == null) {
            return false;
        }
        String p = pathOf(block);
        // Membership is worked out from name patterns or the block's class, and only for the tags
        // listed. Every other tag gives false in this stub, unlike the game, where tag contents
        // are loaded from data.
        switch (tag.comp_327().toString()) {
            case "minecraft:climbable":
                return p.equals("ladder") || p.endsWith("vine") || p.endsWith("vines") || p.endsWith("vines_plant")
                        || p.equals("scaffolding");
            case "minecraft:planks":
                return p.endsWith("_planks");
            case "minecraft:logs":
                return endsAny(p, "_log", "_wood", "_stem", "_hyphae") && !p.equals("mushroom_stem");
            case "minecraft:wooden_slabs":
                return wooden(p) && p.endsWith("_slab");
            case "minecraft:wooden_stairs":
                return wooden(p) && p.endsWith("_stairs");
            case "minecraft:wooden_fences":
                return wooden(p) && p.endsWith("_fence");
            case "minecraft:wool":
                return p.endsWith("_wool");
            case "minecraft:leaves":
                return block instanceof class_2397;
            case "minecraft:beds":
                return block instanceof class_2244;
            default:
                return false;
        }
    }
}

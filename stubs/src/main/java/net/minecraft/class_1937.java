// Stand-in for Minecraft 1.21.1's World (net.minecraft.world.World): holds chunks of block states, block entities, entities, time and light for the mod to query.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public abstract class class_1937 implements class_1920 {
    /** random */
    public final class_5819 field_9229 = class_5819.method_43047();
    /** isClient */
    public final boolean field_9236;

    private final class_5321<class_1937> registryKey;
    private final int bottomY;
    private final int height;
    private final class_3568 lightingProvider;
    private final class_2784 worldBorder = new class_2784();

    /** Loaded chunks by ChunkPos long. */
    protected final Map<Long, class_2818> chunks = new ConcurrentHashMap<>();
    /** Block entities by BlockPos long. */
    protected final Map<Long, class_2586> blockEntities = new ConcurrentHashMap<>();
    /** Entities in the world. */
    protected final List<class_1297> entities = new CopyOnWriteArrayList<>();
    /** Game time in ticks. */
    protected long time;
    /** Time of day in ticks (24000 a day). */
    protected long timeOfDay;
    /** rainGradientPrev, rainGradient */
    private float field_9253, field_9235;

    protected class_1937(class_5321<class_1937> registryKey, boolean isClient, int bottomY, int height) {
        this.registryKey = registryKey;
        this.field_9236 = isClient;
        this.bottomY = bottomY;
        this.height = height;
        this.lightingProvider = new class_3568(bottomY, height);
    }

    /** Stand-in for the world's DynamicRegistryManager: the registries here are the static ones of class_7923. */
    private static final Object REGISTRY_MANAGER = new Object() {
        @Override
        public String toString() {
            return "DynamicRegistryManager[static registries]";
        }
    };

    /** getRegistryManager */
    public Object method_30349() {
        return REGISTRY_MANAGER;
    }

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    // ---- blocks ----

    @Override
    public int method_31605() {
        return height;
    }

    @Override
    public int method_31607() {
        return bottomY;
    }

    private boolean outOfHeight(int y) {
        return y < bottomY || y >= bottomY + height;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        int y = pos.method_10264();
        class_2818 chunk = outOfHeight(y) ? null : chunks.get(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4));
        return chunk == null ? class_2246.field_10124.method_9564() : chunk.getBlockState(pos.method_10263(), y, pos.method_10260());
    }

    /** Puts a block state (making the chunk if it is missing); false outside the height range or when unchanged. */
    public boolean setBlockState(class_2338 pos, class_2680 state) {
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        if (outOfHeight(y)) {
            return false;
        }
        class_2818 chunk = chunks.computeIfAbsent(class_1923.method_8331(x >> 4, z >> 4),
                k -> new class_2818(this, new class_1923(x >> 4, z >> 4)));
        class_2680 old = chunk.setBlockState(x, y, z, state);
        return old != state;
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_26227();
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos.method_10063());
    }

    /** getTopY: one above the highest block the heightmap kind counts in the column; the bottom Y if none. */
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        class_2818 chunk = chunks.get(class_1923.method_8331(x >> 4, z >> 4));
        if (chunk == null) {
            return bottomY;
        }
        for (int y = bottomY + height - 1; y >= bottomY; y--) {
            if (heightmap.blocks(chunk.getBlockState(x, y, z))) {
                return y + 1;
            }
        }
        return bottomY;
    }

    // ---- chunks ----

    /** getChunk: the loaded chunk at chunk x, z, or a fresh empty one (not kept) where none is loaded. */
    public class_2818 method_8497(int chunkX, int chunkZ) {
        class_2818 chunk = chunks.get(class_1923.method_8331(chunkX, chunkZ));
        return chunk != null ? chunk : new class_2818(this, new class_1923(chunkX, chunkZ));
    }

    /** Keeps a chunk, replacing any at its position. */
    public void loadChunk(class_2818 chunk) {
        class_1923 pos = chunk.getPos();
        chunks.put(class_1923.method_8331(pos.field_9181, pos.field_9180), chunk);
    }

    /** Drops the chunk at chunk x, z; returns it, or null. */
    public class_2818 unloadChunk(int chunkX, int chunkZ) {
        return chunks.remove(class_1923.method_8331(chunkX, chunkZ));
    }

    /** Whether a chunk is kept at chunk x, z. */
    public boolean isChunkPresent(int chunkX, int chunkZ) {
        return chunks.containsKey(class_1923.method_8331(chunkX, chunkZ));
    }

    /** isChunkLoaded */
    public boolean method_22340(class_2338 pos) {
        return isChunkPresent(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    /** isPosLoaded: block x, z. */
    public boolean method_33598(int x, int z) {
        return isChunkPresent(x >> 4, z >> 4);
    }

    // ---- light, shading, tint ----

    @Override
    public class_3568 method_22336() {
        return lightingProvider;
    }

    /** getBrightness: top faces full, bottom half, north/south 0.8, east/west 0.6. */
    @Override
    public float method_24852(class_2350 direction, boolean shaded) {
        if (!shaded) {
            return 1.0F;
        }
        if (direction.method_10164() > 0) {
            return 1.0F;
        }
        if (direction.method_10164() < 0) {
            return 0.5F;
        }
        return direction.method_10165() != 0 ? 0.8F : 0.6F;
    }

    @Override
    public int method_23752(class_2338 pos, class_6539 colorResolver) {
        return colorResolver.getColor(pos.method_10263(), pos.method_10260());
    }

    // ---- time ----

    /** getTime */
    public long method_8510() {
        return time;
    }

    /** getTimeOfDay */
    public long method_8532() {
        return timeOfDay;
    }

    /** getSkyAngle: 0 at noon, 0.5 at midnight, growing through the day. */
    public float method_30274(float tickDelta) {
        double d = (timeOfDay + tickDelta) / 24000.0 - 0.25;
        return (float) (d - Math.floor(d));
    }

    /** getRainGradient: how hard it rains, 0 to 1, between the last tick's and this tick's value. */
    public float method_8430(float delta) {
        return field_9253 + delta * (field_9235 - field_9253);
    }

    /** setRainGradient: both values, clamped to 0 to 1. */
    public void method_8519(float rainGradient) {
        float f = Math.max(0.0f, Math.min(1.0f, rainGradient));
        this.field_9253 = f;
        this.field_9235 = f;
    }

    // ---- entities ----

    /** getEntityById */
    public class_1297 method_8469(int id) {
        for (class_1297 e : entities) {
            if (e.method_5628() == id) {
                return e;
            }
        }
        return null;
    }

    /** getPlayers */
    public List<? extends class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e instanceof class_1657 p) {
                players.add(p);
            }
        }
        return players;
    }

    /** getPlayerByUuid */
    public class_1657 method_18470(UUID uuid) {
        for (class_1297 e : entities) {
            if (e instanceof class_1657 p && uuid.equals(p.method_5667())) {
                return p;
            }
        }
        return null;
    }

    /** getOtherEntities: entities other than except whose box meets the box. */
    public List<class_1297> method_8335(class_1297 except, class_238 box) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e != except && e.method_5829().method_994(box)) {
                out.add(e);
            }
        }
        return out;
    }

    /** getEntitiesByClass */
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (type.isInstance(e)) {
                T t = type.cast(e);
                if (t.method_5829().method_994(box) && predicate.test(t)) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    // ---- collisions ----

    /** getEntityCollisions: no entity here is solid to others, so always empty. */
    public List<class_265> method_20743(class_1297 entity, class_238 box) {
        return new ArrayList<>();
    }

    /** getBlockCollisions: the collision shape, in world coordinates, of every block whose shape meets the box. */
    public Iterable<class_265> method_20812(class_1297 entity, class_238 box) {
        List<class_265> out = new ArrayList<>();
        for (class_238 b : blockBoxes(box)) {
            out.add(class_259.method_1078(b));
        }
        return out;
    }

    /** isSpaceEmpty: no block collision box overlaps the box. */
    public boolean method_8587(class_1297 entity, class_238 box) {
        return blockBoxes(box).isEmpty();
    }

    /** getWorldBorder */
    public class_2784 method_8621() {
        return worldBorder;
    }

    private List<class_238> blockBoxes(class_238 box) {
        List<class_238> out = new ArrayList<>();
        int x0 = floor(box.field_1323 - 1.0E-7), x1 = floor(box.field_1320 + 1.0E-7);
        int y0 = Math.max(bottomY, floor(box.field_1322 - 1.0E-7) - 1), y1 = Math.min(bottomY + height - 1, floor(box.field_1325 + 1.0E-7));
        int z0 = floor(box.field_1321 - 1.0E-7), z1 = floor(box.field_1324 + 1.0E-7);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                class_2818 chunk = chunks.get(class_1923.method_8331(x >> 4, z >> 4));
                if (chunk == null) {
                    continue;
                }
                for (int y = y0; y <= y1; y++) {
                    class_2680 state = chunk.getBlockState(x, y, z);
                    if (!state.blocksMovement()) {
                        continue;
                    }
                    class_238 cube = new class_238(x, y, z, x + 1, y + 1, z + 1);
                    if (cube.method_994(box)) {
                        out.add(cube);
                    }
                }
            }
        }
        return out;
    }

    private static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    // ---- effects: nothing is drawn or heard without the game ----

    /** Stand-in addition: the particles and sounds this world was asked to show and play, in order. */
    public final java.util.List<class_2394> particles = new java.util.ArrayList<>();
    public final java.util.List<class_3414> sounds = new java.util.ArrayList<>();

    /** addParticle (with force) */
    public void method_8466(class_2394 parameters, boolean force, double x, double y, double z,
                            double velocityX, double velocityY, double velocityZ) {
        particles.add(parameters);
    }

    /** addParticle */
    public void method_8406(class_2394 parameters, double x, double y, double z,
                            double velocityX, double velocityY, double velocityZ) {
        particles.add(parameters);
    }

    /** playSound at a point */
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category,
                            float volume, float pitch, boolean useDistance) {
        sounds.add(sound);
    }

    /** playSound at a block for a player */
    public void method_8396(class_1657 source, class_2338 pos, class_3414 sound, class_3419 category,
                            float volume, float pitch) {
        sounds.add(sound);
    }
}

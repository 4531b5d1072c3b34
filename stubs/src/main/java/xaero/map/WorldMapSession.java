// Stand-in for Xaero's World Map's WorldMapSession: the map session of the world the client is in, with its map
// processor; none outside a world.
package xaero.map;

import net.minecraft.class_310;
import net.minecraft.class_638;

public class WorldMapSession {
    private static WorldMapSession current;

    private final class_638 world;
    private final MapProcessor mapProcessor = new MapProcessor();

    private WorldMapSession(class_638 world) {
        this.world = world;
    }

    public static WorldMapSession getCurrentSession() {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return null;
        if (current == null || current.world != world) current = new WorldMapSession(world);
        return current;
    }

    public MapProcessor getMapProcessor() {
        return mapProcessor;
    }
}

// Stand-in for the portals mod's GhostWorld: a replica of another world, held as a client world.
package ignis.portals.ghost;

import net.minecraft.class_638;

public final class GhostWorld {
    public final class_638 world;

    GhostWorld(class_638 world) {
        this.world = world;
    }
}

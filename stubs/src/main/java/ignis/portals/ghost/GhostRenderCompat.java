// Stand-in for the portals mod's GhostRenderCompat: told when a chunk's prepared terrain and light are ready.
package ignis.portals.ghost;

import net.minecraft.class_638;

public final class GhostRenderCompat {
    private GhostRenderCompat() {}

    /** The stand-in's portal renderer draws nothing, so it keeps no prepared terrain to mark. */
    public static void lightingReady(class_638 world, int chunkX, int chunkZ) {
    }
}

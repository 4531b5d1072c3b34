// Stand-in for the portals mod's GhostWorldManager: the replicas of the worlds other than the physical one.
// The portals mod's server streams a replica of a world shown through a portal; here one is made when first asked
// for, with the host's floor (grass at y 63) in the view distance around the player. A captured source is the live
// world itself, kept as it was.
package ignis.portals.ghost;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;

public final class GhostWorldManager {
    private static final Map<String, GhostWorld> GHOSTS = new HashMap<>();
    private static String physical;

    private GhostWorldManager() {}

    /** The replica of this world, or null for the physical world or with no world joined. */
    public static GhostWorld get(String world) {
        GhostWorld ghost = GHOSTS.get(world);
        if (ghost != null || world.equals(physical)) return ghost;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return null;
        class_638 replica = new class_638(client.method_1562(), class_5321.method_29179(
                class_5321.method_29180(class_2960.method_60655("minecraft", "dimension")), class_2960.method_60654(world)));
        int cx = (int) Math.floor(client.field_1724.method_23317()) >> 4;
        int cz = (int) Math.floor(client.field_1724.method_23321()) >> 4;
        int r = client.field_1690.method_38521();
        for (int x = (cx - r) * 16; x < (cx + r + 1) * 16; x++) {
            for (int z = (cz - r) * 16; z < (cz + r + 1) * 16; z++) {
                replica.setBlockState(new class_2338(x, 63, z), class_2246.field_10219.method_9564());
            }
        }
        ghost = new GhostWorld(replica);
        GHOSTS.put(world, ghost);
        return ghost;
    }

    /** Keeps the client's world, with its chunks around x z, as the replica of this world. */
    public static void captureLocal(String world, double x, double z) {
        class_638 live = class_310.method_1551().field_1687;
        if (live != null) GHOSTS.put(world, new GhostWorld(live));
    }

    /** The client is about to respawn into this world: its replica gives way to the live world. */
    public static void expectSwap(String world) {
        GHOSTS.remove(world);
    }

    public static void setPhysicalWorld(String world) {
        physical = world;
        GHOSTS.remove(world);
    }

    public static void releaseGhosts() {
        GHOSTS.clear();
    }
}

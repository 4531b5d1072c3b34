package com.daldelin.airships.client.ships.siege;

import com.daldelin.airships.client.ships.ShipBlockRaycast;
import com.daldelin.airships.client.ships.ShipCollisionManager;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.client.ships.ShipRockingPose;
import com.daldelin.airships.client.ships.ShipUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_5819;

/**
 * Applies a hull-breach packet on the client.
 *
 * <p>The listed blocks are stripped out of the ship's render snapshot, the block map and mesh
 * are updated, the collision and raycast caches are invalidated, and debris and smoke are
 * spawned at the breach.
 */
public final class HullBreachClient {
    private HullBreachClient() {}

    /** Parses the packet; everything is applied inside the render-thread task. */
    public static void receive(class_2540 buf, class_310 client) {
        String shipId = readString(buf);
        double lx = buf.readFloat();
        double ly = buf.readFloat();
        double lz = buf.readFloat();
        // The wreck-particle direction arrives in the ship frame and is turned into world
        // space with the current pose when applied.
        double dx = buf.readFloat();
        double dy = buf.readFloat();
        double dz = buf.readFloat();
        int seed = buf.readInt();
        int n = buf.readShort();
        // Each cell is three 4-byte ints, so a count needing more than 12 bytes per cell is
        // rejected before the array is allocated. readShort is signed, so a wire value above 32767
        // comes back negative and is refused.
        if (n < 0 || (long) n * 12 > buf.readableBytes()) {
            throw new IllegalArgumentException("Cell count out of range: " + n);
        }
        int[][] cells = new int[n][3];
        for (int i = 0; i < n; i++) {
            cells[i][0] = buf.readInt();
            cells[i][1] = buf.readInt();
            cells[i][2] = buf.readInt();
        }
        // The trailing smoke flag is optional: a packet that ends right after the cells spawns
        // smoke.
        boolean smoke = !buf.isReadable() || buf.readBoolean();
        // Every read happens before the task is queued, so the task captures only parsed values
        // and never touches the buffer.
        client.execute(() -> apply(client, shipId, lx, ly, lz, dx, dy, dz, seed, cells, smoke));
    }

    private static void apply(class_310 client, String shipId, double lx, double ly, double lz,
                              double dx, double dy, double dz, int seed, int[][] cells, boolean smoke) {
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
        if (ship == null || ship.blocks == null || client.field_1687 == null) return;

        Set<Long> keys = new HashSet<>();
        // Duplicate cells collapse into one key, so a block listed twice is removed once.
        for (int[] c : cells) keys.add(pack(c[0], c[1], c[2]));

        // Drop from the render snapshot; the list is rebuilt rather than edited in place.
        List<ShipPacketHandler.ShipBlock> kept = new ArrayList<>(ship.blocks.size());
        List<ShipPacketHandler.ShipBlock> gone = new ArrayList<>();
        for (ShipPacketHandler.ShipBlock b : ship.blocks) {
            if (keys.contains(pack(b.relativeX, b.relativeY, b.relativeZ))) gone.add(b);
            else kept.add(b);
        }
        // A packet whose cells are all already gone changes nothing, not even the revisions or
        // caches.
        if (gone.isEmpty()) return; // already dropped; don't rebuild anything for nothing

        ship.blocks = kept;
        // The int cast truncates toward zero, for example -1.5 becomes -1. Block-map keys and
        // pending removals are relative to this offset.
        int ox = (int) ship.controlOffset.field_1352, oy = (int) ship.controlOffset.field_1351, oz = (int) ship.controlOffset.field_1350;

        // ---- Remove the cells from the cached block map, unless it is due for a rebuild anyway. ----
        if (ship.blockMapCache != null && !ship.needsBlockMapRebuild) {
            for (ShipPacketHandler.ShipBlock b : gone) {
                ship.blockMapCache.remove(new class_2338(
                    b.relativeX - ox, b.relativeY - oy, b.relativeZ - oz
                ));
            }
        }
        // Removing a light-emitting block takes the full mesh rebuild; otherwise the removed
        // cells are queued for the cheaper incremental removal path.
        boolean luminous = false;
        for (ShipPacketHandler.ShipBlock b : gone) {
            class_2680 st = ShipUtils.getBlockStateFromData(b.material, b.blockData);
            if (st != null && st.method_26213() > 0) { luminous = true; break; }
        }
        if (luminous || ship.meshDirty) {
            // A rebuild is queued: the next build sees the pruned list.
            ship.meshDirty = true;
            // The full rebuild covers any queued incremental removals, so they are discarded.
            ship.pendingRemoved = null;
        } else {
            if (ship.pendingRemoved == null) ship.pendingRemoved = new ArrayList<>();
            for (ShipPacketHandler.ShipBlock b : gone) {
                ship.pendingRemoved.add(new class_2338(
                    b.relativeX - ox, b.relativeY - oy, b.relativeZ - oz
                ));
            }
        }

        // ---- Render snapshot + physics caches. ----
        ship.layoutRevision++;
        ship.blocksRevision++;
        ShipCollisionManager.invalidateCache();
        ShipBlockRaycast.invalidateCache();

        // Without a control point there is no pose: the blocks are removed, but no debris or smoke
        // is spawned.
        if (ship.controlPoint == null) return;
        ShipRockingPose.Pose pose = ShipRockingPose.physicsPose(ship);

        // ---- Debris from every removed block, thrown along the hit direction. ----
        class_243 dir = pose.dirToWorld(dx, dy, dz);

        // The seed comes from the packet, so every client draws the same debris. Adding, removing
        // or reordering draws changes the pattern.
        class_5819 rnd = class_5819.method_43049(seed);
        for (ShipPacketHandler.ShipBlock b : gone) {
            class_2680 st = ShipUtils.getBlockStateFromData(b.material, b.blockData);
            // Air states leave no debris.
            if (st == null || st.method_26215()) continue;
            class_243 c = pose.toWorld(
                b.relativeX - ox, b.relativeY - oy + 0.5, b.relativeZ - oz
            );
            ShipDebris.crumble(client.field_1687, st, c.field_1352, c.field_1351, c.field_1350, rnd);
            // The main chunk moves along the hit direction at 0.22 to 0.52, with an upward bias of
            // 0.14 to 0.36. Three smaller fragments follow.
            double sp = 0.22 + rnd.method_43058() * 0.30;
            ShipDebris.spawn(st, shipId, c.field_1352, c.field_1351, c.field_1350,
                dir.field_1352 * sp + (rnd.method_43058() - 0.5) * 0.24,
                dir.field_1351 * sp + 0.14 + rnd.method_43058() * 0.22,
                dir.field_1350 * sp + (rnd.method_43058() - 0.5) * 0.24,
                0.55F + rnd.method_43057() * 0.25F, rnd);
            for (int k = 0; k < 3; k++) {
                double spk = 0.25 + rnd.method_43058() * 0.30;
                ShipDebris.spawn(st, shipId,
                    c.field_1352 + (rnd.method_43058() - 0.5) * 0.6, c.field_1351 + (rnd.method_43058() - 0.5) * 0.6, c.field_1350 + (rnd.method_43058() - 0.5) * 0.6,
                    dir.field_1352 * spk + (rnd.method_43058() - 0.5) * 0.3,
                    dir.field_1351 * spk + 0.15 + rnd.method_43058() * 0.20,
                    dir.field_1350 * spk + (rnd.method_43058() - 0.5) * 0.3,
                    0.16F + rnd.method_43057() * 0.14F, rnd);
            }
        }
        if (!smoke) return;
        class_243 hit = pose.toWorld(lx, ly, lz);
        for (int i = 0; i < 8; i++) {
            client.field_1687.method_8406(class_2398.field_11251,
                hit.field_1352, hit.field_1351, hit.field_1350,
                (rnd.method_43058() - 0.5) * 0.08 - dir.field_1352 * 0.04, rnd.method_43058() * 0.05,
                (rnd.method_43058() - 0.5) * 0.08 - dir.field_1350 * 0.04);
        }
    }

    /**
     * 21 bits per axis. Keys stay distinct only for coordinates in -1048576..1048575. Example:
     * pack(1,2,3) = (1<<42)|(2<<21)|3.
     */
    private static long pack(int x, int y, int z) {
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }

    private static String readString(class_2540 buf) {
        int len = buf.readInt();
        // The length is a 4-byte int, checked against the remaining bytes before the array is
        // allocated.
        if (len < 0 || len > buf.readableBytes()) {
            throw new IllegalArgumentException("String length out of range: " + len);
        }
        byte[] b = new byte[len];
        buf.method_52979(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}

/*
 * Builds flat quads at the height of the surrounding water inside a non-airship ship's block
 * layout, covering the cells that water cannot reach, and queues them for drawing. render finds
 * the water height below the render position and turns it into a ship-local layer plus a fraction
 * within that layer. It then fetches that layer's cell rectangles from a per-ship cache that is
 * rebuilt on each layout revision and filled by collect. collect covers whole cells using the hull
 * interior mask; for blocks that border water, it floods water through a 16×16 sub-cell grid so
 * the cap is trimmed around partial shapes. Outside debug mode the rectangles are uploaded as
 * cached vertex buffers and queued in PENDING, and drawPending must run afterwards to draw the
 * queue and empty it.
 */
package com.daldelin.airships.client.ships;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_284;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5944;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix4f;

final class ShipWaterMask {

    private ShipWaterMask() {
    }

    static boolean render(ShipPacketHandler.ActiveShipClient ship, class_4587 matrices,
            class_4597 buffers, Matrix4f viewMatrix, class_243 renderPos,
            double shipY, float renderYaw) {
        // Airships, ships carried by a carriage, and ships without blocks get no cap; false tells
        // the caller that nothing was drawn here.
        if (ship.isAirship || ship.carriage != null || ship.blocks == null
                || ship.blocks.isEmpty()) {
            return false;
        }
        // Null when no world is loaded or when no water is found within SCAN blocks below the
        // render position.
        Double sea = seaLevel(renderPos);
        if (sea == null) {
            return false;
        }
        // Water height in ship-local Y: with sea 63.4 and shipY 60.0, local is 3.4, layer is 3,
        // and a fraction of 0.4 goes to cells.
        double local = sea - shipY;
        int layer = class_3532.method_15357(local);
        float[] cells = cells(ship, layer, local - layer);
        // An empty array means no cell in this layer needs covering.
        if (cells.length == 0) {
            return false;
        }
        // An underside copy is added only when the camera is below the water inside a dry part of
        // the hold.
        boolean below = cameraInDryHold(ship, layer, sea, renderPos, shipY, renderYaw);
        Matrix4f m = matrices.method_23760().method_23761();
        // The debug path draws the rectangles straight through the buffer source as translucent
        // red quads, with a downward set when viewed from the hold; it is the only path that
        // returns true.
        if (DEBUG) {
            class_4588 vc = buffers.getBuffer(class_1921.method_49042());
            Matrix4f up = new Matrix4f(m).translate(0f, (float) (local + LIFT), 0f);
            for (int i = 0; i < cells.length; i += 4) {
                plane(vc, up, cells, i, true);
            }
            if (below) {
                Matrix4f down = new Matrix4f(m).translate(0f, (float) (local - LIFT), 0f);
                for (int i = 0; i < cells.length; i += 4) {
                    plane(vc, down, cells, i, false);
                }
            }
            return true;
        }
        // Queued buffers are drawn outside the buffer source, so the view matrix is folded in
        // here. The upper matrix sits LIFT above the water, and the lower one sits SINK below it
        // and exists only when the camera is in the hold.
        Matrix4f modelView = new Matrix4f(viewMatrix).mul(m);
        PENDING.add(new Pending(capMesh(ship, cells),
                new Matrix4f(modelView).translate(0f, (float) (local + LIFT), 0f),
                below ? new Matrix4f(modelView).translate(0f, (float) (local - SINK), 0f)
                        : null));
        return false;
    }

    /**
     * One queued cap: its mesh, the model-view for the upper face, and a model-view for the lower
     * face that may be null.
     */
    private record Pending(CapMesh mesh, Matrix4f up, Matrix4f down) {
    }

    /**
     * Filled by render and emptied by drawPending; each entry carries matrices computed for the
     * frame in which it was queued.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    static boolean hasPending() {
        return !PENDING.isEmpty();
    }

    /**
     * Draws each queued cap upper face first and clears the queue in finally, so a throwing draw
     * cannot leave entries to be drawn again later.
     */
    static void drawPending() {
        if (PENDING.isEmpty()) {
            return;
        }
        try {
            for (Pending p : PENDING) {
                p.mesh().draw(p.up(), true);
                if (p.down() != null) {
                    p.mesh().draw(p.down(), false);
                }
            }
        } finally {
            PENDING.clear();
        }
    }

    /**
     * Reads one rectangle as four floats from index i; the upper and lower faces use opposite
     * vertex order, so each faces its own way.
     */
    private static void plane(class_4588 vc, Matrix4f m, float[] r, int i, boolean up) {
        float x0 = r[i];
        float z0 = r[i + 1];
        float x1 = r[i + 2];
        float z1 = r[i + 3];
        if (up) {
            debugVertex(vc, m, x0, z0);
            debugVertex(vc, m, x0, z1);
            debugVertex(vc, m, x1, z1);
            debugVertex(vc, m, x1, z0);
        } else {
            debugVertex(vc, m, x0, z0);
            debugVertex(vc, m, x1, z0);
            debugVertex(vc, m, x1, z1);
            debugVertex(vc, m, x0, z1);
        }
    }

    private static void debugVertex(class_4588 vc, Matrix4f m, float x, float z) {
        // Y is 0 because the matrix already carries the height.
        vc.method_22918(m, x, 0f, z).method_22915(1f, 0f, 0f, 0.45f);
    }

    /**
     * One ship's rectangles uploaded as two vertex buffers, one per face; cells and vertexSig
     * record what the mesh was built from, so capMesh can tell when to rebuild it.
     */
    private static final class CapMesh {
        final float[] cells;
        final int vertexSig;
        class_291 up;
        class_291 down;

        CapMesh(float[] cells, int vertexSig) {
            this.cells = cells;
            this.vertexSig = vertexSig;
        }

        /**
         * Sets up an opaque, depth-tested, culled draw; a face whose buffer is null (building
         * returned nothing, or close ran) is skipped.
         */
        void draw(Matrix4f modelView, boolean faceUp) {
            class_291 vbo = faceUp ? up : down;
            if (vbo == null) {
                return;
            }
            RenderSystem.setShader(class_757::method_34495);
            class_5944 shader = RenderSystem.getShader();
            if (shader == null) {
                return;
            }
            // Zeroed because the model-view already holds the full placement.
            class_284 chunkOffset = shader.method_34582("ChunkOffset");
            if (chunkOffset != null) {
                chunkOffset.method_1249(0f, 0f, 0f);
            }
            RenderSystem.setShaderTexture(0, class_1059.field_5275);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            // Unless the show property is set, colour writes are turned off, so the cap only
            // writes depth.
            if (!SHOW_CAP) {
                RenderSystem.colorMask(false, false, false, false);
            }
            try {
                vbo.method_1353();
                vbo.method_34427(modelView, RenderSystem.getProjectionMatrix(), shader);
            } finally {
                class_291.method_1354();
                RenderSystem.colorMask(true, true, true, true);
            }
        }

        /**
         * Frees both buffers; after that, draw on this mesh does nothing.
         */
        void close() {
            if (up != null) {
                up.close();
            }
            if (down != null) {
                down.close();
            }
            up = null;
            down = null;
        }
    }

    /**
     * Cap meshes by ship id, kept until capMesh replaces or prunes them.
     */
    private static final Map<String, CapMesh> MESHES = new HashMap<>();
    /**
     * Counts capMesh calls between sweeps of MESHES.
     */
    private static int pruneFrames;

    /**
     * Every 600th call closes and drops meshes whose ship id is no longer in ShipRegistry. A mesh
     * is reused only when cells is the same array object and the IrisVertexFormatWatch signature
     * still matches. cells hands out cached arrays, so the same object means the same layer and
     * fraction. Otherwise the old buffers are closed before new ones replace them.
     */
    private static CapMesh capMesh(ShipPacketHandler.ActiveShipClient ship, float[] cells) {
        if (++pruneFrames >= 600) {
            pruneFrames = 0;
            Iterator<Map.Entry<String, CapMesh>> it = MESHES.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, CapMesh> e = it.next();
                if (ShipRegistry.getShips().containsKey(e.getKey())) {
                    continue;
                }
                e.getValue().close();
                it.remove();
            }
        }
        int sig = IrisVertexFormatWatch.signature();
        CapMesh mesh = MESHES.get(ship.shipId);
        if (mesh != null && mesh.cells == cells && mesh.vertexSig == sig) {
            return mesh;
        }
        if (mesh != null) {
            mesh.close();
        }
        mesh = new CapMesh(cells, sig);
        mesh.up = buildPlane(cells, true);
        mesh.down = buildPlane(cells, false);
        MESHES.put(ship.shipId, mesh);
        return mesh;
    }

    /**
     * Emits one quad per rectangle; every vertex shares the UV at the centre of one block's
     * sprite, so the face samples a single texel area.
     */
    private static class_291 buildPlane(float[] cells, boolean faceUp) {
        class_1058 sprite = class_310.method_1551().method_1554()
                .method_4743().method_3335(class_2246.field_10340.method_9564()).method_4711();
        float u = (sprite.method_4594() + sprite.method_4577()) * 0.5f;
        float v = (sprite.method_4593() + sprite.method_4575()) * 0.5f;
        float ny = faceUp ? 1f : -1f;
        // The allocator is never smaller than 4096 bytes and is closed when the block exits, after
        // the upload.
        try (class_9799 alloc = new class_9799(Math.max(4096, cells.length * 4 * 40))) {
            class_287 b = new class_287(alloc, class_293.class_5596.field_27382, class_290.field_1590);
            for (int i = 0; i < cells.length; i += 4) {
                float x0 = cells[i];
                float z0 = cells[i + 1];
                float x1 = cells[i + 2];
                float z1 = cells[i + 3];
                if (faceUp) {
                    capVertex(b, x0, z0, u, v, ny);
                    capVertex(b, x0, z1, u, v, ny);
                    capVertex(b, x1, z1, u, v, ny);
                    capVertex(b, x1, z0, u, v, ny);
                } else {
                    capVertex(b, x0, z0, u, v, ny);
                    capVertex(b, x1, z0, u, v, ny);
                    capVertex(b, x1, z1, u, v, ny);
                    capVertex(b, x0, z1, u, v, ny);
                }
            }
            // Null when nothing was written; the caller stores it, and draw then skips that face.
            class_9801 built = b.method_60794();
            if (built == null) {
                return null;
            }
            // The upload happens while the buffer is bound, and finally unbinds it even if the
            // upload throws.
            class_291 vbo = new class_291(class_291.class_8555.field_44793);
            try {
                vbo.method_1353();
                vbo.method_1352(built);
            } finally {
                class_291.method_1354();
            }
            return vbo;
        }
    }

    /**
     * Each vertex gets position at y 0, colour -1 (every channel bit set), the shared UV, a fixed
     * packed light value, and a normal pointing up or down.
     */
    private static void capVertex(class_287 b, float x, float z, float u, float v, float ny) {
        b.method_22912(x, 0f, z)
                .method_39415(-1)
                .method_22913(u, v)
                .method_60803(15728880)
                .method_22914(0f, ny, 0f);
    }

    /**
     * Rotates the camera's world offset from renderPos by renderYaw into ship-local x = dx·cos +
     * dz·sin and z = −dx·sin + dz·cos, then asks the hold mask whether that cell is dry. For
     * example, at yaw 90° with dx 0 and dz 3, the local cell is (3, 0).
     */
    private static boolean cameraInDryHold(ShipPacketHandler.ActiveShipClient ship, int layer,
            double sea, class_243 renderPos, double shipY, float renderYaw) {
        class_243 cam = class_310.method_1551().field_1773.method_19418().method_19326();
        // A camera at or above the water never counts as inside the hold.
        if (cam.field_1351 >= sea) {
            return false;
        }
        ShipHullInterior.Mask mask = ShipHullInterior.maskFor(ship, layer);
        if (mask == null || mask.empty) {
            return false;
        }
        double yaw = Math.toRadians(renderYaw);
        double dx = cam.field_1352 - renderPos.field_1352;
        double dz = cam.field_1350 - renderPos.field_1350;
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        return mask.dry(Math.round((float) (dx * cos + dz * sin)),
                class_3532.method_15357(cam.field_1351 - shipY),
                Math.round((float) (-dx * sin + dz * cos)));
    }

    private static final boolean SHOW_CAP = Boolean.getBoolean("votiveairships.debug.holdcap.show");

    private static final boolean DEBUG = Boolean.getBoolean("votiveairships.debug.watermask");
    /**
     * Sub-cells per block side, and also the number of steps the in-layer fraction is rounded to.
     */
    private static final int SUB = 16;
    /**
     * How far below the water height a block's shape still counts as touching the surface.
     */
    private static final double SURFACE_BAND = 0.15;

    /**
     * Small offset that separates the upper cap from the water height.
     */
    private static final double LIFT = 0.002;

    /**
     * Read from a system property with a default of 0.2; a non-numeric value makes class
     * initialisation throw.
     */
    private static final double SINK = Double.parseDouble(
            System.getProperty("votiveairships.holdmask.sink", "0.2"));

    private static final int SCAN = 48;

    /**
     * Per ship: rectangles keyed by layer and fraction, valid for a single layout revision.
     */
    private static final Map<String, Layers> CACHE = new ConcurrentHashMap<>();

    /**
     * One mutable position, reused for every probe in seaLevel.
     */
    private static final class_2338.class_2339 POS = new class_2338.class_2339();

    private static final class Layers {
        final int revision;
        final Map<Integer, float[]> byLayer = new HashMap<>();

        Layers(int revision) {
            this.revision = revision;
        }
    }

    /**
     * Scans straight down from the floored position through SCAN blocks and returns the first
     * water block's Y plus its fluid height there; from y 70.6, for example, it checks 70 down to
     * 23.
     */
    private static Double seaLevel(class_243 at) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return null;
        }
        int x = class_3532.method_15357(at.field_1352);
        int z = class_3532.method_15357(at.field_1350);
        int top = class_3532.method_15357(at.field_1351);
        for (int y = top; y > top - SCAN; y--) {
            POS.method_10103(x, y, z);
            class_3610 fluid = world.method_8316(POS);
            if (fluid.method_15767(class_3486.field_15517)) {
                return (double) y + fluid.method_15763(world, POS);
            }
        }
        return null;
    }

    private static float[] cells(ShipPacketHandler.ActiveShipClient ship, int layer,
            double inLayer) {
        Layers c = CACHE.get(ship.shipId);
        // A changed layout revision replaces the ship's entry, which drops every cached layer for
        // that ship.
        if (c == null || c.revision != ship.layoutRevision) {
            c = new Layers(ship.layoutRevision);
            CACHE.put(ship.shipId, c);
            // Once more than 64 ships are cached, entries for unregistered ships are removed.
            if (CACHE.size() > 64) {
                CACHE.keySet().retainAll(ShipRegistry.getShips().keySet());
            }
        }
        // The fraction is rounded to sixteenths and clamped to 0..16 (0.4 becomes 6). Because q
        // never exceeds 16, layer·32+q is distinct for each pair; layer 3 with q 6 gives 102.
        int q = class_3532.method_15340((int) Math.round(inLayer * SUB), 0, SUB);
        return c.byLayer.computeIfAbsent(layer * 32 + q,
                k -> collect(ship, layer, q / (float) SUB));
    }

    /**
     * Returns rectangles as x0, z0, x1, z1 quadruples in ship-local block units for layer ly, with
     * the water at fraction surface of that layer.
     */
    private static float[] collect(ShipPacketHandler.ActiveShipClient ship, int ly,
            float surface) {
        // Offsets are truncated toward zero, so block coordinates line up with the mask's space.
        int offX = (int) ship.controlOffset.field_1352;
        int offY = (int) ship.controlOffset.field_1351;
        int offZ = (int) ship.controlOffset.field_1350;

        Map<Long, ShipPacketHandler.ShipBlock> layerBlocks = new HashMap<>();
        for (ShipPacketHandler.ShipBlock b : ship.blocks) {
            if (b.relativeY - offY != ly) {
                continue;
            }
            layerBlocks.put(cellKey(b.relativeX - offX, b.relativeZ - offZ), b);
        }

        ShipHullInterior.Mask hold = ShipHullInterior.maskFor(ship, ly);
        FloatList out = new FloatList();
        // Without a hold mask, every non-waterlogged block in the layer is covered as a full cell.
        if (hold == null) {

            for (Map.Entry<Long, ShipPacketHandler.ShipBlock> e : layerBlocks.entrySet()) {
                if (waterlogged(e.getValue())) {
                    continue;
                }
                // Unpacks the key back into its two signed coordinates.
                int lx = (int) (e.getKey() >> 32);
                int lz = (int) (long) e.getKey();
                out.rect(lx, lz, lx + 1, lz + 1);
            }
            return out.toArray();
        }

        // Wet, non-waterlogged blocks become edge blocks, numbered in edgeKeys order, with their
        // solid sub-cell grids in the same order.
        Map<Long, Integer> edgeIndex = new HashMap<>();
        List<Long> edgeKeys = new ArrayList<>();
        List<boolean[]> solid = new ArrayList<>();
        for (int lx = hold.minX; lx < hold.minX + hold.sizeX; lx++) {
            for (int lz = hold.minZ; lz < hold.minZ + hold.sizeZ; lz++) {
                long key = cellKey(lx, lz);
                ShipPacketHandler.ShipBlock b = layerBlocks.get(key);
                // An empty cell is covered only when the mask calls it dry; a wet empty cell is
                // open water.
                if (b == null) {
                    if (hold.dry(lx, ly, lz)) {
                        out.rect(lx, lz, lx + 1, lz + 1);
                    }
                    continue;
                }
                if (waterlogged(b)) {
                    continue;
                }
                if (hold.dry(lx, ly, lz)) {

                    out.rect(lx, lz, lx + 1, lz + 1);
                } else {
                    // The water meets this block's shape here, so coverage is decided per
                    // sub-cell.
                    edgeIndex.put(key, edgeKeys.size());
                    edgeKeys.add(key);
                    solid.add(sliceShape(b, surface));
                }
            }
        }

        int n = edgeKeys.size();
        // wet[i] marks the sub-cells of edge block i that water reached, indexed sz·SUB+sx. Each
        // sub-cell is marked before it is queued, so it enters the queue at most once; n·SUB·SUB
        // slots therefore suffice, and the minimum of 16 covers n = 0.
        boolean[][] wet = new boolean[n][SUB * SUB];
        int[] queue = new int[Math.max(16, n * SUB * SUB)];
        int head = 0;
        int tail = 0;

        // Seed water into edge blocks from neighbouring water cells, then flood through their sub-cells.
        for (int i = 0; i < n; i++) {
            long key = edgeKeys.get(i);
            int lx = (int) (key >> 32);
            int lz = (int) key;
            boolean[] s = solid.get(i);
            for (int side = 0; side < 4; side++) {
                // Water on this side seeds the matching border row or column via edgeSub, skipping
                // solid sub-cells.
                if (!waterCell(hold, layerBlocks, lx + DX[side], ly, lz + DZ[side])) {
                    continue;
                }
                for (int t = 0; t < SUB; t++) {
                    int sub = edgeSub(side, t);
                    if (s[sub] || wet[i][sub]) {
                        continue;
                    }
                    wet[i][sub] = true;
                    queue[tail++] = i * SUB * SUB + sub;
                }
            }
        }

        // Breadth-first spread through open sub-cells. Stepping off the grid moves into the
        // neighbouring edge block at the wrapped position, so sx 16 heading +x becomes sx 0 in the
        // block at lx+1. A neighbour that is not an edge block stops the spread.
        while (head < tail) {
            int q = queue[head++];
            int i = q / (SUB * SUB);
            int sub = q % (SUB * SUB);
            int sx = sub % SUB;
            int sz = sub / SUB;
            long key = edgeKeys.get(i);
            int lx = (int) (key >> 32);
            int lz = (int) key;
            for (int side = 0; side < 4; side++) {
                int nx = sx + DX[side];
                int nz = sz + DZ[side];
                int j = i;
                if (nx < 0 || nx >= SUB || nz < 0 || nz >= SUB) {
                    Integer other = edgeIndex.get(cellKey(lx + DX[side], lz + DZ[side]));
                    if (other == null) {
                        continue;
                    }
                    j = other;
                    nx = (nx + SUB) % SUB;
                    nz = (nz + SUB) % SUB;
                }
                int nsub = nz * SUB + nx;
                if (solid.get(j)[nsub] || wet[j][nsub]) {
                    continue;
                }
                wet[j][nsub] = true;
                queue[tail++] = j * SUB * SUB + nsub;
            }
        }

        // Covers the sub-cells water never reached, merging consecutive rows with identical runs
        // into one rectangle; the pass with sz equal to SUB has null runs and flushes the last
        // group. For example, rows 0–3 each with run [2,5] emit one rectangle from lx+2/16 to
        // lx+5/16 in x and from lz to lz+4/16 in z.
        for (int i = 0; i < n; i++) {
            long key = edgeKeys.get(i);
            int lx = (int) (key >> 32);
            int lz = (int) key;
            boolean[] w = wet[i];
            int[] prev = null;
            int prevFrom = 0;
            for (int sz = 0; sz <= SUB; sz++) {
                int[] runs = sz < SUB ? runs(w, sz) : null;
                if (prev == null || runs == null || !Arrays.equals(prev, runs)) {
                    if (prev != null) {
                        for (int r = 0; r < prev.length; r += 2) {
                            out.rect(lx + prev[r] / (float) SUB, lz + prevFrom / (float) SUB,
                                    lx + prev[r + 1] / (float) SUB, lz + sz / (float) SUB);
                        }
                    }
                    prev = runs;
                    prevFrom = sz;
                }
            }
        }
        return out.toArray();
    }

    /**
     * Returns end-exclusive start/end pairs of the non-wet stretches in row sz; a row wet
     * everywhere except x 2–4 gives [2, 5], and a fully wet row gives an empty array.
     */
    private static int[] runs(boolean[] wet, int sz) {
        int[] tmp = new int[SUB + 1];
        int k = 0;
        int x = 0;
        while (x < SUB) {
            while (x < SUB && wet[sz * SUB + x]) {
                x++;
            }
            int x0 = x;
            while (x < SUB && !wet[sz * SUB + x]) {
                x++;
            }
            if (x > x0) {
                tmp[k++] = x0;
                tmp[k++] = x;
            }
        }
        return Arrays.copyOf(tmp, k);
    }

    /**
     * Sides in order +x, −x, +z, −z; edgeSub uses the same order.
     */
    private static final int[] DX = { 1, -1, 0, 0 };
    private static final int[] DZ = { 0, 0, 1, -1 };

    /**
     * Index of the t-th sub-cell along a border: side 0 is column SUB−1, side 1 is column 0, side
     * 2 is row SUB−1 and side 3 is row 0. Side 0 with t 2 gives 2·16+15 = 47.
     */
    private static int edgeSub(int side, int t) {
        return switch (side) {
            case 0 -> t * SUB + (SUB - 1);
            case 1 -> t * SUB;
            case 2 -> (SUB - 1) * SUB + t;
            default -> t;
        };
    }

    /**
     * A present block is water only when waterlogged; an empty cell is water when the mask does
     * not call it dry.
     */
    private static boolean waterCell(ShipHullInterior.Mask hold,
            Map<Long, ShipPacketHandler.ShipBlock> layerBlocks,
            int lx, int ly, int lz) {
        ShipPacketHandler.ShipBlock b = layerBlocks.get(cellKey(lx, lz));
        if (b != null) {
            return waterlogged(b);
        }
        return !hold.dry(lx, ly, lz);
    }

    /**
     * Marks the sub-cells whose centres lie inside any shape box that reaches the band from
     * SURFACE_BAND below the surface to LIFT above it. With surface 0.5 the band is 0.35–0.502, so
     * a box spanning 0–0.5 counts. A state that cannot be built counts as fully solid.
     */
    private static boolean[] sliceShape(ShipPacketHandler.ShipBlock b, float surface) {
        boolean[] s = new boolean[SUB * SUB];
        List<class_238> boxes;
        try {
            class_2680 state = ShipUtils.getBlockStateFromData(b.material, b.blockData);
            boxes = state.method_26218(class_2682.field_12294, class_2338.field_10980).method_1090();
        } catch (RuntimeException e) {
            Arrays.fill(s, true);
            return s;
        }
        double top = surface + LIFT;
        double bottom = surface - SURFACE_BAND;
        for (class_238 box : boxes) {
            if (box.field_1325 < bottom || box.field_1322 > top) {
                continue;
            }
            for (int sz = 0; sz < SUB; sz++) {
                // Sub-cell centre, for example 0.03125 for sz 0.
                double cz = (sz + 0.5) / SUB;
                if (cz < box.field_1321 || cz > box.field_1324) {
                    continue;
                }
                for (int sx = 0; sx < SUB; sx++) {
                    double cx = (sx + 0.5) / SUB;
                    if (cx >= box.field_1323 && cx <= box.field_1320) {
                        s[sz * SUB + sx] = true;
                    }
                }
            }
        }
        return s;
    }

    private static boolean waterlogged(ShipPacketHandler.ShipBlock b) {
        return b.blockData != null && b.blockData.contains("waterlogged=true");
    }

    /**
     * lx goes in the high 32 bits and lz in the low 32, masked so a negative lz cannot disturb lx.
     * (−1, 2) gives 0xFFFFFFFF00000002, and the two casts recover both values.
     */
    private static long cellKey(int lx, int lz) {
        return ((long) lx << 32) ^ (lz & 0xffffffffL);
    }

    /**
     * Capacity starts at 64 and doubles, and the count is always a multiple of 4, so one doubling
     * always makes room for a rectangle.
     */
    private static final class FloatList {
        float[] a = new float[64];
        int n;

        void rect(float x0, float z0, float x1, float z1) {
            if (n + 4 > a.length) {
                a = Arrays.copyOf(a, a.length * 2);
            }
            a[n++] = x0;
            a[n++] = z0;
            a[n++] = x1;
            a[n++] = z1;
        }

        float[] toArray() {
            return Arrays.copyOf(a, n);
        }
    }

    /**
     * Clears only the cell cache; the meshes in MESHES stay until capMesh replaces or prunes them.
     */
    static void clear() {
        CACHE.clear();
    }
}

/*
 * Receives a ship's before and after block lists in chunks during the TRANSFORM phase and plays a
 * wave that turns one into the other. receive buffers compressed chunks per ship id and, on the
 * client thread, decodes both lists once every part has arrived. tick then builds a PhantomWave
 * layout, swaps the live ship's blocks as the wave advances, and restores a final form when the
 * morph ends. The render methods draw two detached copies, source then target, and set the shared
 * drawing and side fields so the shader uniforms and block entity visibility split them at the
 * wave front.
 */
package com.daldelin.airships.client.phantom;

import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.ships.ShipBlockEntityRenderer;
import com.daldelin.airships.client.ships.ShipBlockRaycast;
import com.daldelin.airships.client.ships.ShipCollisionManager;
import com.daldelin.airships.client.ships.ShipMeshBuilder;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.phantom.PhantomRules;
import com.daldelin.airships.phantom.PhantomWave;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5944;

import org.joml.Matrix4f;

public final class PhantomMorph {
    /**
     * One morph per ship id; a chunk carrying a new token replaces the old morph after releasing
     * its mesh memory.
     */
    private static final Map<String, Morph> morphs = new HashMap<>();
    /**
     * drawing and side are non-null and non-zero only inside a render call (side -1 for the source
     * copy, 1 for the target) and are reset in finally blocks, so readers outside a draw see no
     * morph.
     */
    private static Morph drawing;
    private static int side;

    /**
     * chunks is sized from the announced part count; bytes and count track what has arrived.
     * before and after hold the decoded lists, source and target are render copies, and layout is
     * built lazily by tick. ready is set by renderHull once both meshes are built, and readySent
     * keeps the acknowledgement to a single send.
     */
    private static final class Morph {
        final String id;
        final long token;
        final long created = System.nanoTime();
        final boolean sourceDark;
        final PhantomRules.Point origin;
        final byte[][] chunks;
        int bytes;
        int count;
        List<ShipPacketHandler.ShipBlock> before, after;
        ShipPacketHandler.ActiveShipClient source, target;
        PhantomWave.Layout<ShipPacketHandler.ShipBlock> layout;
        double ticks;
        boolean ready, readySent;

        Morph(String id, long token, boolean dark, PhantomRules.Point origin, int parts) {
            this.id = id;
            this.token = token;
            this.sourceDark = dark;
            this.origin = origin;
            chunks = new byte[parts][];
        }
    }

    private PhantomMorph() {}

    /**
     * Header order is token, dark flag, origin x, y, z, part index, part count and chunk length,
     * followed by the chunk bytes. Validation runs on the network side; buffering runs through
     * client.execute so the morphs map is only touched on the client thread.
     */
    public static void receive(DataInputStream in, class_310 client, String id) throws IOException {
        long token = in.readLong();
        boolean dark = in.readBoolean();
        PhantomRules.Point origin = new PhantomRules.Point(in.readDouble(), in.readDouble(), in.readDouble());
        int part = in.readInt();
        int parts = in.readInt();
        int length = in.readInt();
        // Chunks are buffered until every part of the compressed form has arrived.
        if (parts < 1 || parts > 350 || part < 0 || part >= parts || length < 1 || length > 24_000
                || !Double.isFinite(origin.x() + origin.y() + origin.z())) return;
        // readNBytes returns fewer bytes at end of stream, so a truncated chunk is dropped here.
        byte[] chunk = in.readNBytes(length);
        if (chunk.length != length) return;
        client.execute(() -> {
            PhantomClient.State state = PhantomClient.states.get(id);
            // Chunks for a ship with no state, a different token, or a phase other than TRANSFORM
            // are ignored.
            if (state == null || state.token != token || state.phase != PhantomRules.TRANSFORM) return;
            Morph m = morphs.get(id);
            if (m == null || m.token != token) {
                if (m != null) release(m);
                m = new Morph(id, token, dark, origin, parts);
                morphs.put(id, m);
            }
            // A mismatched part count or an already-filled index is ignored, so count reaches
            // parts only when each index has been filled exactly once.
            if (m.chunks.length != parts || m.chunks[part] != null) return;
            m.chunks[part] = chunk;
            m.bytes += length;
            m.count++;
            // 350 parts of up to 24,000 bytes could total 8,400,000, so this 8,000,000 cap can
            // trip even when every header is valid.
            if (m.bytes > 8_000_000) {
                release(m);
                morphs.remove(id);
                return;
            }
            if (m.count != parts) return;
            try {
                ByteArrayOutputStream combined = new ByteArrayOutputStream(m.bytes);
                for (byte[] c : m.chunks) combined.write(c);
                byte[] decoded;
                try (GZIPInputStream gzip = new GZIPInputStream(
                        new ByteArrayInputStream(combined.toByteArray()))) {
                    // Reading at most one byte past the 64,000,000 limit is enough to detect
                    // oversize output without inflating the rest.
                    decoded = gzip.readNBytes(64_000_001);
                }
                if (decoded.length > 64_000_000) throw new IOException("Form geometry exceeds limit");
                try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(decoded))) {
                    m.before = readBlocks(data);
                    m.after = readBlocks(data);
                    // The two lists must consume the decoded bytes exactly; leftover data fails
                    // the whole form.
                    if (data.available() != 0) throw new IOException("Trailing form geometry");
                }
            } catch (IOException e) {
                // Any decode failure discards the morph, so a later chunk with the same token
                // starts a fresh buffer.
                release(m);
                morphs.remove(id);
                DaldelinAirshipsClient.LOGGER.warn("Cannot prepare phantom form", e);
            }
        });
    }

    /**
     * Each block is three ints followed by two modified-UTF strings; the count must be 1 to
     * 150,000.
     */
    private static List<ShipPacketHandler.ShipBlock> readBlocks(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 1 || count > 150_000) throw new IOException("Invalid form size");
        List<ShipPacketHandler.ShipBlock> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ShipPacketHandler.ShipBlock b = new ShipPacketHandler.ShipBlock();
            b.relativeX = in.readInt();
            b.relativeY = in.readInt();
            b.relativeZ = in.readInt();
            b.material = in.readUTF();
            b.blockData = in.readUTF();
            result.add(b);
        }
        return result;
    }

    /**
     * Keys each block by its position minus the truncated matching component of controlOffset,
     * e.g. relativeX 10 with offset x 2.7 gives cell x 8. LinkedHashMap keeps list order, and a
     * repeated cell keeps the later block.
     */
    private static Map<PhantomWave.Cell, ShipPacketHandler.ShipBlock> cells(
            ShipPacketHandler.ActiveShipClient ship, List<ShipPacketHandler.ShipBlock> blocks) {
        Map<PhantomWave.Cell, ShipPacketHandler.ShipBlock> out = new LinkedHashMap<>();
        for (ShipPacketHandler.ShipBlock b : blocks) {
            out.put(new PhantomWave.Cell(
                    b.relativeX - (int) ship.controlOffset.field_1352,
                    b.relativeY - (int) ship.controlOffset.field_1351,
                    b.relativeZ - (int) ship.controlOffset.field_1350), b);
        }
        return out;
    }

    /**
     * Builds a separate ship object so its mesh state is independent of the live ship;
     * controlOffset and orientation are assigned from the source ship, not duplicated.
     */
    private static ShipPacketHandler.ActiveShipClient copy(
            ShipPacketHandler.ActiveShipClient ship, List<ShipPacketHandler.ShipBlock> blocks) {
        ShipPacketHandler.ActiveShipClient out = new ShipPacketHandler.ActiveShipClient();
        out.shipId = ship.shipId;
        out.blocks = blocks;
        out.controlOffset = ship.controlOffset;
        out.orientation = ship.orientation;
        out.isMagicShip = ship.isMagicShip;
        out.snapMagicPosition(ship.controlPoint, ship.yaw);
        return out;
    }

    public static void tick() {
        Iterator<Morph> iterator = morphs.values().iterator();
        while (iterator.hasNext()) {
            Morph m = iterator.next();
            PhantomClient.State state = PhantomClient.states.get(m.id);
            ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(m.id);
            boolean running = state != null && state.token == m.token
                    && state.phase == PhantomRules.TRANSFORM;
            // A morph ends when its state is gone, the token changes, the phase leaves TRANSFORM,
            // or 30 seconds (30,000,000,000 ns) have passed since creation.
            if (!running || System.nanoTime() - m.created > 30_000_000_000L) {
                if (ship != null && m.before != null) {
                    // The ship keeps the after form only if the state's dark flag now differs from
                    // the one recorded at the start; otherwise, or with no state, it reverts to
                    // before.
                    ship.blocks = state != null && state.dark != m.sourceDark ? m.after : m.before;
                    invalidate(ship);
                    ship.meshDirty = true;
                }
                release(m);
                iterator.remove();
                continue;
            }
            // Nothing advances until decoding has finished and the ship exists with a control
            // point.
            if (ship == null || m.before == null || ship.controlPoint == null) continue;
            if (m.layout == null) {
                m.layout = new PhantomWave.Layout<>(
                        cells(ship, m.before), cells(ship, m.after), m.origin);
                m.source = copy(ship, m.before);
                m.target = copy(ship, m.after);
            }
            // The rendered age only moves forward and stays within five ticks of the state's age.
            m.ticks = Math.max(m.ticks, Math.min(state.age + 5, state.ticks()));
            // The FORM_READY ack waits until renderHull has built both meshes.
            if (m.ready && !m.readySent) {
                PhantomClient.ack(state, PhantomRules.FORM_READY);
                m.readySent = true;
            }
            // The live ship's block list changes only when advance reports a change, which limits
            // cache invalidation.
            if (m.layout.advance(m.ticks)) {
                ship.blocks = m.layout.blocks();
                invalidate(ship);
            }
        }
    }

    /**
     * Bumps both revision counters and clears the collision and raycast caches; meshDirty is left
     * alone here, so wave steps do not force a mesh rebuild.
     */
    private static void invalidate(ShipPacketHandler.ActiveShipClient ship) {
        ship.needsBlockMapRebuild = true;
        ship.layoutRevision++;
        ship.blocksRevision++;
        ShipCollisionManager.invalidateCache();
        ShipBlockRaycast.invalidateCache();
    }

    public static boolean active(String id) { return morphs.containsKey(id); }

    /**
     * Returns -1 when there is no morph or its layout is not built yet.
     */
    public static int crossedCells(String id) {
        Morph m = morphs.get(id);
        return m == null || m.layout == null ? -1 : m.layout.crossedCells();
    }

    /**
     * Snaps both copies to the given position and yaw and rebuilds their meshes as needed. It
     * returns false until neither copy is mesh-dirty, letting the caller draw the ship normally;
     * after that it draws source with side -1 and target with side 1.
     */
    public static boolean renderHull(ShipPacketHandler.ActiveShipClient ship, class_4587 matrices,
                                     Matrix4f view, class_243 at, float yaw) {
        Morph m = morphs.get(ship.shipId);
        if (m == null || m.source == null) return false;
        m.source.snapMagicPosition(at, yaw);
        m.target.snapMagicPosition(at, yaw);
        ShipMeshBuilder.rebuildIfNeeded(m.source, at, yaw);
        ShipMeshBuilder.rebuildIfNeeded(m.target, at, yaw);
        m.ready = !m.source.meshDirty && !m.target.meshDirty;
        if (!m.ready) return false;
        drawing = m;
        try {
            side = -1;
            ShipMeshBuilder.renderShipMesh(m.source, matrices, view);
            side = 1;
            ShipMeshBuilder.renderShipMesh(m.target, matrices, view);
        } finally {
            side = 0;
            drawing = null;
        }
        return true;
    }

    /**
     * Uses the meshes built by renderHull and draws only after ready has been set there.
     */
    public static boolean renderTranslucent(ShipPacketHandler.ActiveShipClient ship,
                                            class_4587 matrices, Matrix4f view) {
        Morph m = morphs.get(ship.shipId);
        if (m == null || !m.ready) return false;
        drawing = m;
        try {
            side = -1;
            ShipMeshBuilder.renderTranslucentMesh(m.source, matrices, view);
            side = 1;
            ShipMeshBuilder.renderTranslucentMesh(m.target, matrices, view);
        } finally {
            side = 0;
            drawing = null;
        }
        return true;
    }

    /**
     * Falls back to the plain renderer until ready; otherwise renders both copies and reports true
     * if either pass wrote anything.
     */
    public static boolean renderEntities(ShipPacketHandler.ActiveShipClient ship, class_4587 matrices,
                                         class_4597 out, float delta) {
        Morph m = morphs.get(ship.shipId);
        if (m == null || !m.ready) return ShipBlockEntityRenderer.render(ship, matrices, out, delta);
        drawing = m;
        try {
            side = -1;
            boolean wrote = ShipBlockEntityRenderer.render(m.source, matrices, out, delta);
            side = 1;
            return ShipBlockEntityRenderer.render(m.target, matrices, out, delta) || wrote;
        } finally {
            side = 0;
            drawing = null;
        }
    }

    /**
     * Outside a morph draw every block entity is visible. Inside one, the target shows entities
     * within the front radius and the source shows those beyond it; e.g. distance 3 with front 4
     * is crossed, so it is shown for the target and hidden for the source.
     */
    public static boolean visibleBlockEntity(int x, int y, int z) {
        if (drawing == null || side == 0) return true;
        boolean crossed = PhantomWave.distance(new PhantomRules.Point(x, y + .5, z), drawing.origin) <= front(drawing);
        return side > 0 ? crossed : !crossed;
    }

    /**
     * Repeats tick's clamp at render time, so the front can run ahead of m.ticks by the time
     * rendering happens; with no state it uses m.ticks. Needs layout set, which holds whenever
     * ready is true.
     */
    private static double front(Morph m) {
        PhantomClient.State s = PhantomClient.states.get(m.id);
        double ticks = s == null ? m.ticks : Math.max(m.ticks, Math.min(s.age + 5, s.ticks()));
        return PhantomWave.radius(ticks, m.layout.range);
    }

    /**
     * An inactive ship gets radius -2 and origin zero. Side is non-zero only while this exact
     * morph is being drawn.
     */
    public static void uniforms(class_5944 shader, String id) {
        Morph m = morphs.get(id);
        boolean active = m != null && m.ready;
        shader.method_34582("PhantomWaveActive").method_1251(active ? 1f : 0f);
        shader.method_34582("PhantomWaveSide").method_1251(active && drawing == m ? side : 0f);
        shader.method_34582("PhantomWaveRadius").method_1251(active ? (float) front(m) : -2f);
        PhantomRules.Point p = active ? m.origin : new PhantomRules.Point(0, 0, 0);
        shader.method_34582("PhantomWaveOrigin").method_1249((float) p.x(), (float) p.y(), (float) p.z());
    }

    /**
     * Frees only the two copies' mesh memory; the live ship is untouched.
     */
    private static void release(Morph m) {
        if (m.source != null) ShipMeshBuilder.releaseShipMemory(m.source);
        if (m.target != null) ShipMeshBuilder.releaseShipMemory(m.target);
    }

    static void forget(String id) {
        Morph m = morphs.remove(id);
        if (m != null) release(m);
    }

    /**
     * Also resets drawing and side, so no stale morph survives a clear.
     */
    public static void clear() {
        for (Morph m : morphs.values()) release(m);
        morphs.clear();
        drawing = null;
        side = 0;
    }

}

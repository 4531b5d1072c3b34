// Stand-in for the furniture mod's ShipFurnitureApi: the static calls the airships mod binds by reflection, over
// the pieces ShipFurnitureWorld holds per ship or carriage. Pieces are plain boxes in the carrier's relative frame (a
// cell x y z spans x..x+1); what the furniture mod would send its server is printed.
package com.daldelin.furniture.ship;

import com.daldelin.furniture.FurnitureItem;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.ship.ShipFurnitureWorld;
import com.daldelin.furniture.render.FurnitureBoxes;
import com.daldelin.furniture.render.WorldFurnitureRenderer;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

public final class ShipFurnitureApi {
    private static final Set<String> CONTAINERS = Set.of("crate", "chest", "barrel");

    private ShipFurnitureApi() {}

    private record Preview(ClientPiece piece) {}

    private static ShipFurnitureWorld world() {
        return ShipFurnitureWorld.get();
    }

    private static ClientPiece piece(String carrier, long pos, int subKey) {
        for (ShipFurnitureWorld.Entry e : world().entries(carrier)) {
            if (e.piece.pos == pos && e.piece.subKey() == subKey) return e.piece;
        }
        return null;
    }

    /** The stand-in has no furniture of its own outside ships, so it has no use for the query. */
    public static void setCrossingShipQuery(Supplier<String> query) {
    }

    /** As above: the carrier-target query serves the furniture mod's world placement, which the stand-in lacks. */
    public static void setCarrierTargetQuery(BooleanSupplier query) {
    }

    public static boolean hasPieces(String carrier) {
        return !world().entries(carrier).isEmpty();
    }

    public static int revision(String carrier) {
        return world().revision(carrier);
    }

    public static int pieceCount(String carrier) {
        return world().entries(carrier).size();
    }

    public static void render(String carrier, class_4587 matrices, class_4597 consumers, float tickDelta,
            ToIntFunction<class_2338> light) {
        class_4588 out = consumers.getBuffer(class_1921.method_23577());
        for (ShipFurnitureWorld.Entry e : world().entries(carrier)) {
            ClientPiece p = e.piece;
            WorldFurnitureRenderer.draw(p, matrices, out, light.applyAsInt(new class_2338(p.x(), p.y(), p.z())), 0xFFFFFFFF);
        }
    }

    /**
     * The nearest piece box the ray enters within maxDist: its packed cell, with out = distance, hit x y z, sub-key and
     * the entered face's direction id; Long.MIN_VALUE for none.
     */
    public static long rayHit(String carrier, double ox, double oy, double oz, double dx, double dy, double dz,
            double maxDist, double[] out) {
        double[] o = {ox, oy, oz}, d = {dx, dy, dz};
        long best = Long.MIN_VALUE;
        double bestT = maxDist;
        for (ShipFurnitureWorld.Entry e : world().entries(carrier)) {
            class_238 b = FurnitureBoxes.box(e.piece);
            double[] lo = {b.field_1323, b.field_1322, b.field_1321}, hi = {b.field_1320, b.field_1325, b.field_1324};
            double near = 0.0, far = bestT;
            int axis = -1;
            for (int a = 0; a < 3 && near <= far; a++) {
                if (d[a] == 0.0) {
                    if (o[a] < lo[a] || o[a] > hi[a]) near = Double.POSITIVE_INFINITY;
                    continue;
                }
                double t0 = (lo[a] - o[a]) / d[a], t1 = (hi[a] - o[a]) / d[a];
                if (t0 > t1) { double t = t0; t0 = t1; t1 = t; }
                if (t0 > near) { near = t0; axis = a; }
                far = Math.min(far, t1);
            }
            if (near > far || near > bestT || (best != Long.MIN_VALUE && near == bestT)) continue;
            bestT = near;
            best = e.piece.pos;
            out[0] = near;
            out[1] = ox + dx * near;
            out[2] = oy + dy * near;
            out[3] = oz + dz * near;
            out[4] = e.piece.subKey();
            // Entered through the min side when moving up the axis: west 4 / down 0 / north 2, else east 5 / up 1 / south 3.
            out[5] = axis < 0 ? -1 : new int[] {4, 0, 2}[axis] + (d[axis] > 0 ? 0 : 1);
        }
        return best;
    }

    /** Writes the boxes of the pieces that touch the bounds (six doubles each) while they fit; returns how many. */
    public static int collectBoxes(String carrier, double minX, double minY, double minZ, double maxX, double maxY,
            double maxZ, double[] out) {
        class_238 bounds = new class_238(minX, minY, minZ, maxX, maxY, maxZ);
        int n = 0;
        for (ShipFurnitureWorld.Entry e : world().entries(carrier)) {
            class_238 b = FurnitureBoxes.box(e.piece);
            if (!b.method_994(bounds) || (n + 1) * 6 > out.length) continue;
            double[] v = {b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324};
            System.arraycopy(v, 0, out, n++ * 6, 6);
        }
        return n;
    }

    /** The piece box's twelve edges as lines. */
    public static void renderOutline(String carrier, class_4587 matrices, class_4597 consumers, long pos, int subKey) {
        ClientPiece p = piece(carrier, pos, subKey);
        if (p == null) return;
        class_238 b = FurnitureBoxes.box(p);
        class_4588 lines = consumers.getBuffer(class_1921.method_23594());
        class_4587.class_4665 entry = matrices.method_23760();
        double[][] c = new double[8][];
        for (int i = 0; i < 8; i++) {
            c[i] = new double[] {(i & 1) == 0 ? b.field_1323 : b.field_1320, (i & 2) == 0 ? b.field_1322 : b.field_1325,
                (i & 4) == 0 ? b.field_1321 : b.field_1324};
        }
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                if ((i & bit) != 0) continue;
                double[] a = c[i], z = c[i | bit];
                float nx = (float) (z[0] - a[0]), ny = (float) (z[1] - a[1]), nz = (float) (z[2] - a[2]);
                lines.method_22918(entry.method_23761(), (float) a[0], (float) a[1], (float) a[2]).method_39415(0x66000000)
                        .method_60831(entry, nx, ny, nz);
                lines.method_22918(entry.method_23761(), (float) z[0], (float) z[1], (float) z[2]).method_39415(0x66000000)
                        .method_60831(entry, nx, ny, nz);
            }
        }
    }

    public static boolean isContainer(String carrier, long pos, int subKey) {
        String type = typeIdAt(carrier, pos, subKey);
        return type != null && CONTAINERS.contains(type.substring(type.indexOf(':') + 1));
    }

    public static String typeIdAt(String carrier, long pos, int subKey) {
        ClientPiece p = piece(carrier, pos, subKey);
        return p == null ? null : p.typeId;
    }

    public static void sendInteract(String carrier, long pos, int subKey) {
        System.out.println("furniture: interact " + carrier + " " + cell(pos) + " " + subKey);
    }

    public static void sendBreak(String carrier, long pos, int subKey) {
        System.out.println("furniture: break " + carrier + " " + cell(pos) + " " + subKey);
    }

    /** Sends the held piece type for the cell; false (nothing sent) when no furniture is held. */
    public static boolean sendPlace(String carrier, int x, int y, int z, int face, double hitX, double hitY, double hitZ,
            boolean sneak) {
        String type = heldFurnitureType();
        if (type == null) return false;
        System.out.println("furniture: place " + carrier + " " + type + " " + x + " " + y + " " + z + " " + face
                + " " + hitX + " " + hitY + " " + hitZ + (sneak ? " sneaking" : ""));
        return true;
    }

    /** The piece type of the main-hand item when it is one of the furniture mod's, else null. */
    public static String heldFurnitureType() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return null;
        return client.field_1724.method_6047().method_7909() instanceof FurnitureItem item ? item.typeId : null;
    }

    public static boolean heldPlacementAllowed() {
        return heldFurnitureType() != null;
    }

    /** Nearest furniture outside ships and carriages: the stand-in has none, so none is ever nearer. */
    public static double worldTargetDistanceSquared(double eyeX, double eyeY, double eyeZ) {
        return Double.POSITIVE_INFINITY;
    }

    /** The stand-in's pieces are whole (part 0), so none turns with the carriage's doors. */
    public static void updateModelParts(String carrier, double left, double right) {
    }

    /** A piece of the held type at the cell, or null without one. */
    public static Object createPlacementPreview(int x, int y, int z, int face, double hitX, double hitY, double hitZ) {
        String type = heldFurnitureType();
        return type == null ? null : new Preview(new ClientPiece(type, class_2338.method_10064(x, y, z), face, (byte) 0, (byte) 0));
    }

    public static class_238[] placementPreviewBoxes(Object preview) {
        return new class_238[] {FurnitureBoxes.box(((Preview) preview).piece)};
    }

    /** Blocked when the shifted box overlaps a piece already on the carrier. */
    public static boolean placementPreviewBlocked(String carrier, Object preview, class_243 shift) {
        class_238 placed = FurnitureBoxes.box(((Preview) preview).piece).method_997(shift);
        List<ShipFurnitureWorld.Entry> entries = world().entries(carrier);
        return entries.stream().anyMatch(e -> FurnitureBoxes.box(e.piece).method_994(placed));
    }

    /** The preview piece, translucent: white, or red when blocked. */
    public static void renderPlacementPreview(Object preview, class_4587 matrices, class_4597 consumers, boolean blocked) {
        WorldFurnitureRenderer.draw(((Preview) preview).piece, matrices, consumers.getBuffer(class_1921.method_23583()),
                0xF000F0, blocked ? 0x80FF4040 : 0x80FFFFFF);
    }

    private static String cell(long pos) {
        return class_2338.method_10061(pos) + " " + class_2338.method_10071(pos) + " " + class_2338.method_10083(pos);
    }
}

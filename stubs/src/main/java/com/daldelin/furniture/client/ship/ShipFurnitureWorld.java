// Stand-in for the furniture mod's ShipFurnitureWorld: the pieces on each ship or carriage, as the furniture
// mod's server sent them, with a revision that moves on every change.
package com.daldelin.furniture.client.ship;

import com.daldelin.furniture.client.ClientPiece;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class ShipFurnitureWorld {
    private static final ShipFurnitureWorld INSTANCE = new ShipFurnitureWorld();

    private final Map<String, List<Entry>> pieces = new HashMap<>();
    private final Map<String, Integer> revisions = new HashMap<>();

    /** A piece on a carrier. The stand-in's pieces are whole: part 0, which never turns about its pivot. */
    public static final class Entry {
        public final ClientPiece piece;
        public final int part;
        public final float pivotX, pivotY, pivotZ;
        public final float baseYaw;
        public final float shiftX, shiftY, shiftZ;

        Entry(ClientPiece piece) {
            this.piece = piece;
            this.part = 0;
            this.pivotX = piece.x() + 0.5f;
            this.pivotY = piece.y();
            this.pivotZ = piece.z() + 0.5f;
            this.baseYaw = 0.0f;
            this.shiftX = 0.0f;
            this.shiftY = 0.0f;
            this.shiftZ = 0.0f;
        }
    }

    public static ShipFurnitureWorld get() {
        return INSTANCE;
    }

    /** Adds the piece, replacing one in the same cell with the same sub-key. */
    public void put(String carrier, ClientPiece piece) {
        remove(carrier, piece.pos, piece.subKey());
        pieces.computeIfAbsent(carrier, k -> new ArrayList<>()).add(new Entry(piece));
        revisions.merge(carrier, 1, Integer::sum);
    }

    public void remove(String carrier, long pos, int subKey) {
        List<Entry> list = pieces.get(carrier);
        if (list != null && list.removeIf(e -> e.piece.pos == pos && e.piece.subKey() == subKey)) {
            revisions.merge(carrier, 1, Integer::sum);
            if (list.isEmpty()) pieces.remove(carrier);
        }
    }

    public List<Entry> entries(String carrier) {
        return pieces.getOrDefault(carrier, List.of());
    }

    public int revision(String carrier) {
        return revisions.getOrDefault(carrier, 0);
    }

    public void forEach(String carrier, Consumer<Entry> action) {
        entries(carrier).forEach(action);
    }

    /** The part's current yaw; a whole piece keeps its base yaw. */
    public float partYaw(Entry entry, boolean interpolated) {
        return entry.baseYaw;
    }
}

// Stand-in for the furniture mod's ClientPiece: one furniture piece as the client holds it (type id, packed
// cell, face, rotation), for the airships mod's light adapter and the ship API.
package com.daldelin.furniture.client;

import net.minecraft.class_2338;

public final class ClientPiece {
    public final String typeId;
    /** The cell, packed as BlockPos.asLong, in the ship's or carriage's relative frame. */
    public final long pos;
    /** Quarter turns about the vertical axis. */
    public final byte rotation;
    /** Sixteenths of a turn added to the rotation. */
    public final byte yaw;
    private final int face;

    public ClientPiece(String typeId, long pos, int face, byte rotation, byte yaw) {
        this.typeId = typeId;
        this.pos = pos;
        this.face = face;
        this.rotation = rotation;
        this.yaw = yaw;
    }

    public int x() {
        return class_2338.method_10061(pos);
    }

    public int y() {
        return class_2338.method_10071(pos);
    }

    public int z() {
        return class_2338.method_10083(pos);
    }

    /** The face of the cell the piece stands on, as the placement's face code (0 up, 1 down, 2-5 north, south, west, east). */
    public int face() {
        return face;
    }

    /** Pieces in one cell are told apart by their face. */
    public int subKey() {
        return face;
    }
}

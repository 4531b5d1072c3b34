// Stand-in for the furniture mod's FurnitureBoxes: where a piece's box sits in its cell and the box itself, in
// the carrier's relative frame.
package com.daldelin.furniture.render;

import com.daldelin.furniture.client.ClientPiece;

import net.minecraft.class_238;

import org.joml.Vector3f;

public final class FurnitureBoxes {
    private FurnitureBoxes() {}

    /** The box's offset in its cell: the stand-in's full-cell boxes fill the cell, so none. */
    public static Vector3f offsetFor(ClientPiece piece) {
        return new Vector3f();
    }

    /** The piece's box: its cell, moved by its offset. */
    public static class_238 box(ClientPiece piece) {
        Vector3f o = offsetFor(piece);
        return new class_238(piece.x() + o.x, piece.y() + o.y, piece.z() + o.z,
                piece.x() + 1 + o.x, piece.y() + 1 + o.y, piece.z() + 1 + o.z);
    }
}

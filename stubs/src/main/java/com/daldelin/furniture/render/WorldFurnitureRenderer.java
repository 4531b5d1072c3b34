// Stand-in for the furniture mod's WorldFurnitureRenderer: places a piece's model in its cell and emits its
// quads into a vertex consumer (the stand-in consumers record them).
package com.daldelin.furniture.render;

import com.daldelin.furniture.client.ClientPiece;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class WorldFurnitureRenderer {
    private WorldFurnitureRenderer() {}

    /** Turns the model about the cell's vertical centre line: rotation quarter turns plus yaw sixteenths. */
    public static void applyModelOrientation(class_4587 matrices, FurnitureModel model, byte rotation, byte yaw) {
        matrices.method_22904(0.5, 0.0, 0.5);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-(rotation * 90.0f + yaw * 22.5f)));
        matrices.method_22904(-0.5, 0.0, -0.5);
    }

    /** How far the model is raised on a ship so its lowest vertex rests on the cell's floor. */
    public static float shipSupportY(ClientPiece piece, FurnitureModel model) {
        float min = Float.POSITIVE_INFINITY;
        for (FurnitureModel.Quad q : model.quads) for (FurnitureModel.Vertex v : q.vertices()) min = Math.min(min, v.y());
        return Float.isFinite(min) ? -min / 16.0f : 0.0f;
    }

    /** Emits the piece's model quads, placed in its cell, with one light and colour. */
    public static void draw(ClientPiece piece, class_4587 matrices, class_4588 out, int light, int argb) {
        FurnitureModel model = FurnitureModels.get(piece.typeId);
        Vector3f off = FurnitureBoxes.offsetFor(piece);
        matrices.method_22903();
        matrices.method_46416(piece.x() + off.x, piece.y() + off.y + shipSupportY(piece, model), piece.z() + off.z);
        applyModelOrientation(matrices, model, piece.rotation, piece.yaw);
        Matrix4f pose = matrices.method_23760().method_23761();
        for (FurnitureModel.Quad q : model.quads) {
            for (FurnitureModel.Vertex v : q.vertices()) {
                out.method_22918(pose, v.x() / 16.0f, v.y() / 16.0f, v.z() / 16.0f).method_39415(argb)
                        .method_22913(0.0f, 0.0f).method_22922(0).method_60803(light).method_22914(0.0f, 1.0f, 0.0f);
            }
        }
        matrices.method_22909();
    }
}

// Stand-in for the furniture mod's FurnitureModels: the model of each piece type. With no art here every type
// is the plain full-cell box, with no emissive quads.
package com.daldelin.furniture.render;

import java.util.HashMap;
import java.util.Map;

public final class FurnitureModels {
    private static final Map<String, FurnitureModel> MODELS = new HashMap<>();

    private FurnitureModels() {}

    public static FurnitureModel get(String typeId) {
        return MODELS.computeIfAbsent(typeId, id -> box(0, 0, 0, 16, 16, 16));
    }

    private static FurnitureModel box(float x0, float y0, float z0, float x1, float y1, float z1) {
        float[][] faces = {
            {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1}, {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0},
            {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0}, {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1},
            {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0}, {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1}};
        FurnitureModel.Quad[] quads = new FurnitureModel.Quad[6];
        for (int f = 0; f < 6; f++) {
            FurnitureModel.Vertex[] v = new FurnitureModel.Vertex[4];
            for (int i = 0; i < 4; i++) v[i] = new FurnitureModel.Vertex(faces[f][i * 3], faces[f][i * 3 + 1], faces[f][i * 3 + 2]);
            quads[f] = new FurnitureModel.Quad(v, false);
        }
        return new FurnitureModel(quads);
    }
}

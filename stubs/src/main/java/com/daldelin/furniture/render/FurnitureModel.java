// Stand-in for the furniture mod's FurnitureModel: a piece type's model as quads in sixteenths of a block.
package com.daldelin.furniture.render;

public final class FurnitureModel {
    public final Quad[] quads;

    public FurnitureModel(Quad[] quads) {
        this.quads = quads;
    }

    public record Quad(Vertex[] vertices, boolean emissive) {}

    public record Vertex(float x, float y, float z) {}
}

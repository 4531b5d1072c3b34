// Stand-in for Minecraft 1.21.1's VertexFormat (net.minecraft.client.render.VertexFormat): a named format (the vertex size in bytes is taken, not kept).
package net.minecraft;

public class class_293 {
    private final String name;

    public class_293(String name, int vertexSizeByte) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    /**
     * VertexFormat.DrawMode. Only the constants the mod names are present (the others have no
     * intermediary name in the mappings); they keep their relative order.
     */
    public enum class_5596 {
        /** DEBUG_LINES: pairs of vertices. */
        field_29344(2),
        /** TRIANGLES */
        field_27379(3),
        /** QUADS */
        field_27382(4);

        /** Vertices a primitive takes. */
        public final int firstVertexCount;

        class_5596(int firstVertexCount) {
            this.firstVertexCount = firstVertexCount;
        }
    }
}

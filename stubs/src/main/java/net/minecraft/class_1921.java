// Stand-in for Minecraft 1.21.1's RenderLayer (net.minecraft.client.render.RenderLayer): named layers (format + draw mode) from the static factories; one instance per name/texture.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1921 {
    private static final class_1921 SOLID = new class_1921("solid", class_290.field_1590, class_293.class_5596.field_27382, true);
    private static final class_1921 CUTOUT = new class_1921("cutout", class_290.field_1590, class_293.class_5596.field_27382, true);
    private static final class_1921 TRANSLUCENT = new class_1921("translucent", class_290.field_1590, class_293.class_5596.field_27382, true);
    // The game's lines layer uses a LINES draw mode that has no intermediary name in the mappings;
    // the debug-lines mode stands in for it (neither quads nor triangles).
    private static final class_1921 LINES = new class_1921("lines", class_290.field_1590, class_293.class_5596.field_29344, false);
    private static final class_1921 DEBUG_QUADS = new class_1921("debug_quads", class_290.field_1576, class_293.class_5596.field_27382, false);
    private static final Map<String, class_1921> TEXTURED = new ConcurrentHashMap<>();

    private final String name;
    private final class_293 vertexFormat;
    private final class_293.class_5596 drawMode;
    private final class_2960 texture;

    /**
     * The translucent flag is dropped in this stub, unlike the game's layer, which keeps it to
     * decide whether its buffered quads get sorted before drawing.
     */
    protected class_1921(String name, class_293 vertexFormat, class_293.class_5596 drawMode, boolean translucent) {
        this(name, vertexFormat, drawMode, null);
    }

    private class_1921(String name, class_293 vertexFormat, class_293.class_5596 drawMode, class_2960 texture) {
        this.name = name;
        this.vertexFormat = vertexFormat;
        this.drawMode = drawMode;
        this.texture = texture;
    }

    private static class_1921 textured(String name, class_2960 texture) {
        return TEXTURED.computeIfAbsent(name + "|" + texture,
            k -> new class_1921(name, class_290.field_1590, class_293.class_5596.field_27382, texture));
    }

    /** getSolid */
    public static class_1921 method_23577() {
        return SOLID;
    }

    /** getCutout */
    public static class_1921 method_23581() {
        return CUTOUT;
    }

    /** getTranslucent */
    public static class_1921 method_23583() {
        return TRANSLUCENT;
    }

    /** getLines */
    public static class_1921 method_23594() {
        return LINES;
    }

    /** getDebugQuads */
    public static class_1921 method_49042() {
        return DEBUG_QUADS;
    }

    /** getEntityCutoutNoCull */
    public static class_1921 method_23578(class_2960 texture) {
        return textured("entity_cutout_no_cull", texture);
    }

    /** getEntityTranslucent */
    public static class_1921 method_23580(class_2960 texture) {
        return textured("entity_translucent", texture);
    }

    /** getEntityNoOutline */
    public static class_1921 method_23588(class_2960 texture) {
        return textured("entity_no_outline", texture);
    }

    /** getDrawMode */
    public class_293.class_5596 method_23033() {
        return drawMode;
    }

    public class_293 getVertexFormat() {
        return vertexFormat;
    }

    @Override
    public String toString() {
        return "RenderLayer[" + name + (texture == null ? "" : ":" + texture) + "]";
    }
}

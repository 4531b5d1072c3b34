/*
 * Draws a camera-relative wireframe overlay for a ship being defined: a green box spanning the
 * block range between two corner points, a yellow one-block box at a control point, and a coloured
 * arrow above the control point showing orientation. All state is static and shared across calls.
 * showBoundaries fills it, hideBoundaries only turns the display off, and resetState clears
 * everything. render is meant to be called each frame with the current matrix stack, and it draws
 * nothing until the display is on and all three points are set.
 */
package com.daldelin.airships.client.ships;

import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

/**
 * Renders ship boundary visualization using 3D world-space overlay.
 * Draws wireframe boxes and a directional arrow showing ship orientation.
 */
public class ShipBoundaryRenderer {

    /**
     * Fetched once when the class loads and reused by every render call.
     */
    private static final class_310 client = class_310.method_1551();

    // Current state
    private static boolean showingBoundaries = false;
    /**
     * Corner positions in block coordinates; their order does not matter because render takes the
     * min and max on each axis.
     */
    private static class_243 point1 = null;
    private static class_243 point2 = null;
    private static class_243 controlPoint = null;
    /**
     * Only EAST, WEST, SOUTH and NORTH, in any case, give the arrow a length; other values leave
     * the shaft at zero length.
     */
    private static String orientation = "EAST";

    /**
     * Show boundaries with the given points and orientation.
     */
    public static void showBoundaries(class_243 p1, class_243 p2, class_243 control, String orient) {
        point1 = p1;
        point2 = p2;
        controlPoint = control;
        orientation = orient;
        showingBoundaries = true;
    }

    /**
     * Hide the boundary display.
     */
    public static void hideBoundaries() {
        // Points and orientation stay in place; only the flag that render checks is cleared.
        showingBoundaries = false;
    }

    /**
     * Reset all state for world transitions.
     */
    public static void resetState() {
        showingBoundaries = false;
        point1 = null;
        point2 = null;
        controlPoint = null;
        orientation = "EAST";
    }

    /**
     * Render the boundary lines and orientation arrow in 3D world space.
     *
     * @param matrices The matrix stack from the render context
     */
    public static void render(class_4587 matrices) {
        // A missing point leaves nothing meaningful to draw, so the whole frame is skipped rather
        // than drawing a partial overlay.
        if (!showingBoundaries || point1 == null || point2 == null || controlPoint == null) {
            return;
        }

        if (client.field_1687 == null) return;

        // Every vertex is shifted by this position, so coordinates stay small around the view and
        // keep their precision after the casts to float.
        class_243 cameraPos = client.field_1773.method_19418().method_19326();
        
        // Draw into the immediate line layer, flushed at the end
        class_4597.class_4598 immediate = client.method_22940().method_23000();
        class_4588 buffer = immediate.getBuffer(class_1921.method_23594());
        
        class_4587.class_4665 entry = matrices.method_23760();
        Matrix4f matrix = entry.method_23761();

        // Draw boundary box (green)
        double minX = Math.min(point1.field_1352, point2.field_1352) - cameraPos.field_1352;
        double minY = Math.min(point1.field_1351, point2.field_1351) - cameraPos.field_1351;
        double minZ = Math.min(point1.field_1350, point2.field_1350) - cameraPos.field_1350;
        // Adding 1 to the max corner makes the box enclose the full blocks at both ends: corners
        // (10,64,5) and (7,66,9) give min (7,64,5) and max (11,67,10), a box 4 by 3 by 5 blocks,
        // before the camera offset is subtracted.
        double maxX = Math.max(point1.field_1352, point2.field_1352) + 1.0 - cameraPos.field_1352;
        double maxY = Math.max(point1.field_1351, point2.field_1351) + 1.0 - cameraPos.field_1351;
        double maxZ = Math.max(point1.field_1350, point2.field_1350) + 1.0 - cameraPos.field_1350;
        
        drawWireBox(buffer, entry, matrix, 
            (float) minX, (float) minY, (float) minZ,
            (float) maxX, (float) maxY, (float) maxZ,
            0.0f, 1.0f, 0.3f, 0.9f); // Green

        // Draw control point marker (yellow)
        double cpX = controlPoint.field_1352 - cameraPos.field_1352;
        double cpY = controlPoint.field_1351 - cameraPos.field_1351;
        double cpZ = controlPoint.field_1350 - cameraPos.field_1350;
        
        // The marker is a one-block cube whose min corner is the control point, the same
        // block-cell convention as the main box.
        drawWireBox(buffer, entry, matrix,
            (float) cpX, (float) cpY, (float) cpZ,
            (float) (cpX + 1), (float) (cpY + 1), (float) (cpZ + 1),
            1.0f, 1.0f, 0.0f, 1.0f); // Yellow

        // Draw orientation arrow (color depends on direction)
        float arrowLength = 2.0f;
        // The arrow starts at the centre of the marker cube in X and Z.
        float ax = (float)(cpX + 0.5);
        float ay = (float)(cpY + 1.5); // Slightly above control point
        float az = (float)(cpZ + 0.5);
        
        float endX = ax;
        float endZ = az;
        // These defaults survive only when no case matches, and then the end stays equal to the
        // start.
        float aR = 1.0f, aG = 0.6f, aB = 0.0f;
        
        // Uppercasing lets lower-case names match, and a null orientation falls back to EAST. With
        // no match, the shaft has zero length and addLine drops it, while the head lines still
        // draw as a short vertical tick 0.3 above and below the start.
        switch (orientation != null ? orientation.toUpperCase() : "EAST") {
            case "EAST" -> { endX = ax + arrowLength; aR = 1.0f; aG = 0.2f; aB = 0.2f; }
            case "WEST" -> { endX = ax - arrowLength; aR = 0.2f; aG = 0.4f; aB = 1.0f; }
            case "SOUTH" -> { endZ = az + arrowLength; aR = 0.2f; aG = 1.0f; aB = 0.2f; }
            case "NORTH" -> { endZ = az - arrowLength; aR = 1.0f; aG = 0.6f; aB = 0.0f; }
        }
        
        // Arrow shaft
        addLine(buffer, entry, matrix, ax, ay, az, endX, ay, endZ, aR, aG, aB);
        
        // Arrow head (two lines forming V)
        float headSize = 0.3f;
        // The signum of start minus end points the head back along the shaft: for EAST, endX is ax
        // plus 2, so the X offset is minus 0.3 and the Z offset is 0, and the two lines rise and
        // fall 0.3 from the tip to form a V in the vertical plane.
        addLine(buffer, entry, matrix, endX, ay, endZ, 
                endX + Math.signum(ax - endX) * headSize, ay + headSize, endZ + Math.signum(az - endZ) * headSize, 
                aR, aG, aB);
        addLine(buffer, entry, matrix, endX, ay, endZ, 
                endX + Math.signum(ax - endX) * headSize, ay - headSize, endZ + Math.signum(az - endZ) * headSize, 
                aR, aG, aB);

        // Flushing the same layer the buffer came from draws every segment queued in this call
        // together, so it must come after the last addLine.
        immediate.method_22994(class_1921.method_23594());
    }

    // The alpha argument is accepted but lines are always drawn opaque
    private static void drawWireBox(class_4588 buffer, class_4587.class_4665 entry, Matrix4f matrix,
                                    float x1, float y1, float z1, float x2, float y2, float z2,
                                    float r, float g, float b, float a) {
        // Bottom face
        addLine(buffer, entry, matrix, x1, y1, z1, x2, y1, z1, r, g, b);
        addLine(buffer, entry, matrix, x2, y1, z1, x2, y1, z2, r, g, b);
        addLine(buffer, entry, matrix, x2, y1, z2, x1, y1, z2, r, g, b);
        addLine(buffer, entry, matrix, x1, y1, z2, x1, y1, z1, r, g, b);
        // Top face
        addLine(buffer, entry, matrix, x1, y2, z1, x2, y2, z1, r, g, b);
        addLine(buffer, entry, matrix, x2, y2, z1, x2, y2, z2, r, g, b);
        addLine(buffer, entry, matrix, x2, y2, z2, x1, y2, z2, r, g, b);
        addLine(buffer, entry, matrix, x1, y2, z2, x1, y2, z1, r, g, b);
        // Vertical edges
        addLine(buffer, entry, matrix, x1, y1, z1, x1, y2, z1, r, g, b);
        addLine(buffer, entry, matrix, x2, y1, z1, x2, y2, z1, r, g, b);
        addLine(buffer, entry, matrix, x2, y1, z2, x2, y2, z2, r, g, b);
        addLine(buffer, entry, matrix, x1, y1, z2, x1, y2, z2, r, g, b);
    }

    private static void addLine(class_4588 buffer, class_4587.class_4665 entry, Matrix4f matrix,
                                float x1, float y1, float z1, float x2, float y2, float z2,
                                float r, float g, float b) {
        // Both vertices get this direction, scaled to unit length, as their normal.
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Degenerate segments are skipped, because dividing by a near-zero length would give
        // infinite or NaN normals.
        if (len < 0.0001f) return;
        dx /= len;
        dy /= len;
        dz /= len;
        
        // Each line is two vertices in opaque colour; positions go through the matrix, and the
        // entry is passed along with the direction.
        buffer.method_22918(matrix, x1, y1, z1).method_22915(r, g, b, 1.0f).method_60831(entry, dx, dy, dz);
        buffer.method_22918(matrix, x2, y2, z2).method_22915(r, g, b, 1.0f).method_60831(entry, dx, dy, dz);
    }
}

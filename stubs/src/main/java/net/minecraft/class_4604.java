// Stand-in for Minecraft 1.21.1's Frustum (net.minecraft.client.render.Frustum): real view-frustum culling of boxes with joml.
package net.minecraft;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class class_4604 {
    private final FrustumIntersection intersection;
    private double x;
    private double y;
    private double z;

    /** Builds the frustum of projection * position (camera-relative coordinates). */
    public class_4604(Matrix4f positionMatrix, Matrix4f projectionMatrix) {
        this.intersection = new FrustumIntersection(new Matrix4f(projectionMatrix).mul(positionMatrix));
    }

    /** setPosition: the camera position that world boxes are made relative to. */
    public void setPosition(double cameraX, double cameraY, double cameraZ) {
        this.x = cameraX;
        this.y = cameraY;
        this.z = cameraZ;
    }

    /** isVisible */
    public boolean method_23093(class_238 box) {
        return intersection.testAab(
            (float) (box.field_1323 - x), (float) (box.field_1322 - y), (float) (box.field_1321 - z),
            (float) (box.field_1320 - x), (float) (box.field_1325 - y), (float) (box.field_1324 - z));
    }
}

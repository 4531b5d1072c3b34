// Stand-in for Minecraft 1.21.1's MatrixStack (net.minecraft.client.util.math.MatrixStack): a stack of position/normal matrices doing real joml math.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.addLast(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    /** translate */
    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    /** translate */
    public void method_46416(float x, float y, float z) {
        stack.getLast().positionMatrix.translate(x, y, z);
    }

    /** scale; the normal matrix gets the inverse scale, renormalised so normals keep their length. */
    public void method_22905(float x, float y, float z) {
        class_4665 e = stack.getLast();
        e.positionMatrix.scale(x, y, z);
        // Only an exactly uniform scale takes this path here, while the game compares absolute
        // values, so a scale of (-1, 1, 1) flips signs there but is inverse-scaled here.
        if (x == y && y == z) {
            if (x < 0.0f) e.normalMatrix.scale(-1.0f);
            return;
        }
        float ix = 1.0f / x, iy = 1.0f / y, iz = 1.0f / z;
        float k = (float) Math.cbrt(ix * iy * iz);
        e.normalMatrix.scale(ix / k, iy / k, iz / k);
    }

    /** multiply */
    public void method_22907(Quaternionf rotation) {
        class_4665 e = stack.getLast();
        e.positionMatrix.rotate(rotation);
        e.normalMatrix.rotate(rotation);
    }

    /** multiply about an origin */
    public void method_49278(Quaternionf rotation, float originX, float originY, float originZ) {
        class_4665 e = stack.getLast();
        e.positionMatrix.rotateAround(rotation, originX, originY, originZ);
        e.normalMatrix.rotate(rotation);
    }

    /** multiplyPositionMatrix */
    public void method_34425(Matrix4f matrix) {
        class_4665 e = stack.getLast();
        e.positionMatrix.mul(matrix);
        e.normalMatrix.mul(new Matrix3f(matrix).normal());
    }

    /** push */
    public void method_22903() {
        class_4665 top = stack.getLast();
        stack.addLast(new class_4665(new Matrix4f(top.positionMatrix), new Matrix3f(top.normalMatrix)));
    }

    /** pop */
    public void method_22909() {
        // Popping the base entry throws here, unlike the game, whose pop removes it without a
        // check.
        if (stack.size() <= 1) throw new IllegalStateException("MatrixStack underflow");
        stack.removeLast();
    }

    /** peek */
    public class_4665 method_23760() {
        return stack.getLast();
    }

    /** isEmpty: true when only the base entry is left. */
    public boolean method_22911() {
        return stack.size() == 1;
    }

    /** loadIdentity */
    public void method_34426() {
        class_4665 e = stack.getLast();
        e.positionMatrix.identity();
        e.normalMatrix.identity();
    }

    /** MatrixStack.Entry: one pose (position matrix and normal matrix). */
    public static final class class_4665 {
        final Matrix4f positionMatrix;
        final Matrix3f normalMatrix;

        class_4665(Matrix4f positionMatrix, Matrix3f normalMatrix) {
            this.positionMatrix = positionMatrix;
            this.normalMatrix = normalMatrix;
        }

        /** getPositionMatrix */
        public Matrix4f method_23761() {
            return positionMatrix;
        }

        /** getNormalMatrix */
        public Matrix3f method_23762() {
            return normalMatrix;
        }
    }
}

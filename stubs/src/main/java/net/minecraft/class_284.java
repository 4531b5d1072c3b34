// Stand-in for Minecraft 1.21.1's GlUniform (net.minecraft.client.gl.GlUniform): keeps the last values set, nothing goes to GL.
package net.minecraft;

import java.util.Arrays;

import org.joml.Matrix4f;

public class class_284 extends class_278 implements AutoCloseable {
    private float[] values = new float[0];

    public class_284(String name) {
    }

    /** The values last set (a copy). */
    public float[] getValues() {
        return values.clone();
    }

    @Override
    public void method_1251(float value) {
        values = new float[] {value};
    }

    @Override
    public void method_1249(float x, float y, float z) {
        values = new float[] {x, y, z};
    }

    @Override
    public void method_1250(Matrix4f matrix) {
        values = matrix.get(new float[16]);
    }

    @Override
    public void method_1253(float[] values) {
        this.values = Arrays.copyOf(values, values.length);
    }

    @Override
    public void close() {
    }
}

// Stand-in for Minecraft 1.21.1's Uniform (net.minecraft.client.gl.Uniform): the base uniform whose setters do nothing.
package net.minecraft;

import org.joml.Matrix4f;

public class class_278 {
    /** set(float) */
    public void method_1251(float value) {
    }

    /** set(x, y, z) */
    public void method_1249(float x, float y, float z) {
    }

    /** set(Matrix4f) */
    public void method_1250(Matrix4f matrix) {
    }

    /** set(float[]) */
    public void method_1253(float[] values) {
    }
}

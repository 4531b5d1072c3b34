// Stand-in for Minecraft 1.21.1's ShaderProgram (net.minecraft.client.gl.ShaderProgram): a named program holding recording uniforms by name and samplers; no GL.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_5944 implements AutoCloseable {
    private final String name;
    private final Map<String, class_284> uniforms = new LinkedHashMap<>();
    private final Map<String, Object> samplers = new LinkedHashMap<>();

    public class_5944(String name, class_293 format, Collection<String> uniformNames) {
        this.name = name;
        for (String u : uniformNames) uniforms.put(u, new class_284(u));
    }

    /** getUniform: null for a name the program was not created with, as in the game. */
    public class_284 method_34582(String uniformName) {
        return uniforms.get(uniformName);
    }

    /** addSampler */
    public void method_34583(String samplerName, Object sampler) {
        samplers.put(samplerName, sampler);
    }

    /** bind */
    public void method_34586() {
    }

    /** unbind */
    public void method_34585() {
    }

    /** getName */
    public String method_35787() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void close() {
        uniforms.values().forEach(class_284::close);
    }
}

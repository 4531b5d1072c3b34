// Stand-in for Minecraft 1.21.1's SimpleOption (net.minecraft.client.option.SimpleOption): one option value.
package net.minecraft;

public class class_7172<T> {
    private T value;

    public class_7172(T value) {
        this.value = value;
    }

    /** getValue. */
    public T method_41753() {
        return value;
    }
}

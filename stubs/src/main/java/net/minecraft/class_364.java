// Stand-in for Minecraft 1.21.1's Element (net.minecraft.client.gui.Element): a GUI element that can take input.
package net.minecraft;

public interface class_364 {
    /** keyPressed: whether the element used the key. */
    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }
}

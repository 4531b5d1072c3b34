// Stand-in for Minecraft 1.21.1's Element (net.minecraft.client.gui.Element): a GUI element that can take input.
package net.minecraft;

public interface class_364 {
    /** keyPressed: whether the element used the key. */
    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** mouseMoved: the cursor moved to these GUI coordinates. */
    default void method_16014(double mouseX, double mouseY) {
    }

    /** mouseClicked: whether the element used the click. */
    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    /** charTyped: whether the element used the character. */
    default boolean method_25400(char chr, int modifiers) {
        return false;
    }

    /** setFocused. */
    default void method_25365(boolean focused) {
    }

    /** isFocused. */
    default boolean method_25370() {
        return false;
    }
}

// Stand-in for Minecraft 1.21.1's Mouse (net.minecraft.client.Mouse): GLFW mouse buttons to the key bindings, scrolling recorded.
package net.minecraft;

public class class_312 {
    private final class_310 client;
    private double scrollTotal;

    public class_312(class_310 client) {
        this.client = client;
    }

    /** onMouseButton(window, button, action, mods): updates the bindings on that button while no screen is open. */
    public void method_1601(long window, int button, int action, int mods) {
        if (window != client.method_22683().method_4490()) return;
        boolean pressed = action == 1;
        if (client.field_1755 != null) {
            if (!pressed) class_304.setKeyPressed(class_3675.class_307.field_1672, button, false);
            return;
        }
        class_304.setKeyPressed(class_3675.class_307.field_1672, button, pressed);
        if (pressed) class_304.onKeyPressed(class_3675.class_307.field_1672, button);
    }

    /** onMouseScroll(window, horizontal, vertical): the stand-in keeps the running total. */
    public void method_1598(long window, double horizontal, double vertical) {
        if (window != client.method_22683().method_4490()) return;
        scrollTotal += vertical;
    }
}

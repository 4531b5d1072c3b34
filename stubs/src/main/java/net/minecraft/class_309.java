// Stand-in for Minecraft 1.21.1's Keyboard (net.minecraft.client.Keyboard): GLFW key events to the open screen or the key bindings, typed characters to the open screen.
package net.minecraft;

public class class_309 {
    private final class_310 client;

    public class_309(class_310 client) {
        this.client = client;
    }

    /**
     * onKey(window, key, scancode, action, modifiers); action 0 = release, 1 = press, 2 = repeat.
     * With a screen open, presses go to the screen; otherwise the key bindings on that key are updated.
     */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        if (window != client.method_22683().method_4490()) return;
        class_3675.setKeyDown(key, action != 0);
        class_437 screen = client.field_1755;
        if (screen != null) {
            if (action != 0) screen.method_25404(key, scancode, modifiers);
            return;
        }
        if (action == 0) {
            class_304.setKeyPressed(class_3675.class_307.field_1668, key, false);
            return;
        }
        if (action == 1 && key == 292) client.method_53526().toggleDebugHud();
        class_304.setKeyPressed(class_3675.class_307.field_1668, key, true);
        if (action == 1) class_304.onKeyPressed(class_3675.class_307.field_1668, key);
    }

    /** onChar(window, codePoint, modifiers): a typed character goes to the open screen's charTyped. */
    public void method_1457(long window, int codePoint, int modifiers) {
        if (window != client.method_22683().method_4490()) return;
        class_437 screen = client.field_1755;
        if (screen == null) return;
        for (char c : Character.toChars(codePoint)) screen.method_25400(c, modifiers);
    }
}

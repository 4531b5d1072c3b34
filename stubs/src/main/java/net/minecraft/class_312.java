// Stand-in for Minecraft 1.21.1's Mouse (net.minecraft.client.Mouse): GLFW mouse buttons to the open screen (through Fabric's ScreenMouseEvents) or the key bindings, cursor movement to the player's look, scrolling recorded.
package net.minecraft;

import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;

public class class_312 {
    private final class_310 client;
    private double scrollTotal;
    /** x, y: the cursor in window pixels. */
    private double x, y;
    /** cursorDeltaX, cursorDeltaY: cursor movement not yet turned into look. */
    private double cursorDeltaX, cursorDeltaY;

    public class_312(class_310 client) {
        this.client = client;
    }

    /**
     * onMouseButton(window, button, action, mods): a press over an open screen goes to its mouseClicked at the
     * GUI-scaled cursor (Fabric's allow, before and after events around it); otherwise the bindings on that button.
     */
    public void method_1601(long window, int button, int action, int mods) {
        if (window != client.method_22683().method_4490()) return;
        boolean pressed = action == 1;
        class_437 screen = client.field_1755;
        if (screen != null) {
            if (!pressed) class_304.setKeyPressed(class_3675.class_307.field_1672, button, false);
            class_1041 w = client.method_22683();
            double mx = x * w.method_4486() / w.method_4480(), my = y * w.method_4502() / w.method_4507();
            if (pressed && ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, mx, my, button)) {
                ScreenMouseEvents.beforeMouseClick(screen).invoker().beforeMouseClick(screen, mx, my, button);
                screen.method_25402(mx, my, button);
                ScreenMouseEvents.afterMouseClick(screen).invoker().afterMouseClick(screen, mx, my, button);
            }
            return;
        }
        class_304.setKeyPressed(class_3675.class_307.field_1672, button, pressed);
        if (pressed) class_304.onKeyPressed(class_3675.class_307.field_1672, button);
    }

    /**
     * onCursorPos(window, x, y): an open screen is told (mouseMoved, GUI-scaled); in the game (no screen, window
     * focused) the movement is kept to turn the player.
     */
    public void method_1600(long window, double x, double y) {
        if (window != client.method_22683().method_4490()) return;
        class_1041 w = client.method_22683();
        if (client.field_1755 != null && client.method_1569()) {
            client.field_1755.method_16014(x * w.method_4486() / w.method_4480(), y * w.method_4502() / w.method_4507());
        }
        if (client.field_1755 == null && client.method_1569()) {
            cursorDeltaX += x - this.x;
            cursorDeltaY += y - this.y;
        }
        this.x = x;
        this.y = y;
    }

    /** getX. */
    public double method_1603() {
        return x;
    }

    /** getY. */
    public double method_1604() {
        return y;
    }

    /** tick: once a frame, the kept cursor movement turns the player. */
    public void method_55793() {
        method_1606(0.0);
    }

    /** updateMouse: at the default sensitivity (0.5) one cursor pixel is one unit of changeLookDirection. */
    private void method_1606(double timeDelta) {
        double d = 0.5 * 0.6 + 0.2, f = d * d * d * 8.0;
        if (client.field_1755 == null && client.method_1569() && client.field_1724 != null
                && (cursorDeltaX != 0.0 || cursorDeltaY != 0.0)) {
            client.field_1724.method_5872(cursorDeltaX * f, cursorDeltaY * f);
        }
        cursorDeltaX = 0.0;
        cursorDeltaY = 0.0;
    }

    /** onMouseScroll(window, horizontal, vertical): the stand-in keeps the running total. */
    public void method_1598(long window, double horizontal, double vertical) {
        if (window != client.method_22683().method_4490()) return;
        scrollTotal += vertical;
    }
}

// Stand-in for Minecraft 1.21.1's ClickableWidget (net.minecraft.client.gui.widget.ClickableWidget): position, size, message, active flag and focus of a widget; a left click inside it while active is its click.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364 {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private boolean focused;
    private class_2561 message;
    /** active. */
    public boolean field_22763 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** setMessage. */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** getMessage. */
    public class_2561 method_25369() {
        return message;
    }

    /** getX. */
    public int method_46426() {
        return x;
    }

    /** getY. */
    public int method_46427() {
        return y;
    }

    /** getWidth. */
    public int method_25368() {
        return width;
    }

    /** getHeight. */
    public int method_25364() {
        return height;
    }

    /** mouseClicked: a left click inside an active widget is its click. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22763 || button != 0 || mouseX < x || mouseY < y || mouseX >= x + width || mouseY >= y + height) {
            return false;
        }
        method_25348(mouseX, mouseY);
        return true;
    }

    /** onClick. */
    public void method_25348(double mouseX, double mouseY) {
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    /** render: draws nothing in the stand-in. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }
}

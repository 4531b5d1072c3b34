// Stand-in for Minecraft 1.21.1's ClickableWidget (net.minecraft.client.gui.widget.ClickableWidget): position, height, message and active flag of a widget.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364 {
    protected int x;
    protected int y;
    protected int height;
    private class_2561 message;
    /** active. */
    public boolean field_22763 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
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

    /** render: draws nothing in the stand-in. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }
}

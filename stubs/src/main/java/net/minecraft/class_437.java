// Stand-in for Minecraft 1.21.1's Screen (net.minecraft.client.gui.screen.Screen): title, size, child widgets, focus, Esc to close, clicks and typing to its children; draws through the recording DrawContext.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {
    /** title. */
    protected final class_2561 field_22785;
    /** width. */
    public int field_22789;
    /** height. */
    public int field_22790;
    /** client. */
    protected class_310 field_22787;
    /** textRenderer. */
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height): sizes the screen, drops old widgets and builds new ones through init(). */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        drawables.clear();
        focused = null;
        method_25426();
    }

    /** init: subclasses add their widgets here. */
    protected void method_25426() {
    }

    /** addDrawableChild. */
    protected <T extends class_364 & class_4068> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    /** setInitialFocus. */
    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    /** setFocused: the old element loses focus, the new one gains it. */
    public void method_25395(class_364 element) {
        if (focused != null) focused.method_25365(false);
        if (element != null) element.method_25365(true);
        focused = element;
    }

    /** getFocused. */
    public class_364 method_25399() {
        return focused;
    }

    /** mouseClicked: the first child that takes the click becomes focused. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    /** charTyped: to the focused element. */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    /** getTitle. */
    public class_2561 method_25440() {
        return field_22785;
    }

    /** tick: once a client tick while open. */
    public void method_25393() {
    }

    /** close: returns to the game. */
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(null);
    }

    /** removed: called when the screen is replaced or closed. */
    public void method_25432() {
    }

    /** shouldPause. */
    public boolean method_25421() {
        return true;
    }

    /** keyPressed: Esc closes the screen, other keys go to the focused element. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    /** render: the background, then every drawable child. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 drawable : List.copyOf(drawables)) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    /** renderWithTooltip: render (the stand-in has no tooltips). */
    public void method_47413(class_332 context, int mouseX, int mouseY, float delta) {
        method_25394(context, mouseX, mouseY, delta);
    }

    /** renderBackground: a dark fill over the game. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25296(0, 0, field_22789, field_22790, 0xC0101010, 0xD0101010);
    }

    /** hasShiftDown: either Shift key is held. */
    public static boolean method_25442() {
        long window = class_310.method_1551().method_22683().method_4490();
        return class_3675.method_15987(window, 340) || class_3675.method_15987(window, 344);
    }

    /** Stand-in addition: the widgets added by init(), in order (children()). */
    public List<class_364> children() {
        return List.copyOf(children);
    }
}

// Stand-in for Minecraft 1.21.1's TextFieldWidget (net.minecraft.client.gui.widget.TextFieldWidget): holds the edited text with its length limit, filter and change listener; typed characters go in at the end while focused.
package net.minecraft;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private Predicate<String> textPredicate = Objects::nonNull;
    private Consumer<String> changedListener;
    private int editableColor = 0xE0E0E0;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    /** setText: accepted only if the filter allows it, cut to the maximum length. */
    public void method_1852(String text) {
        if (!textPredicate.test(text)) return;
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onChanged(this.text);
    }

    /** getText. */
    public String method_1882() {
        return text;
    }

    /** charTyped: while focused, a valid character is written at the end of the text. */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_25370() || chr < ' ' || chr == 127 || chr == '\u00a7') return false;
        method_1867(Character.toString(chr));
        return true;
    }

    /** write: the text with this added, kept only if within the limit and the filter allows it. */
    public void method_1867(String added) {
        String next = text + added;
        if (next.length() > maxLength || !textPredicate.test(next)) return;
        text = next;
        onChanged(text);
    }

    /** setChangedListener. */
    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    /** setTextPredicate. */
    public void method_1890(Predicate<String> textPredicate) {
        this.textPredicate = textPredicate;
    }

    /** setMaxLength: also cuts text already longer than that. */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            onChanged(text);
        }
    }

    /** setEditableColor. */
    public void method_1868(int color) {
        this.editableColor = color;
    }

    /** setPlaceholder. */
    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    /** render: draws the text, or the placeholder while empty. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (text.isEmpty() && placeholder != null) {
            context.method_27535(textRenderer, placeholder, x + 4, y + (height - 8) / 2, editableColor);
        } else {
            context.method_25303(textRenderer, text, x + 4, y + (height - 8) / 2, editableColor);
        }
    }

    private void onChanged(String newText) {
        if (changedListener != null) changedListener.accept(newText);
    }
}

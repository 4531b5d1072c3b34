// Stand-in for Minecraft 1.21.1's DrawContext (net.minecraft.client.gui.DrawContext): GUI drawing calls, recorded instead of drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final List<String> drawnTexts = new ArrayList<>();
    private int fills;

    public class_332() {
    }

    /** fill. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        // Unlike DrawContext, which fills the rectangle, this only counts the call in fills and
        // draws nothing; the same goes for the gradient below.
        fills++;
    }

    /** fillGradient. */
    public void method_25296(int startX, int startY, int endX, int endY, int colorStart, int colorEnd) {
        fills++;
    }

    /** drawBorder: four one-pixel fills. */
    public void method_49601(int x, int y, int width, int height, int color) {
        method_25294(x, y, x + width, y + 1, color);
        method_25294(x, y + height - 1, x + width, y + height, color);
        method_25294(x, y + 1, x + 1, y + height - 1, color);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** drawText: returns the x just past the text. */
    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        // The string is only kept in drawnTexts, with no glyphs drawn, whereas DrawContext renders
        // it through the text renderer.
        drawnTexts.add(text);
        return x + width(textRenderer, text) + (shadow ? 1 : 0);
    }

    /** drawTextWithShadow. */
    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return method_51433(textRenderer, text, x, y, color, true);
    }

    /** drawTextWithShadow. */
    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return method_51433(textRenderer, text == null ? null : text.getString(), x, y, color, true);
    }

    /** drawCenteredTextWithShadow. */
    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        if (text == null) return;
        method_25303(textRenderer, text, centerX - width(textRenderer, text) / 2, y, color);
    }

    /** drawCenteredTextWithShadow. */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        if (text == null) return;
        method_25300(textRenderer, text.getString(), centerX, y, color);
    }

    private static int width(class_327 textRenderer, String text) {
        return textRenderer != null ? textRenderer.method_1727(text) : text.length() * 6;
    }
}

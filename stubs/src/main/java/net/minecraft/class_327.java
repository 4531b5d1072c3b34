// Stand-in for Minecraft 1.21.1's TextRenderer (net.minecraft.client.font.TextRenderer): text widths with a fixed 6-pixel advance; draws nothing.
package net.minecraft;

public class class_327 {
    private static final int ADVANCE = 6;

    public class_327() {
    }

    /** getWidth: formatting codes (section sign and the next character) take no width. */
    public int method_1727(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') {
                i++;
                continue;
            }
            width += ADVANCE;
        }
        return width;
    }
}

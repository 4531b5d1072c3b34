// Stand-in for Minecraft 1.21.1's MutableText (net.minecraft.text.MutableText): text carrying its formatting and color.
package net.minecraft;

import java.util.EnumSet;
import java.util.Set;

public class class_5250 implements class_2561 {
    private final String content;
    private final boolean translatable;
    private final Set<class_124> formats = EnumSet.noneOf(class_124.class);
    private Integer color;

    class_5250(String content, boolean translatable) {
        this.content = content;
        this.translatable = translatable;
    }

    /** formatted: adds each format; a color format also sets the color. */
    public class_5250 method_27695(class_124... formattings) {
        for (class_124 f : formattings) {
            formats.add(f);
            if (f.method_532() != null) color = f.method_532();
        }
        return this;
    }

    /** withColor(rgb) */
    public class_5250 method_54663(int rgb) {
        this.color = rgb & 0xFFFFFF;
        return this;
    }

    @Override
    public String getString() {
        return content;
    }

    @Override
    public String toString() {
        return (translatable ? "translation{key='" : "literal{") + content + (translatable ? "'}" : "}")
                + (formats.isEmpty() ? "" : formats) + (color == null ? "" : String.format("#%06X", color));
    }
}

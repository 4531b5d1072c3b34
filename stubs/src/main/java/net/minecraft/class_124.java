// Stand-in for Minecraft 1.21.1's Formatting (net.minecraft.util.Formatting): the chat formats the mod uses.
package net.minecraft;

public enum class_124 {
    /** RED */
    field_1061('c', 0xFF5555),
    /** BOLD */
    field_1067('l', null);

    private final char code;
    private final Integer colorValue;

    class_124(char code, Integer colorValue) {
        this.code = code;
        this.colorValue = colorValue;
    }

    /** getColorValue: the RGB color, or null for a modifier such as BOLD. */
    public Integer method_532() {
        return colorValue;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}

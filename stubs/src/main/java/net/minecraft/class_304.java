// Stand-in for Minecraft 1.21.1's KeyBinding (net.minecraft.client.option.KeyBinding): a bound key with pressed state and press counter.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 implements Comparable<class_304> {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();

    private final String translationKey;
    private final String category;
    private final class_3675.class_307 type;
    private final int code;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.type = type;
        this.code = code;
        this.category = category;
        ALL.add(this);
    }

    /** isPressed: the key is held down. */
    public boolean method_1434() {
        return pressed;
    }

    /** wasPressed: consumes one counted press. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** setPressed. */
    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    /** getBoundKeyLocalizedText: the bound key's display name. */
    public class_2561 method_16007() {
        return class_2561.method_43470(keyName());
    }

    private String keyName() {
        if (type == class_3675.class_307.field_1672) return "Button " + (code + 1);
        if (code >= 33 && code <= 96) return String.valueOf((char) code);
        return switch (code) {
            case 32 -> "Space";
            case 256 -> "Escape";
            case 257 -> "Enter";
            case 258 -> "Tab";
            case 340 -> "Left Shift";
            case 341 -> "Left Control";
            case 342 -> "Left Alt";
            case 344 -> "Right Shift";
            case 345 -> "Right Control";
            default -> "Key " + code;
        };
    }

    /** getTranslationKey. */
    public String method_1431() {
        return translationKey;
    }

    /** Stand-in addition: the key type and code this binding listens to. */
    public class_3675.class_307 boundType() {
        return type;
    }

    public int boundCode() {
        return code;
    }

    /** Stand-in addition (KeyBinding.onKeyPressed): counts one press for every binding on that key. */
    public static void onKeyPressed(class_3675.class_307 type, int code) {
        for (class_304 binding : ALL) {
            if (binding.type == type && binding.code == code) binding.timesPressed++;
        }
    }

    /** Stand-in addition (KeyBinding.setKeyPressed): sets the held state of every binding on that key. */
    public static void setKeyPressed(class_3675.class_307 type, int code, boolean pressed) {
        for (class_304 binding : ALL) {
            if (binding.type == type && binding.code == code) binding.method_23481(pressed);
        }
    }

    /** Stand-in addition (KeyBinding.unpressAll): releases every binding. */
    public static void unpressAll() {
        for (class_304 binding : ALL) binding.method_23481(false);
    }

    @Override
    public int compareTo(class_304 other) {
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : translationKey.compareTo(other.translationKey);
    }

    @Override
    public String toString() {
        return "KeyBinding[" + translationKey + "]";
    }
}

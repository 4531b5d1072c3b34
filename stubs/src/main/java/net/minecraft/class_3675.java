// Stand-in for Minecraft 1.21.1's InputUtil (net.minecraft.client.util.InputUtil): key types and the raw key state the stand-in Keyboard feeds.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_3675 {
    /** GLFW key codes held down right now, as reported to the stand-in Keyboard. */
    private static final Set<Integer> PRESSED_KEYS = ConcurrentHashMap.newKeySet();

    private class_3675() {}

    /** InputUtil.isKeyPressed(windowHandle, keyCode): whether the key is held down. */
    public static boolean method_15987(long handle, int code) {
        return PRESSED_KEYS.contains(code);
    }

    /** Stand-in addition: the Keyboard records key presses and releases here. */
    static void setKeyDown(int code, boolean down) {
        if (down) PRESSED_KEYS.add(code);
        else PRESSED_KEYS.remove(code);
    }

    /**
     * Stand-in addition (InputUtil.fromTranslationKey(name).getCode()): the GLFW code of a keyboard key named by one
     * letter or digit, as key.keyboard.g (71); -1 (unknown) for any other name.
     */
    public static int keyCode(String translationKey) {
        String name = translationKey.substring(translationKey.lastIndexOf('.') + 1);
        return translationKey.equals("key.keyboard." + name) && name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : -1;
    }

    /** InputUtil.Type. */
    public enum class_307 {
        /** KEYSYM: a GLFW key code. */
        field_1668,
        /** SCANCODE: a platform scan code. */
        field_1671,
        /** MOUSE: a GLFW mouse button. */
        field_1672
    }
}

// Stand-in for Fabric API's KeyBindingHelper: keeps the mod's key bindings and hands them back.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        if (REGISTERED.contains(keyBinding)) throw new IllegalArgumentException("Key binding already registered");
        REGISTERED.add(keyBinding);
        return keyBinding;
    }

    /** Stand-in addition: the bindings registered so far, in order (for a start-up harness). */
    public static List<class_304> registered() {
        return List.copyOf(REGISTERED);
    }
}

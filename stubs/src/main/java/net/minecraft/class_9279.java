// Stand-in for Minecraft 1.21.1's NbtComponent (net.minecraft.component.type.NbtComponent): an item's custom NBT data, handed out as copies.
package net.minecraft;

public final class class_9279 {
    private final class_2487 nbt;

    private class_9279(class_2487 nbt) {
        this.nbt = nbt;
    }

    /** copyNbt */
    public class_2487 method_57461() {
        return nbt.method_10553();
    }
}

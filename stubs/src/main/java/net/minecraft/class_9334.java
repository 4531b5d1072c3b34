// Stand-in for Minecraft 1.21.1's DataComponentTypes (net.minecraft.component.DataComponentTypes): the component keys the mod reads.
package net.minecraft;

public final class class_9334 {
    /** CUSTOM_DATA */
    public static final class_9331<class_9279> field_49628 = type("custom_data");
    /** CUSTOM_MODEL_DATA */
    public static final class_9331<class_9280> field_49637 = type("custom_model_data");

    private class_9334() {
    }

    private static <T> class_9331<T> type(String path) {
        String id = "minecraft:" + path;
        return new class_9331<>() {
            @Override
            public String toString() {
                return id;
            }
        };
    }
}

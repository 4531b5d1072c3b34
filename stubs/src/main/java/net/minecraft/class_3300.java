// Stand-in for Minecraft 1.21.1's ResourceManager (net.minecraft.resource.ResourceManager): where reload listeners read resources from, for the mod to run without the game.
package net.minecraft;

import java.io.InputStream;
import java.util.Optional;

public interface class_3300 {

    /** Opens resource {@code id} of the given type, if present. */
    Optional<InputStream> open(class_3264 type, class_2960 id);

    /** Resources on the class path: {@code id} ns:path is read from /TYPE_DIR/ns/path. */
    final class Classpath implements class_3300 {
        public static final Classpath INSTANCE = new Classpath();

        private Classpath() {}

        @Override
        public Optional<InputStream> open(class_3264 type, class_2960 id) {
            String path = "/" + type.method_14413() + "/" + id.method_12836() + "/" + id.method_12832();
            return Optional.ofNullable(class_3300.class.getResourceAsStream(path));
        }
    }
}

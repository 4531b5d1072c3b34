// Stand-in for Minecraft 1.21.1's ResourceManager (net.minecraft.resource.ResourceManager): where reload listeners read resources from, for the mod to run without the game.
package net.minecraft;

public interface class_3300 {

    /** The manager ClientHost hands to reload listeners; it opens nothing (the mod's listeners read their files from the class path themselves). */
    final class Classpath implements class_3300 {
        public static final Classpath INSTANCE = new Classpath();

        private Classpath() {}
    }
}

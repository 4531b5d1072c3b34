// Stand-in for Minecraft 1.21.1's Text (net.minecraft.text.Text): literal and translatable chat text.
package net.minecraft;

public interface class_2561 {
    /** literal */
    static class_5250 method_43470(String string) {
        return new class_5250(string, false);
    }

    /** translatable: shown through the language file of its namespace. */
    static class_5250 method_43471(String key) {
        return new class_5250(key, true);
    }

    /** getString (brigadier Message's name, kept in intermediary): the plain text, formatting left out. */
    String getString();
}

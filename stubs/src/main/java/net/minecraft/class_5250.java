// Stand-in for Minecraft 1.21.1's MutableText (net.minecraft.text.MutableText): text carrying its formatting and color.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_5250 implements class_2561 {
    /** Each namespace's assets/<namespace>/lang/en_us.json read so far, as the game's language holds them. */
    private static final Map<String, JsonObject> LANGUAGES = new ConcurrentHashMap<>();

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

    /** A translatable text shows its key's entry in the en_us.json of the namespace the key names second, else the key. */
    @Override
    public String getString() {
        String[] parts = content.split("\\.");
        if (!translatable || parts.length < 2) return content;
        JsonObject language = LANGUAGES.computeIfAbsent(parts[1], namespace -> {
            try (var in = class_5250.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
                return in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return language.has(content) ? language.get(content).getAsString() : content;
    }

    @Override
    public String toString() {
        return (translatable ? "translation{key='" : "literal{") + content + (translatable ? "'}" : "}")
                + (formats.isEmpty() ? "" : formats) + (color == null ? "" : String.format("#%06X", color));
    }
}

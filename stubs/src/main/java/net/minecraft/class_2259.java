// Stand-in for Minecraft 1.21.1's BlockArgumentParser (net.minecraft.command.argument.BlockArgumentParser): parses "ns:block[props]{nbt}" into a block state.
package net.minecraft;

import com.mojang.brigadier.StringReader;

public final class class_2259 {
    private class_2259() {
    }

    /**
     * block(registryWrapper, reader, allowNbt): reads a block id, an optional [key=value,...] list and, when allowed,
     * an optional {...} NBT part (checked for balance only). Throws for a malformed string, an id the registry does not
     * hold, or a value a property of the block does not take. A property the stand-in block does not model is skipped.
     */
    public static class_7211 method_41955(class_7225<class_2248> registryWrapper, StringReader reader, boolean allowNbt) {
        String input = reader.getString();
        int pos = reader.getCursor();
        int idEnd = pos;
        while (idEnd < input.length() && isIdChar(input.charAt(idEnd))) idEnd++;
        if (idEnd == pos) {
            throw new IllegalArgumentException("Expected a block id at position " + pos + ": " + input);
        }
        class_2960 id = class_2960.method_60654(input.substring(pos, idEnd));
        class_2248 block = lookup(registryWrapper, id);
        if (block == null) {
            throw new IllegalArgumentException("Unknown block type '" + id + "'");
        }
        pos = idEnd;

        class_2680 state = block.method_9564();
        if (pos < input.length() && input.charAt(pos) == '[') {
            int close = input.indexOf(']', pos);
            if (close < 0) {
                throw new IllegalArgumentException("Expected end of properties at position " + pos + ": " + input);
            }
            String body = input.substring(pos + 1, close).trim();
            if (!body.isEmpty()) {
                for (String pair : body.split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq <= 0 || eq == pair.length() - 1) {
                        throw new IllegalArgumentException("Expected property=value in '" + pair + "': " + input);
                    }
                    state = withProperty(state, block, pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            pos = close + 1;
        }

        if (pos < input.length() && input.charAt(pos) == '{') {
            if (!allowNbt) {
                throw new IllegalArgumentException("NBT is not allowed here: " + input);
            }
            int depth = 0;
            int i = pos;
            for (; i < input.length(); i++) {
                char c = input.charAt(i);
                if (c == '{') depth++;
                else if (c == '}' && --depth == 0) break;
            }
            if (depth != 0) {
                throw new IllegalArgumentException("Unterminated NBT: " + input);
            }
            pos = i + 1;
        }
        reader.setCursor(pos);
        return new class_7211(state);
    }

    private static class_2680 withProperty(class_2680 state, class_2248 block, String name, String value) {
        for (class_2680.Property<?> property : block.getPropertyDefaults().keySet()) {
            if (property.getName().equals(name)) {
                return with(state, property, value);
            }
        }
        // The stand-in blocks model only some of the game's properties; one they lack is skipped, not an error.
        return state;
    }

    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2680.Property<T> property, String value) {
        T parsed = property.parse(value).orElseThrow(
                () -> new IllegalArgumentException("Block property '" + property.getName() + "' cannot take value '" + value + "'"));
        return state.with(property, parsed);
    }

    private static class_2248 lookup(class_7225<class_2248> wrapper, class_2960 id) {
        if (wrapper instanceof class_2370.Wrapper<class_2248> w) {
            // An unknown id is an error here even for a defaulted registry.
            class_2248 block = w.registry.method_10223(id);
            return id.equals(w.registry.method_10221(block)) ? block : null;
        }
        return null;
    }

    private static boolean isIdChar(char c) {
        return c == ':' || c == '/' || c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    /** BlockArgumentParser.BlockResult: the parsed block state. */
    public record class_7211(class_2680 comp_622) {
    }
}

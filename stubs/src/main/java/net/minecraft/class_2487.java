// Stand-in for Minecraft 1.21.1's NbtCompound (net.minecraft.nbt.NbtCompound): a map-backed compound of named NBT values.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values are held as plain Java objects by tag type: Byte, Short, Integer, Long, Float, Double, byte[],
 * String, List (of such values), class_2487, int[], long[].
 */
public class class_2487 implements class_2520 {
    private final Map<String, Object> entries;

    public class_2487() {
        this(new LinkedHashMap<>());
    }

    private class_2487(Map<String, Object> entries) {
        this.entries = entries;
    }

    /** contains(key) */
    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    /** getInt: the number under key as an int, 0 when absent or not a number. */
    public int method_10550(String key) {
        return entries.get(key) instanceof Number n ? n.intValue() : 0;
    }

    /** getString: the string under key, "" when absent or not a string. */
    public String method_10558(String key) {
        return entries.get(key) instanceof String s ? s : "";
    }

    /** putString. */
    public void method_10582(String key, String value) {
        entries.put(key, value);
    }

    /** Stores a value read from the binary form (NbtIo). */
    void putRaw(String key, Object value) {
        entries.put(key, value);
    }

    /** copy: a deep copy. */
    public class_2487 method_10553() {
        Map<String, Object> copy = new LinkedHashMap<>();
        entries.forEach((k, v) -> copy.put(k, copyValue(v)));
        return new class_2487(copy);
    }

    private static Object copyValue(Object v) {
        if (v instanceof class_2487 c) return c.method_10553();
        if (v instanceof byte[] a) return a.clone();
        if (v instanceof int[] a) return a.clone();
        if (v instanceof long[] a) return a.clone();
        if (v instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object o : list) out.add(copyValue(o));
            return out;
        }
        return v;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof class_2487 c && entries.equals(c.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(format(e.getValue()));
        }
        return sb.append('}').toString();
    }

    private static String format(Object v) {
        if (v instanceof String s) return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        if (v instanceof Byte b) return b + "b";
        if (v instanceof Short s) return s + "s";
        if (v instanceof Long l) return l + "L";
        if (v instanceof Float f) return f + "f";
        if (v instanceof Double d) return d + "d";
        if (v instanceof byte[] a) return "[B;" + a.length + " bytes]";
        if (v instanceof int[] a) return java.util.Arrays.toString(a).replace("[", "[I;");
        if (v instanceof long[] a) return java.util.Arrays.toString(a).replace("[", "[L;");
        if (v instanceof List<?> list) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : list) {
                if (sb.length() > 1) sb.append(',');
                sb.append(format(o));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(v);
    }
}

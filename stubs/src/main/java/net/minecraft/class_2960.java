// Stand-in for Minecraft 1.21.1's Identifier (net.minecraft.util.Identifier): a validated namespace:path resource id.
package net.minecraft;

/**
 * Keeps a namespace and path checked for allowed characters; equality, hashing and ordering (path
 * first) use both parts.
 */
public final class class_2960 implements Comparable<class_2960> {
    private static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** of(namespace, path): throws when either part has a character outside the allowed set. */
    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(validateNamespace(namespace, path), validatePath(namespace, path));
    }

    /** of("namespace:path"): a missing or empty namespace means minecraft. */
    public static class_2960 method_60654(String id) {
        int colon = id.indexOf(':');
        if (colon < 0) {
            return method_60655(DEFAULT_NAMESPACE, id);
        }
        String path = id.substring(colon + 1);
        String namespace = colon >= 1 ? id.substring(0, colon) : DEFAULT_NAMESPACE;
        return method_60655(namespace, path);
    }

    /** getNamespace */
    public String method_12836() {
        return namespace;
    }

    /** getPath */
    public String method_12832() {
        return path;
    }

    private static String validateNamespace(String namespace, String path) {
        for (int i = 0; i < namespace.length(); i++) {
            if (!isNamespaceChar(namespace.charAt(i))) {
                // This stub throws IllegalArgumentException, as does the path check below; the
                // game throws its own InvalidIdentifierException, a plain RuntimeException.
                throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
            }
        }
        return namespace;
    }

    private static String validatePath(String namespace, String path) {
        for (int i = 0; i < path.length(); i++) {
            if (!isPathChar(path.charAt(i))) {
                throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
            }
        }
        return path;
    }

    private static boolean isPathChar(char c) {
        return c == '/' || isNamespaceChar(c);
    }

    private static boolean isNamespaceChar(char c) {
        return c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof class_2960 id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(class_2960 o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

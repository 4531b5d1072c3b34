// Stand-in for Fabric Loader's FabricLoader: mods are the fabric.mod.json descriptors on the classpath plus the stand-ins' stubmods/*.mod.json
// (an optional stand-in mod, one whose descriptor lists its "packages", only when the run installs it: system property stubs.mods).
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return Impl.INSTANCE;
    }

    /** True when a mod with this id (or providing it) is on the classpath. */
    boolean isModLoaded(String id);

    /** The game directory: ./run under the working directory, created if missing. */
    Path getGameDir();

    /** The config directory: config/ under the game directory, created if missing. */
    Path getConfigDir();

    /** The objects named by every mod's entrypoints of this key (e.g. "client"), instantiated, in mod order. */
    <T> List<T> getEntrypoints(String key, Class<T> type);

    /** Stand-in implementation reading the mod descriptors once. */
    final class Impl implements FabricLoader {
        private static final String STUB_DIR = "stubmods";
        private static final Impl INSTANCE = new Impl();

        /** id -> descriptor, in discovery order; provided ids map to their mod's descriptor too. */
        private final Map<String, JsonObject> mods = new LinkedHashMap<>();
        private final List<JsonObject> descriptors = new ArrayList<>();
        private final Map<String, List<Object>> entrypoints = new LinkedHashMap<>();
        /** Package prefixes ("a.b.") of the optional stand-in mods this run does not install. */
        private final List<String> hiddenPackages = new ArrayList<>();
        private final Set<String> installed = new HashSet<>(List.of(System.getProperty("stubs.mods", "").split("\\s+")));

        private Impl() {
            ClassLoader loader = loader();
            try {
                Enumeration<URL> found = loader.getResources("fabric.mod.json");
                while (found.hasMoreElements()) add(found.nextElement());
                Enumeration<URL> dirs = loader.getResources(STUB_DIR);
                while (dirs.hasMoreElements()) addStubDir(dirs.nextElement());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private static ClassLoader loader() {
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            return context != null ? context : FabricLoader.class.getClassLoader();
        }

        private void addStubDir(URL dir) throws IOException {
            if ("file".equals(dir.getProtocol())) {
                Path path;
                try {
                    path = Paths.get(dir.toURI());
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
                try (Stream<Path> files = Files.list(path)) {
                    for (Path f : files.filter(p -> p.getFileName().toString().endsWith(".mod.json")).sorted().toList()) {
                        add(f.toUri().toURL());
                    }
                }
            } else if ("jar".equals(dir.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) dir.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    List<String> names = new ArrayList<>();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String name = e.nextElement().getName();
                        if (name.startsWith(STUB_DIR + "/") && name.endsWith(".mod.json")) names.add(name);
                    }
                    Collections.sort(names);
                    for (String name : names) {
                        try (InputStream in = jar.getInputStream(jar.getEntry(name))) {
                            add(in);
                        }
                    }
                }
            }
        }

        private void add(URL url) throws IOException {
            try (InputStream in = url.openStream()) {
                add(in);
            }
        }

        private void add(InputStream in) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!json.has("id")) return;
            String id = json.get("id").getAsString();
            // A second descriptor with an id already seen is skipped silently, where Fabric Loader
            // stops with an error for duplicate mod ids. Declared "depends" entries are never
            // checked either.
            if (mods.containsKey(id)) return;
            if (json.has("packages") && !installed.contains(id)) {
                for (JsonElement p : json.getAsJsonArray("packages")) hiddenPackages.add(p.getAsString() + ".");
                return;
            }
            descriptors.add(json);
            mods.put(id, json);
            if (json.has("provides")) {
                for (JsonElement provided : json.getAsJsonArray("provides")) mods.putIfAbsent(provided.getAsString(), json);
            }
        }

        /** True for a class or resource (dotted) of an optional stand-in mod that this run does not install. */
        public static boolean hidden(String name) {
            return INSTANCE.hiddenPackages.stream().anyMatch(name::startsWith);
        }

        /** The mixin configs the loaded mods' descriptors name, which Fabric Loader applies. */
        public static List<String> mixinConfigs() {
            List<String> configs = new ArrayList<>();
            for (JsonObject mod : INSTANCE.descriptors) {
                if (mod.has("mixins")) mod.getAsJsonArray("mixins").forEach(c -> configs.add(c.getAsString()));
            }
            return configs;
        }

        @Override
        public boolean isModLoaded(String id) {
            // Only ids from descriptors found here count. Fabric Loader also reports built-in mods
            // such as java and fabricloader, which here are loaded only if some descriptor
            // declares or provides them.
            return mods.containsKey(id);
        }

        @Override
        public Path getGameDir() {
            return directory(Paths.get("run").toAbsolutePath().normalize());
        }

        @Override
        public Path getConfigDir() {
            return directory(getGameDir().resolve("config"));
        }

        private static Path directory(Path dir) {
            try {
                return Files.createDirectories(dir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
            List<Object> instances = entrypoints.get(key);
            if (instances == null) {
                instances = new ArrayList<>();
                for (JsonObject mod : descriptors) {
                    if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has(key)) continue;
                    JsonArray values = mod.getAsJsonObject("entrypoints").getAsJsonArray(key);
                    for (JsonElement value : values) {
                        // An object entry yields only its "value". Any "adapter" it names is
                        // ignored, where Fabric Loader would hand the reference to that language
                        // adapter.
                        String ref = value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString()
                                : value.getAsString();
                        instances.add(create(ref));
                    }
                }
                entrypoints.put(key, instances);
            }
            List<T> result = new ArrayList<>();
            for (Object o : instances) {
                if (type.isInstance(o)) result.add((T) o);
            }
            return result;
        }

        /** "pkg.Class" (no-argument constructor) or "pkg.Class::staticField". */
        private static Object create(String ref) {
            try {
                int sep = ref.indexOf("::");
                Class<?> cls = Class.forName(sep < 0 ? ref : ref.substring(0, sep), true, loader());
                if (sep < 0) return cls.getDeclaredConstructor().newInstance();
                // Only a static field is looked up after "::". Fabric Loader's default adapter
                // also accepts a static method there, which here ends in an IllegalStateException.
                Field field = cls.getDeclaredField(ref.substring(sep + 2));
                field.setAccessible(true);
                return field.get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + ref, e);
            }
        }
    }
}

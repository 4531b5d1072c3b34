/*
 * Checks the mod's mixin setup against the compiled game classes without running Mixin itself. One
 * test compares every class named in the client arrays of the configs listed by fabric.mod.json
 * with the classes on the classpath that carry @Mixin, read from class-file bytes with ASM. The
 * other walks each mixin of the main config, resolves every injector selector and @At target
 * through the refmap, and checks each @Shadow method and field on the target class. The helpers
 * share no state and read their resources afresh on each call.
 */
package com.daldelin.airships.client.mixins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.util.Annotations;

/** The mixin configs and refmap, read as Mixin reads them, against the game classes they name. */
class MixinTargetsTest {
    private static final String PACKAGE = "com.daldelin.airships.client.mixins";

    /**
     * Loads a JSON resource from the classpath root, so a missing file fails with its name rather
     * than as a parse error on null.
     */
    private static JsonObject json(String name) throws Exception {
        try (var in = MixinTargetsTest.class.getResourceAsStream("/" + name)) {
            assertNotNull(in, name);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Only the "client" array is read, so a mixin listed in another array counts as unlisted
     * below. Names are joined to PACKAGE, which is why the config's own package must equal it.
     */
    private static List<String> listed(JsonObject config) {
        assertEquals(PACKAGE, config.get("package").getAsString());
        var out = new ArrayList<String>();
        for (var e : config.getAsJsonArray("client")) out.add(PACKAGE + "." + e.getAsString());
        return out;
    }

    @Test
    void everyMixinIsListedOnce() throws Exception {
        var mod = json("fabric.mod.json");
        var names = new ArrayList<String>();
        for (var c : mod.getAsJsonArray("mixins")) names.addAll(listed(json(c.getAsString())));
        Set<String> found = new TreeSet<>();
        // Every classpath directory that holds the package is walked. Path.of on the URL expects
        // the classes to sit in a directory, not a jar.
        for (var url : Collections.list(getClass().getClassLoader().getResources(PACKAGE.replace('.', '/')))) {
            Path root = Path.of(url.toURI());
            try (var files = Files.walk(root)) {
                for (var p : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    // A file at root/render/Foo.class becomes PACKAGE + ".render.Foo"; nested
                    // classes keep their $ part, and classes without @Mixin fall out at the null
                    // check.
                    String name = PACKAGE + "." + root.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", "");
                    if (mixinAnnotation(name) != null) found.add(name);
                }
            }
        }
        // The fixed count catches a mixin added or removed without updating this test. Set
        // equality catches a name that is listed but missing, or present but unlisted. The size
        // check catches a name listed twice, which the TreeSet would hide.
        assertEquals(35, found.size());
        assertEquals(found, new TreeSet<>(names));
        assertEquals(found.size(), names.size());
    }

    @Test
    void requiredMixinsResolveThroughTheRefmapToRealMembers() throws Exception {
        var config = json("votiveairships.mixins.json");
        var refmap = json(config.get("refmap").getAsString()).getAsJsonObject("mappings");
        for (String name : listed(config)) {
            // initialize=false keeps static initialisers from running. Only the first @Mixin
            // target is checked.
            Class<?> mixin = Class.forName(name, false, getClass().getClassLoader());
            List<Type> targets = Annotations.getValue(mixinAnnotation(name), "value");
            Class<?> target = Class.forName(targets.get(0).getClassName(), false, getClass().getClassLoader());
            var entries = refmap.getAsJsonObject(name.replace('.', '/'));
            for (Method handler : mixin.getDeclaredMethods()) {
                for (Annotation a : handler.getAnnotations()) {
                    // Any annotation from a package whose name contains "inject" counts as an
                    // injector, and its elements are read reflectively because the injector
                    // annotations share no common type.
                    if (!a.annotationType().getPackageName().contains("inject")) continue;
                    // Selectors with remap = false have no refmap entry, so they are skipped;
                    // injectors without a remap element are always checked.
                    if (has(a, "remap") && !(boolean) call(a, "remap")) continue;
                    for (String m : (String[]) call(a, "method")) {
                        assertNotNull(entries, name + " has no refmap entries");
                        var ref = entries.get(m);
                        assertNotNull(ref, name + ": " + m);
                        assertMember(target, ref.getAsString(), name + ": " + m);
                    }
                    if (!has(a, "at")) continue;
                    Object at = call(a, "at");
                    // Some injectors declare at as one @At and others as an array, so both are
                    // turned into an array; an empty target has nothing to resolve.
                    for (At point : at instanceof At[] many ? many : new At[] {(At) at}) {
                        if (point.target().isEmpty()) continue;
                        var ref = entries.get(point.target());
                        assertNotNull(ref, name + ": " + point.target());
                        // A null target skips the owner check, since an @At target usually names a
                        // member on another class.
                        assertMember(null, ref.getAsString(), name + ": " + point.target());
                    }
                }
                if (handler.isAnnotationPresent(Shadow.class)) {
                    assertNotNull(find(target, handler.getName(), descriptor(handler)), name + " shadows " + handler.getName());
                }
            }
            for (Field shadow : mixin.getDeclaredFields()) {
                if (!shadow.isAnnotationPresent(Shadow.class)) continue;
                Class<?> c = target;
                // Fields are searched up the superclass chain only, and the type must match
                // exactly.
                while (c != null && !Arrays.stream(c.getDeclaredFields()).anyMatch(
                        f -> f.getName().equals(shadow.getName()) && f.getType() == shadow.getType())) c = c.getSuperclass();
                assertNotNull(c, name + " shadows " + shadow.getName());
            }
        }
    }

    /** @Mixin is kept in the class file only, so it is read as Mixin reads it. */
    private static AnnotationNode mixinAnnotation(String name) throws Exception {
        try (var in = MixinTargetsTest.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
            var node = new ClassNode();
            // SKIP_CODE drops method bodies, which the annotation lookup does not need;
            // getInvisible gives null when there is no @Mixin.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return Annotations.getInvisible(node, Mixin.class);
        }
    }

    private static boolean has(Annotation a, String member) {
        try { a.annotationType().getMethod(member); return true; } catch (NoSuchMethodException e) { return false; }
    }

    private static Object call(Annotation a, String member) throws Exception {
        return a.annotationType().getMethod(member).invoke(a);
    }

    /** ref is Lowner;name(desc): the owner must be the mixin's target or a type of it, and hold the member. */
    private static void assertMember(Class<?> target, String ref, String what) throws Exception {
        // For "Lpkg/Owner;run(I)V" the owner is pkg.Owner (the leading L dropped), the name is run
        // and the descriptor is (I)V. The owner may be the target or any of its supertypes.
        int semi = ref.indexOf(';'), paren = ref.indexOf('(');
        Class<?> owner = Class.forName(ref.substring(1, semi).replace('/', '.'), false, MixinTargetsTest.class.getClassLoader());
        if (target != null) assertTrue(owner.isAssignableFrom(target), what + " is not on " + target.getName());
        assertNotNull(find(owner, ref.substring(semi + 1, paren), ref.substring(paren)), what + " -> " + ref);
    }

    /**
     * Looks first at a class's own methods, then its interfaces recursively, then its superclass.
     * The first match on name and descriptor wins, and null means no class in the hierarchy
     * declares the method.
     */
    private static Method find(Class<?> type, String name, String desc) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) if (m.getName().equals(name) && descriptor(m).equals(desc)) return m;
            for (Class<?> i : c.getInterfaces()) {
                Method m = find(i, name, desc);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Built from erased types: void m(int, String) gives (ILjava/lang/String;)V, the form that
     * refmap entries use.
     */
    private static String descriptor(Method m) {
        var sb = new StringBuilder("(");
        for (Class<?> p : m.getParameterTypes()) sb.append(p.descriptorString());
        return sb.append(')').append(m.getReturnType().descriptorString()).toString();
    }
}

// Stand-in host's share of Fabric Loader: starts Mixin with the mixin configs the loaded mods' descriptors name and runs
// the host again inside a class loader that defines the mod's and the stand-ins' classes through Mixin's transformer.
package stubs.mixin;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinHost extends ClassLoader {
    static IMixinTransformer transformer;
    private static MixinHost loader;

    private final String root;

    private MixinHost(ClassLoader parent, String root) {
        super(parent);
        this.root = root;
    }

    /** The loader the host runs in once the mixins are applied, or null before. */
    public static ClassLoader active() {
        return loader;
    }

    /** Starts Mixin as Fabric Loader does, then calls MAIN_CLASS.main(args) again through the transforming loader. */
    public static void launch(String mainClass, String[] args) throws ReflectiveOperationException {
        ClassLoader parent = MixinHost.class.getClassLoader();
        loader = new MixinHost(parent, MixinHost.class.getProtectionDomain().getCodeSource().getLocation().toString());
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        FabricLoader.Impl.mixinConfigs().forEach(Mixins::addConfiguration);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        Thread.currentThread().setContextClassLoader(loader);
        Class.forName(mainClass, true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** Untransformed class file bytes of a class the mod or a stand-in defines, or null for a library's. */
    static byte[] ownBytes(String name) throws IOException {
        URL url = loader.getResource(name.replace('.', '/') + ".class");
        if (url == null || !url.toString().startsWith(loader.root) || name.startsWith("stubs.mixin.")) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (FabricLoader.Impl.hidden(name)) throw new ClassNotFoundException(name);
                byte[] bytes;
                try {
                    bytes = ownBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) return super.loadClass(name, resolve);
                bytes = transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        return FabricLoader.Impl.hidden(name.replace('/', '.')) ? null : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return FabricLoader.Impl.hidden(name.replace('/', '.')) ? Collections.emptyEnumeration() : super.getResources(name);
    }
}

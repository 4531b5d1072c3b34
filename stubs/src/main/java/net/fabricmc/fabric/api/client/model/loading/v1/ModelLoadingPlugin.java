// Stand-in for Fabric API's ModelLoadingPlugin: keeps plugins; collectModels() runs them to gather the extra model ids.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2960;

@FunctionalInterface
public interface ModelLoadingPlugin {
    void onInitializeModelLoader(Context pluginContext);

    static void register(ModelLoadingPlugin plugin) {
        if (plugin == null) throw new NullPointerException("plugin");
        Holder.PLUGINS.add(plugin);
    }

    /** Stand-in addition: runs every registered plugin and returns the model ids they asked for, in order. */
    static List<class_2960> collectModels() {
        Set<class_2960> ids = new LinkedHashSet<>();
        Context context = new Context() {
            @Override public void addModels(class_2960... models) { ids.addAll(Arrays.asList(models)); }
            @Override public void addModels(Collection<? extends class_2960> models) { ids.addAll(models); }
        };
        for (ModelLoadingPlugin plugin : Holder.PLUGINS) plugin.onInitializeModelLoader(context);
        return new ArrayList<>(ids);
    }

    interface Context {
        void addModels(class_2960... ids);

        void addModels(Collection<? extends class_2960> ids);
    }

    /** Stand-in storage for the registered plugins. */
    final class Holder {
        private static final List<ModelLoadingPlugin> PLUGINS = new CopyOnWriteArrayList<>();

        private Holder() {}
    }
}

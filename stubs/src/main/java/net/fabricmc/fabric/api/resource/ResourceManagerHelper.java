// Stand-in for Fabric API's ResourceManagerHelper: keeps reload listeners per resource type; reload() runs them in dependency order.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

public interface ResourceManagerHelper {
    void registerReloadListener(IdentifiableResourceReloadListener listener);

    /** Stand-in addition: the listeners registered so far, in registration order. */
    List<IdentifiableResourceReloadListener> listeners();

    /**
     * Stand-in addition: reloads the synchronous listeners, each after the registered listeners it depends on
     * (dependencies on ids nobody registered, such as the vanilla keys, count as done).
     */
    void reload(class_3300 manager);

    static ResourceManagerHelper get(class_3264 type) {
        synchronized (Impl.BY_TYPE) {
            return Impl.BY_TYPE.computeIfAbsent(type, t -> new Impl());
        }
    }

    /** Stand-in implementation: an ordered list of listeners. */
    final class Impl implements ResourceManagerHelper {
        private static final Map<class_3264, Impl> BY_TYPE = new HashMap<>();

        private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

        private Impl() {}

        @Override
        public synchronized void registerReloadListener(IdentifiableResourceReloadListener listener) {
            for (IdentifiableResourceReloadListener l : listeners) {
                if (l.getFabricId().equals(listener.getFabricId())) {
                    throw new IllegalStateException("Tried to register resource reload listener "
                            + listener.getFabricId() + " twice!");
                }
            }
            listeners.add(listener);
        }

        @Override
        public synchronized List<IdentifiableResourceReloadListener> listeners() {
            return List.copyOf(listeners);
        }

        @Override
        public void reload(class_3300 manager) {
            List<IdentifiableResourceReloadListener> pending = new ArrayList<>(listeners());
            Set<class_2960> registered = new HashSet<>();
            for (IdentifiableResourceReloadListener l : pending) registered.add(l.getFabricId());
            Set<class_2960> done = new HashSet<>();
            while (!pending.isEmpty()) {
                IdentifiableResourceReloadListener next = null;
                for (IdentifiableResourceReloadListener l : pending) {
                    boolean ready = true;
                    for (class_2960 dep : l.getFabricDependencies()) {
                        if (registered.contains(dep) && !done.contains(dep)) { ready = false; break; }
                    }
                    if (ready) { next = l; break; }
                }
                if (next == null) next = pending.get(0); // a dependency cycle: run in registration order
                pending.remove(next);
                if (next instanceof SimpleSynchronousResourceReloadListener sync) sync.method_14491(manager);
                done.add(next.getFabricId());
            }
        }
    }
}

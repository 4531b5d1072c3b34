// Stand-in for Fabric API's Event: keeps registered callbacks in order; invoker() calls each of them.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

public class Event<T> {
    private final Function<T[], T> invokerFactory;
    private final Object lock = new Object();
    private volatile T[] handlers;
    protected volatile T invoker;

    @SuppressWarnings("unchecked")
    public Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        this.handlers = (T[]) Array.newInstance(type, 0);
        this.invoker = invokerFactory.apply(handlers);
    }

    /** The callback that calls every registered listener, in registration order. */
    public final T invoker() {
        return invoker;
    }

    public void register(T listener) {
        if (listener == null) throw new NullPointerException("Tried to register a null listener");
        synchronized (lock) {
            T[] next = Arrays.copyOf(handlers, handlers.length + 1);
            next[handlers.length] = listener;
            handlers = next;
            invoker = invokerFactory.apply(next);
        }
    }

    /** The listeners registered so far, in order (a copy). */
    public T[] listeners() {
        return handlers.clone();
    }
}

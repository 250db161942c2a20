// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: a listener list whose invoker calls the listeners in order.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class Event<T> {
    private final Class<T> type;
    private final Function<T[], T> invokerFactory;
    private final List<T> listeners = new ArrayList<>();
    private T invoker;

    Event(Class<T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        update();
    }

    public final T invoker() { return invoker; }

    /**
     * Fabric can also place listeners in ordered phases; here they run in registration order only.
     */
    public void register(T listener) {
        listeners.add(listener);
        update();
    }

    @SuppressWarnings("unchecked")
    private void update() { invoker = invokerFactory.apply(listeners.toArray((T[]) Array.newInstance(type, 0))); }
}

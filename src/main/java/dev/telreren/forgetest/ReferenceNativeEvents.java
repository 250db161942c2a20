/*
 * Posts an event and remembers the boolean that its bus's post call returns. Damage probes are
 * applied directly. Any other event is posted through the object in its class's public static BUS
 * field, found and called by reflection. The result is stored per event so canceled() can look it
 * up later.
 */
package dev.telreren.forgetest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

final class ReferenceNativeEvents {
    /**
     * Weak keys let an entry vanish once its event is no longer strongly reachable.
     */
    private static final Map<Object, Boolean> outcomes = new WeakHashMap<>();

    /**
     * Events never posted, already collected, or whose post returned anything but true read as
     * false.
     */
    static boolean canceled(Object event) {
        return outcomes.getOrDefault(event, false);
    }

    static <T> T post(T event) {
        // Probes skip the bus and store no outcome, so canceled() reports false for them.
        if (event instanceof ReferenceDamageProbe damage) {
            damage.apply();
            return event;
        }
        try {
            Object bus = event.getClass().getField("BUS").get(null);
            // Takes the first public one-argument post method whose parameter type accepts this
            // event; orElseThrow raises NoSuchElementException when none matches.
            Method post = Arrays.stream(bus.getClass().getMethods())
                .filter(m -> m.getName().equals("post")
                    && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isInstance(event))
                .findFirst().orElseThrow();
            post.setAccessible(true);
            outcomes.put(event, Boolean.TRUE.equals(post.invoke(bus, event)));
        } catch (InvocationTargetException ex) {
            // Rethrows the handler's own unchecked exception unchanged; checked causes are
            // wrapped.
            if (ex.getCause() instanceof RuntimeException cause) throw cause;
            if (ex.getCause() instanceof Error cause) throw cause;
            throw new IllegalStateException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        return event;
    }
}

/*
 * Resolves classes by name through this class's loader and calls their static methods by
 * reflection, so callers need no compile-time reference to the target class. find and enabled only
 * probe for a class, and type loads and initializes it or fails. invoke uses type, picks one
 * matching static method and rethrows what that method throws.
 */
package dev.telreren.performance;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Reflective bridge to development sources that are absent from release builds. */
public final class ClaimDevelopmentHooks {
    private ClaimDevelopmentHooks() {
    }

    /**
     * Loads without running static initializers, and returns null rather than throwing when the
     * class is absent.
     */
    public static Class<?> find(String className) {
        try {
            return Class.forName(className, false, ClaimDevelopmentHooks.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            return null;
        }
    }

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case, and
     * the class lookup runs only after that check passes.
     */
    public static boolean enabled(String property, String className) {
        return Boolean.getBoolean(property) && find(className) != null;
    }

    /**
     * Unlike find, this initializes the class and turns its absence into an IllegalStateException.
     */
    public static Class<?> type(String className) {
        try {
            return Class.forName(className, true, ClaimDevelopmentHooks.class.getClassLoader());
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException("Development fixture is unavailable in this release: " + className, error);
        }
    }

    /**
     * Invokes the single static fixture method whose parameters accept the given arguments.
     * Arguments are matched with Class.isInstance, and a null argument matches any parameter.
     */
    public static void invoke(String className, String methodName, Object... arguments) {
        Method selected = null;
        // getDeclaredMethods covers this class's own methods of any access but not inherited ones.
        // The scan continues after a match, so a second compatible overload is reported instead of
        // silently picked.
        for (Method candidate : type(className).getDeclaredMethods()) {
            if (!candidate.getName().equals(methodName)
                    || !Modifier.isStatic(candidate.getModifiers())
                    || candidate.getParameterCount() != arguments.length) {
                continue;
            }
            Class<?>[] parameters = candidate.getParameterTypes();
            boolean compatible = true;
            for (int i = 0; i < parameters.length; i++) {
                // A primitive parameter rejects any non-null argument, because isInstance is false
                // for primitive classes.
                if (arguments[i] != null && !parameters[i].isInstance(arguments[i])) compatible = false;
            }
            if (compatible) {
                if (selected != null) {
                    throw new IllegalArgumentException("Ambiguous development hook: " + className + "." + methodName);
                }
                selected = candidate;
            }
        }
        if (selected == null) {
            throw new IllegalArgumentException("Missing development hook: " + className + "." + methodName);
        }
        try {
            // Needed because the selected method may be private.
            selected.setAccessible(true);
            selected.invoke(null, arguments);
        } catch (InvocationTargetException error) {
            // Unwraps the method's own exception so unchecked ones reach the caller unchanged;
            // only checked exceptions are wrapped.
            if (error.getCause() instanceof RuntimeException cause) throw cause;
            if (error.getCause() instanceof Error fatal) throw fatal;
            throw new IllegalStateException("Development hook failed", error.getCause());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot invoke development hook", error);
        }
    }
}

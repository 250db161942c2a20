/*
 * Holds the addon settings known to the server, keyed by their Identifier string. Registration is
 * synchronized copy-on-write: each call builds a new map and publishes it through volatile fields,
 * so get and definitions read without locking. After freeze, any further register call throws.
 */
package dev.telreren.api.v1;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class ClaimAddonRegistry {
    public static final int MAX_SETTINGS = 64;

    private static volatile Map<String, ClaimAddonSetting> settings = Map.of();
    private static volatile List<ClaimAddonSetting> definitions = List.of();
    private static boolean frozen;

    private ClaimAddonRegistry() { }

    public static synchronized void register(ClaimAddonSetting setting) {
        Objects.requireNonNull(setting);
        if (frozen) throw new IllegalStateException("Addon settings must be registered before server startup");
        if (settings.containsKey(setting.key())) {
            throw new IllegalArgumentException("Duplicate addon setting: " + setting.key());
        }
        // Checked before insertion, so the 64th setting is accepted and the 65th throws.
        if (settings.size() >= MAX_SETTINGS) {
            throw new IllegalStateException("Too many addon settings (maximum 64)");
        }
        // TreeMap sorts keys, so definitions lists settings in key order whatever the registration
        // order.
        var copy = new TreeMap<>(settings);
        copy.put(setting.key(), setting);
        settings = Collections.unmodifiableMap(copy);
        definitions = List.copyOf(copy.values());
    }

    public static synchronized void freeze() {
        frozen = true;
    }

    public static ClaimAddonSetting get(String key) { return settings.get(key); }

    public static List<ClaimAddonSetting> definitions() { return definitions; }

    public static ClaimAddonSetting require(String key, ClaimAddonSetting.Kind kind) {
        var definition = get(key);
        if (definition == null || definition.kind() != kind) {
            throw new IllegalArgumentException("Unknown addon " + kind + ": " + key);
        }
        return definition;
    }
}

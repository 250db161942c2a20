/*
 * Exposes a fixed set of configuration values to administrators by string key, parses and
 * range-checks submitted text, and applies it as a batch. The payload overload flattens its fields
 * into key/value strings and ends in the map-based apply. That method parses every entry before
 * changing anything, then sets values, checks payment and rent consistency against the live
 * config, and saves. If any check or the save fails, the changed values are rolled back in memory;
 * on success it refreshes chunk loading and ticks both rent handlers.
 */
package dev.telreren.server;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRentConfig;
import dev.telreren.claim.ClaimRentSettings;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.network.AdminActionPayload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/** Validates and applies administrator changes to the server configuration. */
public final class ClaimAdminConfig {
    /**
     * Binds a config key to its value and an inclusive integer range; min and max are read only
     * when the current value is an Integer, so other settings are registered with 0 and 0.
     */
    public record Setting(String key, TelreRenConfig.ConfigSpec.ConfigValue<?> value, int min, int max) {
        /**
         * Picks a format from the runtime type of the current value: boolean, bounded integer,
         * payment mode, otherwise item id. Bad input throws IllegalArgumentException; non-numeric
         * integer text throws NumberFormatException, a subclass that apply catches the same way.
         */
        public Object parse(String input) {
            Object current = value.get();
            if (current instanceof Boolean) {
                // Only the exact lowercase words pass, so "True" or "yes" are rejected instead of
                // being read as false by Boolean.valueOf.
                if (!input.equals("true") && !input.equals("false")) throw new IllegalArgumentException();
                return Boolean.valueOf(input);
            }
            if (current instanceof Integer) {
                int number = Integer.parseInt(input);
                // Bounds are inclusive: for CLAIM_RADIUS, 256 is accepted and 257 throws.
                if (number < min || number > max) throw new IllegalArgumentException();
                return number;
            }
            if (current instanceof ClaimPayment.Mode) {
                // Upper-casing lets lowercase input match a constant name; an unknown name makes
                // valueOf throw.
                return ClaimPayment.Mode.valueOf(input.toUpperCase(Locale.ROOT));
            }
            // Item ids must be at most 256 characters, parse, name a registered item and not be
            // air.
            Identifier item = Identifier.tryParse(input);
            if (input.length() > 256 || item == null || !BuiltInRegistries.ITEM.containsKey(item)
                    || BuiltInRegistries.ITEM.getValue(item) == Items.AIR) throw new IllegalArgumentException();
            // The identifier's string form is stored, which can differ from the raw input.
            return item.toString();
        }

        /**
         * The unchecked cast holds because parse returns the type the value already holds, and
         * rollback passes back values read from it.
         */
        private void set(Object next) {
            ((TelreRenConfig.ConfigSpec.ConfigValue<Object>) value).set(next);
        }
    }

    /**
     * Insertion order is kept, so settings() lists keys in the order added below; a duplicate key
     * would replace the earlier entry.
     */
    private static final Map<String, Setting> SETTINGS = new LinkedHashMap<>();
    static {
        add(TelreRenConfig.MAX_CLAIMS, 0, 100000);
        add(TelreRenConfig.CLAIM_RADIUS, 0, 256);
        add(TelreRenConfig.XP_COST, 0, 100000);
        add(TelreRenConfig.REQUIRE_ADJACENT);
        add(TelreRenConfig.PROTECT_EXPLOSIONS);
        add(TelreRenConfig.ADMIN_BYPASS);
        add(TelreRenConfig.CHUNK_LOADING);
        add(TelreRenConfig.SERVER_CHUNK_LOADING);
        add(TelreRenConfig.MAX_LOADERS, 0, 256);
        add(TelreRenConfig.MAX_SERVER_LOADERS, 0, 100000);
        add(TelreRenConfig.LOADER_XP_COST, 0, 100000);
        add(TelreRenConfig.CLAIM_PAYMENT);
        add(TelreRenConfig.CLAIM_ITEM);
        add(TelreRenConfig.CLAIM_ITEM_COST, 1, 100000);
        add(TelreRenConfig.CLAIM_PRICE_DOUBLES);
        add(TelreRenConfig.LOADER_PAYMENT);
        add(TelreRenConfig.LOADER_ITEM);
        add(TelreRenConfig.LOADER_ITEM_COST, 1, 100000);
        add(TelreRenConfig.LOADER_PRICE_DOUBLES);
        add(TelreRenConfig.CLAIM_DELAY, 0, 3600);
        add(TelreRenConfig.COMBAT_DELAY, 0, 600);
        add(TelreRenConfig.PVP_DELAY, 0, 3600);
        add(TelreRenConfig.RENT_ENABLED);
        add(TelreRenConfig.RENT_PAYMENT);
        add(TelreRenConfig.RENT_ITEM);
        add(TelreRenConfig.RENT_COST, 0, 100000);
        add(TelreRenConfig.RENT_INTERVAL, 1, 31536000);
        add(TelreRenConfig.RENT_GRACE, 0, 31536000);
        add(TelreRenConfig.RENT_RECOVERY, 0, 31536000);
        add(TelreRenConfig.LOADER_RENT_ENABLED);
        add(TelreRenConfig.LOADER_RENT_PAYMENT);
        add(TelreRenConfig.LOADER_RENT_ITEM);
        add(TelreRenConfig.LOADER_RENT_COST, 0, 100000);
        add(TelreRenConfig.LOADER_RENT_INTERVAL, 1, 31536000);
        add(TelreRenConfig.LOADER_RENT_GRACE, 0, 31536000);
    }

    private ClaimAdminConfig() {}

    private static void add(TelreRenConfig.ConfigSpec.ConfigValue<?> value) {
        add(value, 0, 0);
    }

    private static void add(TelreRenConfig.ConfigSpec.ConfigValue<?> value, int min, int max) {
        String key = TelreRenConfig.SPEC.key(value);
        SETTINGS.put(key, new Setting(key, value, min, max));
    }

    public static List<Setting> settings() {
        return List.copyOf(SETTINGS.values());
    }

    /**
     * Unknown keys throw, which apply reports as invalid.
     */
    public static Setting setting(String key) {
        Setting value = SETTINGS.get(key);
        if (value == null) throw new IllegalArgumentException();
        return value;
    }

    /**
     * Returns a status string; non-admins get admin_only before any parsing.
     */
    public static String apply(ServerPlayer actor, Map<String, String> updates) {
        if (!ClaimManager.isAdmin(actor)) return "admin_only";
        Map<Setting, Object> parsed = new LinkedHashMap<>();
        Map<Setting, Object> previous = new LinkedHashMap<>();
        try {
            for (var entry : updates.entrySet()) {
                Setting setting = setting(entry.getKey());
                // Entries whose text equals the current value's string are skipped: with a limit
                // of 5, "5" changes nothing, but "05" is parsed and written as 5. Any failure here
                // returns invalid before a value is modified.
                if (!setting.value().get().toString().equals(entry.getValue())) parsed.put(setting, setting.parse(entry.getValue()));
            }
        } catch (IllegalArgumentException ex) {
            return "invalid";
        }
        // Values are set only after all have parsed; only changed settings are recorded, so
        // rollback restores just those.
        parsed.forEach((setting, next) -> {
            previous.put(setting, setting.value().get());
            setting.set(next);
        });
        // Payment usability is read from the live config, which now holds the new values.
        if (!ClaimPayment.claims().usable() || !ClaimPayment.loaders().usable()) {
            previous.forEach(Setting::set);
            return "payment_invalid";
        }
        for (ClaimRentType type : ClaimRentType.values()) {
            // Rent is validated only when the update names a rent type's enabled key or any key
            // under its prefix, even if the value was unchanged.
            boolean rentChanged = updates.keySet().stream().anyMatch(key -> key.equals(type.enabledKey()) || key.startsWith(type.configPrefix()));
            if (rentChanged && !ClaimRentConfig.current(type).usable()) {
                previous.forEach(Setting::set);
                return type.loaders() ? "loader_rent_invalid" : "rent_invalid";
            }
        }
        // Runs after validation; if saving throws, memory is rolled back and the failure
        // propagates to the caller.
        try {
            TelreRenConfig.SPEC.save();
        } catch (RuntimeException | Error failure) {
            previous.forEach(Setting::set);
            throw failure;
        }
        // Reached after every successful save, including when no value changed.
        ClaimManager.get(actor.level().getServer()).chunkLoading().refresh();
        ClaimManager.get(actor.level().getServer()).rent().tick();
        ClaimManager.get(actor.level().getServer()).loaderRent().tick();
        return "updated";
    }

    /** Applies a full admin payload through the same validated path as individual updates. */
    public static boolean apply(ServerPlayer actor, AdminActionPayload payload) {
        // Rejects payloads that fail their own checks or carry unusable payment or rent settings;
        // a null rent config leaves that rent's keys out of the update.
        if (!payload.valid() || !payload.claimPayment().usable() || !payload.loaderPayment().usable()
                || payload.rent() != null && !payload.rent().usable()
                || payload.loaderRent() != null && !payload.loaderRent().usable()) return false;
        // Keys come from the spec and values from toString, giving the forms Setting.parse
        // accepts; unchanged values are skipped by the inner apply.
        Map<String, String> updates = new LinkedHashMap<>();
        put(updates, TelreRenConfig.MAX_CLAIMS, payload.limit());
        put(updates, TelreRenConfig.CLAIM_RADIUS, payload.radius());
        put(updates, TelreRenConfig.REQUIRE_ADJACENT, payload.adjacent());
        put(updates, TelreRenConfig.PROTECT_EXPLOSIONS, payload.explosions());
        put(updates, TelreRenConfig.ADMIN_BYPASS, payload.operatorBypass());
        put(updates, TelreRenConfig.CHUNK_LOADING, payload.chunkLoading());
        put(updates, TelreRenConfig.SERVER_CHUNK_LOADING, payload.serverChunkLoading());
        put(updates, TelreRenConfig.MAX_LOADERS, payload.loaderLimit());
        put(updates, TelreRenConfig.MAX_SERVER_LOADERS, payload.serverLoaderLimit());
        put(updates, TelreRenConfig.CLAIM_PAYMENT, payload.claimPayment().mode());
        put(updates, TelreRenConfig.XP_COST, payload.xpCost());
        put(updates, TelreRenConfig.CLAIM_ITEM, payload.claimPayment().itemId());
        put(updates, TelreRenConfig.CLAIM_ITEM_COST, payload.claimPayment().items());
        put(updates, TelreRenConfig.CLAIM_PRICE_DOUBLES, payload.claimPayment().doubling());
        put(updates, TelreRenConfig.LOADER_PAYMENT, payload.loaderPayment().mode());
        put(updates, TelreRenConfig.LOADER_XP_COST, payload.loaderCost());
        put(updates, TelreRenConfig.LOADER_ITEM, payload.loaderPayment().itemId());
        put(updates, TelreRenConfig.LOADER_ITEM_COST, payload.loaderPayment().items());
        put(updates, TelreRenConfig.LOADER_PRICE_DOUBLES, payload.loaderPayment().doubling());
        put(updates, TelreRenConfig.CLAIM_DELAY, payload.safety().claimSeconds());
        put(updates, TelreRenConfig.COMBAT_DELAY, payload.safety().combatSeconds());
        put(updates, TelreRenConfig.PVP_DELAY, payload.safety().pvpSeconds());
        putRent(updates, ClaimRentType.CLAIMS, payload.rent());
        putRent(updates, ClaimRentType.LOADERS, payload.loaderRent());
        // Any other status, such as admin_only or a rollback, becomes false.
        return apply(actor, updates).equals("updated");
    }

    /**
     * Builds rent keys by appending suffixes to the type's config prefix; a suffix that matches no
     * registered key makes the inner apply return invalid. Recovery seconds are written only for
     * claim rent.
     */
    private static void putRent(Map<String, String> updates, ClaimRentType type, ClaimRentConfig config) {
        if (config == null) return;
        if (!type.loaders()) updates.put("claimRentRecoverySeconds", Integer.toString(config.recoverySeconds()));
        ClaimRentSettings settings = config.settings();
        String prefix = type.configPrefix();
        updates.put(type.enabledKey(), Boolean.toString(config.enabled()));
        updates.put(prefix + "Payment", settings.mode().name());
        updates.put(prefix + "Item", settings.item());
        updates.put(prefix + "CostPerChunk", Integer.toString(settings.cost()));
        updates.put(prefix + "IntervalSeconds", Integer.toString(settings.intervalSeconds()));
        updates.put(prefix + "GraceSeconds", Integer.toString(settings.graceSeconds()));
    }

    private static void put(Map<String, String> updates, TelreRenConfig.ConfigSpec.ConfigValue<?> value, Object next) {
        updates.put(TelreRenConfig.SPEC.key(value), next.toString());
    }
}

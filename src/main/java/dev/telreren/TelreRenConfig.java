/*
 * Holds the server settings as typed values registered in one spec, keyed by the names written to
 * the world's settings file. Each static field is created through `define`, so the spec's map
 * holds every setting in declaration order. `load` runs the migration, resets every value to its
 * default and then reads the file line by line; if the file is missing, it writes the defaults
 * instead. `save` writes all current values back through a temporary file. Game code reads values
 * through `get()`, which returns the loaded value or the default.
 */
package dev.telreren;

import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRentConfig;
import dev.telreren.claim.ClaimRentSettings;
import dev.telreren.claim.ClaimSafetySettings;
import dev.telreren.server.ClaimConfigMigration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The server settings, kept per world in {@code syncedconfig/better_claim-server.toml} as flat {@code key = value} lines. */
public final class TelreRenConfig {
    /**
     * Static fields initialise in textual order, so the spec must come before the `define` calls
     * below; otherwise they would run against a null spec.
     */
    public static final ConfigSpec SPEC = new ConfigSpec();
    /**
     * Rent and safety defaults come from those classes rather than from literals here, so the
     * file's defaults match the claim code's built-in values.
     */
    private static final ClaimRentSettings RENT = ClaimRentConfig.DEFAULT.settings();
    private static final ClaimSafetySettings SAFETY = ClaimSafetySettings.DEFAULT;

    /**
     * A value of 0 means no limit, because the claim limit check only applies when the limit is
     * greater than 0.
     */
    public static final ConfigSpec.ConfigValue<Integer> MAX_CLAIMS = SPEC.define("maxClaims", 64);
    /**
     * Only a value greater than 0 limits how far, in chunks on either axis, a player may claim
     * from their own chunk.
     */
    public static final ConfigSpec.ConfigValue<Integer> CLAIM_RADIUS = SPEC.define("claimRadius", 0);
    public static final ConfigSpec.ConfigValue<Integer> XP_COST = SPEC.define("xpCostPerChunk", 10);
    /**
     * When true, a player who already has claims in a dimension must connect each new batch to
     * them.
     */
    public static final ConfigSpec.ConfigValue<Boolean> REQUIRE_ADJACENT = SPEC.define("requireAdjacentClaims", true);
    /**
     * Part of the cache key in `ClaimManager.resolvedServerRules`, so changing it rebuilds the
     * resolved rules.
     */
    public static final ConfigSpec.ConfigValue<Boolean> PROTECT_EXPLOSIONS = SPEC.define("protectFromExplosions", true);
    /**
     * Lets operators skip claim permission checks, but never the area's PvP rule.
     */
    public static final ConfigSpec.ConfigValue<Boolean> ADMIN_BYPASS = SPEC.define("operatorBypass", true);
    public static final ConfigSpec.ConfigValue<Boolean> CHUNK_LOADING = SPEC.define("chunkLoading", true);
    public static final ConfigSpec.ConfigValue<Boolean> SERVER_CHUNK_LOADING = SPEC.define("serverChunkLoading", true);
    /**
     * For players the limit is always enforced, so 0 allows no loaders at all.
     */
    public static final ConfigSpec.ConfigValue<Integer> MAX_LOADERS = SPEC.define("maxChunkLoaders", 4);
    /**
     * For server claims, 0 means unlimited; any positive value is a real cap.
     */
    public static final ConfigSpec.ConfigValue<Integer> MAX_SERVER_LOADERS = SPEC.define("maxServerChunkLoaders", 0);
    public static final ConfigSpec.ConfigValue<Integer> LOADER_XP_COST = SPEC.define("loaderXpCostPerChunk", 100);
    public static final ConfigSpec.ConfigValue<ClaimPayment.Mode> CLAIM_PAYMENT = SPEC.define("claimPayment", ClaimPayment.Mode.XP);
    public static final ConfigSpec.ConfigValue<String> CLAIM_ITEM = SPEC.define("claimItem", "minecraft:emerald");
    public static final ConfigSpec.ConfigValue<Integer> CLAIM_ITEM_COST = SPEC.define("claimItemCostPerChunk", 1);
    public static final ConfigSpec.ConfigValue<Boolean> CLAIM_PRICE_DOUBLES = SPEC.define("claimPriceDoubles", false);
    public static final ConfigSpec.ConfigValue<ClaimPayment.Mode> LOADER_PAYMENT = SPEC.define("loaderPayment", ClaimPayment.Mode.XP);
    public static final ConfigSpec.ConfigValue<String> LOADER_ITEM = SPEC.define("loaderItem", "minecraft:emerald");
    public static final ConfigSpec.ConfigValue<Integer> LOADER_ITEM_COST = SPEC.define("loaderItemCostPerChunk", 1);
    public static final ConfigSpec.ConfigValue<Boolean> LOADER_PRICE_DOUBLES = SPEC.define("loaderPriceDoubles", false);
    /**
     * Any value above 0 makes player claims go through a paid reservation that completes later,
     * instead of being created at once.
     */
    public static final ConfigSpec.ConfigValue<Integer> CLAIM_DELAY = SPEC.define("claimDelaySeconds", SAFETY.claimSeconds());
    public static final ConfigSpec.ConfigValue<Integer> COMBAT_DELAY = SPEC.define("combatDelaySeconds", SAFETY.combatSeconds());
    /**
     * Above 0, a change to an area's PvP rule is scheduled instead of applied at once.
     */
    public static final ConfigSpec.ConfigValue<Integer> PVP_DELAY = SPEC.define("pvpDelaySeconds", SAFETY.pvpSeconds());
    public static final ConfigSpec.ConfigValue<Boolean> RENT_ENABLED = SPEC.define("enableClaimRent", ClaimRentConfig.DEFAULT.enabled());
    public static final ConfigSpec.ConfigValue<ClaimPayment.Mode> RENT_PAYMENT = SPEC.define("claimRentPayment", RENT.mode());
    public static final ConfigSpec.ConfigValue<String> RENT_ITEM = SPEC.define("claimRentItem", RENT.item());
    public static final ConfigSpec.ConfigValue<Integer> RENT_COST = SPEC.define("claimRentCostPerChunk", RENT.cost());
    public static final ConfigSpec.ConfigValue<Integer> RENT_INTERVAL = SPEC.define("claimRentIntervalSeconds", RENT.intervalSeconds());
    public static final ConfigSpec.ConfigValue<Integer> RENT_GRACE = SPEC.define("claimRentGraceSeconds", RENT.graceSeconds());
    public static final ConfigSpec.ConfigValue<Integer> RENT_RECOVERY = SPEC.define("claimRentRecoverySeconds", ClaimRentConfig.DEFAULT_RECOVERY_SECONDS);
    public static final ConfigSpec.ConfigValue<Boolean> LOADER_RENT_ENABLED = SPEC.define("enableChunkLoaderRent", ClaimRentConfig.DEFAULT.enabled());
    public static final ConfigSpec.ConfigValue<ClaimPayment.Mode> LOADER_RENT_PAYMENT = SPEC.define("chunkLoaderRentPayment", RENT.mode());
    public static final ConfigSpec.ConfigValue<String> LOADER_RENT_ITEM = SPEC.define("chunkLoaderRentItem", RENT.item());
    public static final ConfigSpec.ConfigValue<Integer> LOADER_RENT_COST = SPEC.define("chunkLoaderRentCostPerChunk", RENT.cost());
    public static final ConfigSpec.ConfigValue<Integer> LOADER_RENT_INTERVAL = SPEC.define("chunkLoaderRentIntervalSeconds", RENT.intervalSeconds());
    public static final ConfigSpec.ConfigValue<Integer> LOADER_RENT_GRACE = SPEC.define("chunkLoaderRentGraceSeconds", RENT.graceSeconds());
    public static final ConfigSpec.ConfigValue<Boolean> ASYNC_PLAYER_FILES = SPEC.define("asyncPlayerFiles", true);
    public static final ConfigSpec.ConfigValue<Boolean> ASYNC_WORLD_METADATA = SPEC.define("asyncWorldMetadata", true);
    public static final ConfigSpec.ConfigValue<Boolean> SMOOTH_CHUNK_AUTOSAVES = SPEC.define("smoothChunkAutosaves", true);
    public static final ConfigSpec.ConfigValue<Boolean> SMOOTH_CHUNK_UNLOADS = SPEC.define("smoothChunkUnloads", true);
    public static final ConfigSpec.ConfigValue<Boolean> SMOOTH_PLAYER_AUTOSAVES = SPEC.define("smoothPlayerAutosaves", true);
    public static final ConfigSpec.ConfigValue<Boolean> SMOOTH_PLAYER_JOINS = SPEC.define("smoothPlayerJoins", true);
    public static final ConfigSpec.ConfigValue<Boolean> SMOOTH_SPAWN_TICKET_EXPIRY = SPEC.define("smoothSpawnTicketExpiry", true);
    public static final ConfigSpec.ConfigValue<Boolean> OPTIMIZE_INVENTORY_CRITERIA = SPEC.define("optimizeInventoryCriteria", true);
    public static final ConfigSpec.ConfigValue<Boolean> PREPARE_SERVER_CLASSES = SPEC.define("prepareServerClasses", true);

    private TelreRenConfig() {}

    /**
     * The registry and file store behind the settings. `load` and `save` are synchronized on the
     * spec, so a reload and a write cannot interleave.
     */
    public static final class ConfigSpec {
        private static final Logger LOG = LoggerFactory.getLogger(ConfigSpec.class);
        /**
         * The insertion order of `LinkedHashMap` is the order keys are written in the saved file.
         */
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        /**
         * Stays null until the first `load`, so a `save` before then does nothing.
         */
        private Path file;

        private ConfigSpec() {}

        /**
         * Registering an existing key again would replace the earlier value in the map, which
         * would then never be loaded or saved.
         */
        private <T> ConfigValue<T> define(String key, T defaultValue) {
            ConfigValue<T> value = new ConfigValue<>(key, defaultValue);
            values.put(key, value);
            return value;
        }

        public String key(ConfigValue<?> value) {
            return value.key;
        }

        /** Reads the world's settings file, or writes it with the defaults when it is absent. */
        public synchronized void load(MinecraftServer server) {
            Path world = server.getWorldPath(LevelResource.ROOT);
            // Migration runs before the path is resolved, so a settings file moved by the
            // migration is the one that gets read.
            ClaimConfigMigration.migrate(world);
            file = world.resolve("syncedconfig").resolve(ClaimConfigMigration.FILE_NAME);
            // Resetting first means a key missing from the file, or a line that fails to parse,
            // leaves that setting at its default rather than at a value from an earlier load.
            values.values().forEach(ConfigValue::reset);
            // When the file is absent, the defaults are written out so the file exists for
            // editing; nothing is read.
            if (!Files.isRegularFile(file)) {
                save();
                return;
            }
            try {
                for (String line : Files.readAllLines(file)) {
                    String text = line.strip();
                    int equals = text.indexOf('=');
                    // Blank lines, `#` comments and lines without `=` are skipped without a
                    // warning.
                    if (text.isEmpty() || text.startsWith("#") || equals < 0) continue;
                    // Only the first `=` splits the line, so a quoted value may contain `=`. For
                    // example, `claimItem = "minecraft:emerald"` gives the key `claimItem` and the
                    // value text `"minecraft:emerald"`.
                    ConfigValue<?> value = values.get(text.substring(0, equals).strip());
                    // Unknown keys and unparsable values are logged and skipped, so one bad line
                    // never stops the rest of the file from loading.
                    if (value == null || !value.read(text.substring(equals + 1).strip()))
                        LOG.warn("Ignoring setting line in {}: {}", file, line);
                }
            } catch (IOException exception) {
                // Read failures are rethrown unchecked, so a broken file stops the load instead of
                // leaving half-read settings in place.
                throw new UncheckedIOException("Cannot read Better Claim settings from " + file, exception);
            }
        }

        /** Writes the current values back to the file that {@link #load} read. */
        public synchronized void save() {
            // No path is known before `load`, so there is nothing to write.
            if (file == null) return;
            List<String> lines = new ArrayList<>();
            lines.add("# Better Claim server settings");
            values.values().forEach(value -> lines.add(value.key + " = " + value.text()));
            try {
                Files.createDirectories(file.getParent());
                // The lines go to a sibling `.tmp` file first; the atomic move then replaces the
                // real file in one step, so a failed write leaves the old file whole.
                Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
                Files.write(temporary, lines);
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException exception) {
                throw new UncheckedIOException("Cannot write Better Claim settings to " + file, exception);
            }
        }

        /**
         * One typed setting. The type of its default decides how text from the file is parsed.
         */
        public static final class ConfigValue<T> {
            private final String key;
            private final T defaultValue;
            /**
             * Volatile, so a value set or loaded on one thread is seen by readers on other
             * threads.
             */
            private volatile T value;

            private ConfigValue(String key, T defaultValue) {
                this.key = key;
                this.defaultValue = defaultValue;
                this.value = defaultValue;
            }

            public T get() {
                return value;
            }

            /**
             * Changes only the live value; it reaches the file only on the next `save`.
             */
            public void set(T next) {
                value = next;
            }

            private void reset() {
                value = defaultValue;
            }

            /**
             * Strings are quoted, with backslashes and quotes escaped, so `unquote` can read them
             * back: `a"b` becomes `"a\"b"`. Numbers, booleans and modes use `toString`, for
             * example `XP`.
             */
            private String text() {
                return value instanceof String text ? '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"'
                        : value.toString();
            }

            @SuppressWarnings("unchecked")
            private boolean read(String text) {
                try {
                    Object next = switch (defaultValue) {
                        // Booleans accept only the exact lowercase words. Any other text fails the
                        // guard and reaches `default`, which yields null and a false result.
                        case Boolean ignored when text.equals("true") || text.equals("false") -> Boolean.valueOf(text);
                        // A non-number throws `NumberFormatException`, which the
                        // `IllegalArgumentException` handler catches.
                        case Integer ignored -> Integer.valueOf(text);
                        // Modes may be quoted and in any case, so `xp` and `"xp"` both parse; an
                        // unknown name throws and is rejected.
                        case ClaimPayment.Mode ignored -> ClaimPayment.Mode.valueOf(unquote(text).toUpperCase(Locale.ROOT));
                        case String ignored -> unquote(text);
                        default -> null;
                    };
                    if (next == null) return false;
                    value = (T) next;
                    return true;
                } catch (IllegalArgumentException invalid) {
                    return false;
                }
            }

            /**
             * Strips the quotes only when both are present and the text is at least two characters
             * long; otherwise the text is returned as it stands. For example, `"a\"b"` gives
             * `a"b`.
             */
            private static String unquote(String text) {
                return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")
                        ? text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\") : text;
            }
        }
    }
}

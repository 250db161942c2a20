/*
 * Describes one addon-defined permission or area rule with a localized name and description,
 * validated on construction and serializable through CODEC. Text enforces the translation limits.
 * The record constructor enforces the ID, name-length and default rules, and the permission and
 * rule factories fill in kind and defaults.
 */
package dev.telreren.api.v1;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;

public record ClaimAddonSetting(
    Identifier id,
    Kind kind,
    Category category,
    Text name,
    Text description,
    boolean visitorDefault,
    boolean memberDefault
) {

    public enum Kind { PERMISSION, RULE }

    public enum Category {
        BUILDING,
        USE,
        ANIMALS,
        ENVIRONMENT,
        ACCESS,
        TECHNOLOGY,
        ADDONS;

        /**
         * Lower-case constant name, e.g. BUILDING becomes "building".
         */
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    public record Text(Map<String, String> translations) {
        public static final Codec<Text> CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.STRING).xmap(Text::new, Text::translations);

        /**
         * The map is copied first, so validation runs on the immutable snapshot the record keeps.
         * English is mandatory, and the eight-entry ceiling includes it.
         */
        public Text {
            translations = Map.copyOf(translations);
            if (!translations.containsKey("en_us") || translations.size() > 8) {
                throw new IllegalArgumentException("Provide English and at most eight translations");
            }
            translations.forEach((locale, text) -> {
                // Locales must look like "en_us" in lower case. Each text must be non-blank, at
                // most 256 characters, and free of control characters and the section sign U+00A7.
                if (!locale.matches("[a-z]{2,3}_[a-z]{2,3}") || text.isBlank() || text.length() > 256
                    || text.codePoints().anyMatch(c -> Character.isISOControl(c) || c == 0x00A7)) {
                    throw new IllegalArgumentException("Invalid addon translation: " + locale);
                }
            });
        }

        public static Text english(String text) { return new Text(Map.of("en_us", text)); }

        public static Text englishGerman(String english, String german) {
            return new Text(Map.of("en_us", english, "de_de", german));
        }

        /**
         * Falls back to English: with only en_us and de_de present, in("fr_fr") returns the en_us
         * text.
         */
        public String in(String locale) { return translations.getOrDefault(locale, translations.get("en_us")); }
    }

    public static final Codec<ClaimAddonSetting> CODEC = RecordCodecBuilder.create(i ->
        i.group(
            Identifier.CODEC.fieldOf("id").forGetter(ClaimAddonSetting::id),
            Codec.STRING.xmap(Kind::valueOf, Enum::name).fieldOf("kind").forGetter(ClaimAddonSetting::kind),
            Codec.STRING.xmap(Category::valueOf, Enum::name).fieldOf("category").forGetter(ClaimAddonSetting::category),
            Text.CODEC.fieldOf("name").forGetter(ClaimAddonSetting::name),
            Text.CODEC.fieldOf("description").forGetter(ClaimAddonSetting::description),
            Codec.BOOL.fieldOf("visitor_default").forGetter(ClaimAddonSetting::visitorDefault),
            Codec.BOOL.fieldOf("member_default").forGetter(ClaimAddonSetting::memberDefault)
        ).apply(i, ClaimAddonSetting::new)
    );

    public ClaimAddonSetting {
        Objects.requireNonNull(id);
        Objects.requireNonNull(kind);
        Objects.requireNonNull(category);
        Objects.requireNonNull(name);
        Objects.requireNonNull(description);
        // The whole namespace:path string counts toward the 64 characters, and the minecraft,
        // neoforge and better_claim namespaces are rejected.
        if (id.toString().length() > 64
            || Set.of("minecraft", "neoforge", "better_claim").contains(id.getNamespace())) {
            throw new IllegalArgumentException("Use your addon's namespace and an ID no longer than 64 characters");
        }
        // Stricter than the 256-character Text limit: each translation of the name must fit in 64
        // characters.
        if (name.translations().values().stream().anyMatch(s -> s.length() > 64)) {
            throw new IllegalArgumentException("Addon setting name too long");
        }
        // Rules share one default, which is why the rule factory passes its allowed flag into both
        // fields.
        if (kind == Kind.RULE && visitorDefault != memberDefault) {
            throw new IllegalArgumentException("Area rules have one shared default");
        }
    }

    public static ClaimAddonSetting permission(
        Identifier id, Category category, Text name, Text description, boolean visitors, boolean members
    ) { return new ClaimAddonSetting(id, Kind.PERMISSION, category, name, description, visitors, members); }

    public static ClaimAddonSetting rule(
        Identifier id, Category category, Text name, Text description, boolean allowed
    ) { return new ClaimAddonSetting(id, Kind.RULE, category, name, description, allowed, allowed); }

    /**
     * Registry key in namespace:path form, e.g. namespace myaddon with path fly gives
     * "myaddon:fly".
     */
    public String key() { return id.toString(); }
}

/*
 * Builds chat components in each player's client language from the mod's bundled language files.
 * text looks up a key for the player's language, falling back to English and then to the key
 * itself. It returns a translatable component carrying that fallback, so a client with its own
 * translation still uses that translation. localize rebuilds a component tree so every nested
 * message of the mod is treated the same way, and send, status and overlay route messages through
 * it. Parsed files are cached in a shared map guarded by synchronization.
 */
package dev.telreren.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;

public final class ClaimMessages {
    /**
     * Parsed files by language code; only files that were found are stored, each as an immutable
     * map.
     */
    private static final Map<String, Map<String, String>> LANGUAGES = new HashMap<>();

    private ClaimMessages() {}

    public static Component text(ServerPlayer player, String key, Object... args) {
        var language = player.clientInformation().language();
        String fallback = language(language).getOrDefault(key, language("en_us").getOrDefault(key, key));
        // Cloned so the caller's array is left unchanged when component arguments are replaced.
        var localizedArgs = args.clone();
        for (int i = 0; i < localizedArgs.length; i++) {
            if (localizedArgs[i] instanceof Component component) {
                localizedArgs[i] = localize(player, component);
            }
        }
        return Component.translatableWithFallback(key, fallback, localizedArgs);
    }

    public static Component localize(ServerPlayer player, Component source) {
        MutableComponent copy;
        // Only keys with the mod's prefix are re-resolved through text; other keys keep their own
        // fallback but still have their arguments localized.
        if (source.getContents() instanceof TranslatableContents translation) {
            var args = translation.getArgs().clone();
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Component component) args[i] = localize(player, component);
            }
            copy = translation.getKey().startsWith("better_claim.")
                ? text(player, translation.getKey(), args).copy()
                : Component.translatableWithFallback(translation.getKey(), translation.getFallback(), args);
        } else {
            // Non-translatable contents are placed in a fresh component, so style and siblings are
            // set on the copy and not on the source.
            copy = MutableComponent.create(source.getContents());
        }
        // Style and siblings are carried over after the content is rebuilt, and each sibling is
        // localized recursively.
        copy.setStyle(source.getStyle());
        for (var sibling : source.getSiblings()) {
            copy.append(localize(player, sibling));
        }
        return copy;
    }

    public static void send(ServerPlayer player, Component message) {
        player.sendSystemMessage(localize(player, message));
    }

    public static void status(ServerPlayer player, String status) {
        send(player, Component.translatable("better_claim.message." + status));
    }

    public static void overlay(ServerPlayer player, Component message) {
        player.sendOverlayMessage(localize(player, message));
    }

    private static synchronized Map<String, String> language(String language) {
        // Codes such as "de_de" pass; anything else, including path characters, becomes English,
        // which keeps the resource path inside the lang folder.
        if (!language.matches("[a-z]{2,3}_[a-z]{2,3}")) language = "en_us";
        var cached = LANGUAGES.get(language);
        if (cached != null) return cached;
        var stream = ClaimMessages.class.getResourceAsStream("/assets/better_claim/lang/" + language + ".json");
        // A missing file falls back to English without being cached under its own code; a missing
        // English file yields an empty map, so lookups then return the key.
        if (stream == null) return language.equals("en_us") ? Map.of() : language("en_us");
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            var values = new HashMap<String, String>();
            // The file must be a JSON object whose values are read as strings.
            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                .forEach(entry -> values.put(entry.getKey(), entry.getValue().getAsString()));
            var result = Map.copyOf(values);
            LANGUAGES.put(language, result);
            return result;
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
    }
}

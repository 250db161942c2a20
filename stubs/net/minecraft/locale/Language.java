// Stand-in for Minecraft's net.minecraft.locale.Language: the client's language, en_us, read from the lang files of the
// assets on the classpath (the game's client reads them from its resource packs).
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> table = new HashMap<>();

    private Language() {
        try {
            for (URL assets : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                // Only assets folders on disk are read, so lang files packed inside a jar on the
                // classpath add no keys here.
                if (!assets.getProtocol().equals("file")) continue;
                try (Stream<Path> namespaces = Files.list(Path.of(assets.toURI()))) {
                    for (Path file : namespaces.map(namespace -> namespace.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList())
                        JsonParser.parseString(Files.readString(file)).getAsJsonObject().asMap()
                                .forEach((key, value) -> table.put(key, value.getAsString()));
                }
            }
        } catch (IOException | URISyntaxException failure) {
            throw new IllegalStateException("Cannot read the language files", failure);
        }
    }

    public static Language getInstance() { return INSTANCE; }

    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
}

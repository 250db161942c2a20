/*
 * Builds the ordered list of font identifiers a font picker can offer, and the label shown for
 * each. `available` starts from the fixed built-in list and appends, in sorted order, every font
 * JSON definition in the loaded resources outside the `minecraft` namespace. It then adds the two
 * current selections. The `LinkedHashSet` keeps first-seen order and drops duplicates. `name`
 * gives translated or literal labels for the built-ins and falls back to the raw identifier.
 */
package dev.telreren.client;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.packs.resources.ResourceManager;

/** Built-in fonts plus the font definitions found in the loaded resources. */
final class ClaimFonts {
    static final List<String> BUILT_IN = List.of("minecraft:default", "minecraft:uniform",
            "better_claim:lato", "better_claim:cinzel", "better_claim:medieval",
            "better_claim:rajdhani", "better_claim:retro");

    private ClaimFonts() {}

    static List<String> available(ResourceManager resources, String selectedTitle, String selectedSubtitle) {
        LinkedHashSet<String> fonts = new LinkedHashSet<>(BUILT_IN);
        // Example: a resource at `mymod:font/pixel.json` becomes `mymod:pixel` once the `font/`
        // prefix and `.json` suffix are cut from its path.
        resources.listResources("font", identifier -> identifier.getPath().endsWith(".json"))
                .keySet().stream()
                .filter(identifier -> !identifier.getNamespace().equals("minecraft"))
                .map(identifier -> identifier.withPath(path -> path.substring(
                        "font/".length(), path.length() - ".json".length())).toString())
                .sorted()
                .forEach(fonts::add);

        // Always offer the current selections, even if no loaded resource defines them.
        fonts.add(selectedTitle);
        fonts.add(selectedSubtitle);
        // The result is immutable, and `List.copyOf` throws on null elements, so both selections
        // must be non-null.
        return List.copyOf(fonts);
    }

    static Component name(String font) {
        return switch (font) {
            case "minecraft:default" -> Component.translatable("better_claim.welcome.font_default");
            case "minecraft:uniform" -> Component.translatable("better_claim.welcome.font_uniform");
            case "better_claim:lato" -> Component.literal("Lato");
            case "better_claim:cinzel" -> Component.literal("Cinzel Decorative");
            case "better_claim:medieval" -> Component.literal("MedievalSharp");
            case "better_claim:rajdhani" -> Component.literal("Rajdhani");
            case "better_claim:retro" -> Component.literal("Press Start 2P");
            // Any font not built in, such as `mymod:pixel`, is labelled with its identifier as is.
            default -> Component.literal(font);
        };
    }
}

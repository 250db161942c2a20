/*
 * Records which reference test families have passed. After each success it rewrites a JSON summary
 * in the working directory, then marks the game test as succeeded.
 */
package dev.telreren.forgetest;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.gametest.framework.GameTestHelper;

final class ReferenceSystemResults {
    private static final Set<String> finished = new TreeSet<>();

    static void succeed(GameTestHelper h, String family) {
        // The TreeSet keeps names sorted and ignores repeats, so success becomes true only once
        // five distinct families pass.
        finished.add(family);
        try {
            Files.writeString(Path.of("reference-systems-result.json"), new GsonBuilder()
                .setPrettyPrinting()
                .create()
                .toJson(Map.of("success", finished.size() == 5,
                    "passed_original_families", finished)));
        } catch (java.io.IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
        // Runs only after the file is written, so a write failure throws before the test is marked
        // successful.
        h.succeed();
    }
}

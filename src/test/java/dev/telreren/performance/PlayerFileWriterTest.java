/*
 * Checks PlayerFileWriter.replace, which writes a player's file through a callback that receives a
 * path. After two writes, player.dat holds the latest content and player.dat_old holds the one
 * before. When the callback writes partly and then throws, the IOException reaches the caller,
 * both files keep their content, and no extra file is left in the directory.
 */
package dev.telreren.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerFileWriterTest {
    @Test
    void keepsThePreviousFileAsBackupAndTheTargetWholeOnFailure(@TempDir Path directory) throws IOException {
        PlayerFileWriter.replace(directory, "player", path -> Files.writeString(path, "first"));
        PlayerFileWriter.replace(directory, "player", path -> Files.writeString(path, "second"));
        assertEquals("second", Files.readString(directory.resolve("player.dat")));
        assertEquals("first", Files.readString(directory.resolve("player.dat_old")));

        // The half-written content never reaches player.dat, so the callback must be writing to a
        // path other than the target.
        assertThrows(IOException.class, () -> PlayerFileWriter.replace(directory, "player", path -> {
            Files.writeString(path, "half");
            throw new IOException("disk full");
        }));
        assertEquals("second", Files.readString(directory.resolve("player.dat")));
        assertEquals("first", Files.readString(directory.resolve("player.dat_old")));
        try (var files = Files.list(directory)) {
            // Two files means only player.dat and player.dat_old remain.
            assertEquals(2, files.count(), "no temporary file is left behind");
        }
    }
}

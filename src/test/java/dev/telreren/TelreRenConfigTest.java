/*
 * Checks the server config spec against a world folder: defaults are written to the synced config
 * file, hand edits are read back on load over values held in memory, an unparsable value keeps its
 * default, and a saved string with quotes comes back whole. A file in the old serverconfig folder
 * is picked up before loading.
 */
package dev.telreren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.claim.ClaimPayment;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TelreRenConfigTest {
    @TempDir
    Path world;

    /**
     * Config values are static and shared by every test, so loading from an empty folder
     * afterwards restores the defaults for the next test.
     */
    @AfterEach
    void restoreDefaults(@TempDir Path fresh) {
        TelreRenConfig.SPEC.load(new MinecraftServer(fresh));
    }

    @Test
    void defaultsAreWrittenEditsAreReadAndSavedValuesLast() throws IOException {
        var server = new MinecraftServer(world);
        TelreRenConfig.SPEC.load(server);
        Path file = world.resolve("syncedconfig/better_claim-server.toml");
        String written = Files.readString(file);
        assertTrue(written.contains("maxClaims = 64"), written);
        assertTrue(written.contains("claimItem = \"minecraft:emerald\""), written);

        Files.writeString(file, written.replace("maxClaims = 64", "maxClaims = 12")
                .replace("claimPayment = XP", "claimPayment = ITEM")
                .replace("chunkLoading = true", "chunkLoading = maybe"));
        // Setting 99 in memory first shows that the load takes the file's 12 instead of keeping
        // the current value.
        TelreRenConfig.MAX_CLAIMS.set(99);
        TelreRenConfig.SPEC.load(server);
        assertEquals(12, TelreRenConfig.MAX_CLAIMS.get());
        assertEquals(ClaimPayment.Mode.ITEM, TelreRenConfig.CLAIM_PAYMENT.get());
        assertEquals(true, TelreRenConfig.CHUNK_LOADING.get(), "an unreadable value keeps its default");

        // The space and the embedded quotes check that saving escapes the string, so the next load
        // reads it back unchanged.
        TelreRenConfig.CLAIM_ITEM.set("minecraft:air \"quoted\"");
        TelreRenConfig.SPEC.save();
        TelreRenConfig.CLAIM_ITEM.set("minecraft:emerald");
        TelreRenConfig.SPEC.load(server);
        assertEquals("minecraft:air \"quoted\"", TelreRenConfig.CLAIM_ITEM.get());
        assertEquals(12, TelreRenConfig.MAX_CLAIMS.get());
    }

    @Test
    void aConfigFromTheOldFolderIsMovedBeforeLoading() throws IOException {
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/better_claim-server.toml"), "maxClaims = 7\n");
        TelreRenConfig.SPEC.load(new MinecraftServer(world));
        assertEquals(7, TelreRenConfig.MAX_CLAIMS.get());
    }
}

/*
 * Checks that settings an operator changes through ClaimAdminConfig.apply are read back by a new
 * server on the same world, and that a refused batch leaves both the live and the saved values
 * untouched.
 */
package dev.telreren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimPayment;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.loader.standin.StandInServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimAdminConfigTest {
    @TempDir
    Path world;
    private StandInServer standIn;
    private ServerPlayer alex;

    @BeforeEach
    void start() {
        standIn = new StandInServer(world, line -> { });
        alex = standIn.join("Alex", 8, 8);
        // Only the first player is made an operator; the second player, joined inside a test, is
        // not.
        standIn.server().getPlayerList().op(new NameAndId(alex.getUUID(), "Alex"));
    }

    @AfterEach
    void stop(@TempDir Path fresh) {
        standIn.stop();
        // Loads the config from an empty directory so values saved here do not reach the next
        // test.
        TelreRenConfig.SPEC.load(new MinecraftServer(fresh));
    }

    @Test
    void anOperatorsSettingsSurviveARestart() {
        assertEquals("updated", ClaimAdminConfig.apply(alex, Map.of("maxClaims", "7", "claimPayment", "item")));
        // Stopping and starting a new server on the same world directory forces the values to be
        // read back from disk.
        standIn.stop();
        standIn = new StandInServer(world, line -> { });
        assertEquals(7, TelreRenConfig.MAX_CLAIMS.get());
        assertEquals(ClaimPayment.Mode.ITEM, TelreRenConfig.CLAIM_PAYMENT.get());
    }

    @Test
    void aRefusedChangeSetsAndSavesNothing() {
        assertEquals("admin_only", ClaimAdminConfig.apply(standIn.join("Bob", 8, 8), Map.of("maxClaims", "7")));
        // A LinkedHashMap keeps maxClaims ahead of the bad claimRadius, so the test shows the
        // valid first entry is not applied on its own.
        var updates = new LinkedHashMap<String, String>();
        updates.put("maxClaims", "7");
        updates.put("claimRadius", "999");
        assertEquals("invalid", ClaimAdminConfig.apply(alex, updates), "the radius is at most 256");
        // 64 is the limit before any change.
        assertEquals(64, TelreRenConfig.MAX_CLAIMS.get(), "nothing of the batch is set");
        standIn.stop();
        standIn = new StandInServer(world, line -> { });
        assertEquals(64, TelreRenConfig.MAX_CLAIMS.get());
    }
}

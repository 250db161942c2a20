/*
 * Runs whole-server scenarios on a StandInServer over a temporary world folder. They cover the
 * start line and a modded player's three payloads, and the asynchronous player file writer
 * draining on ticks, then writing at once after stop. They also cover the login queue placing
 * joins over later ticks, a claim confirmed through the command printed in chat, and the mixin
 * preflight report. Printed lines go into a list, so assertions index them in the order the server
 * wrote them.
 */
package dev.telreren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import dev.telreren.claim.ClaimManager;
import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.PlayerListDataAccessor;
import dev.telreren.testing.ClaimMixinPreflight;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.fabricmc.loader.standin.StandInServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TelreRenStartTest {
    @Test
    void aPlayerJoinsGetsTheMapTicksAreHandledAndStopSaves(@TempDir Path world) throws IOException, InterruptedException {
        List<String> lines = new ArrayList<>();
        var standIn = new StandInServer(world, lines::add);
        var server = standIn.server();
        // The player list's storage is cast to AsyncPlayerStorage so the test can read how many
        // writes are still queued.
        var storage = (AsyncPlayerStorage) PlayerListDataAccessor.get(server.getPlayerList());
        ServerPlayer alex;
        try {
            assertEquals(List.of("Started better_claim in " + world), lines);
            alex = standIn.join("Alex", 8, 8);
            assertEquals("Alex joined the game", lines.get(1));
            // The map identity payload must carry the same id that ClaimManager holds for this
            // server.
            assertEquals("Alex << better_claim:map_identity ClaimMapIdentityPayload[worldId=" + ClaimManager.get(server).mapId() + "]", lines.get(2));
            assertTrue(lines.get(3).startsWith("Alex << better_claim:addon_catalog "), lines.get(3));
            assertTrue(lines.get(4).startsWith("Alex << better_claim:server_rules "), lines.get(4));
            standIn.join("Bea", 40, 40);
            assertEquals(List.of("Bea joined the game"), lines.subList(5, lines.size()), "a client without the mod gets no payloads");

            // The server tick handlers collect the player file writes that Bea's leaving queued, once they are written.
            standIn.leave("Bea");
            // Leaving queues at least one write, so the queue is known to be non-empty before the
            // polling loop starts.
            assertTrue(storage.telreRen$pendingWrites() > 0);
            // Polls for up to ten seconds (10_000_000_000 ns), ticking once about every
            // millisecond, because the writes finish off the server thread and only a tick
            // collects them.
            for (long end = System.nanoTime() + 10_000_000_000L; storage.telreRen$pendingWrites() > 0 && System.nanoTime() < end; ) {
                Thread.sleep(1);
                standIn.tick(1);
            }
            assertEquals(0, storage.telreRen$pendingWrites());
        } finally {
            standIn.stop();
        }
        assertTrue(Files.exists(world.resolve("level.dat")));
        assertTrue(Files.exists(world.resolve("data/better_claim/claims.dat")));
        // Alex never left, so his file shows that stopping the server saved the players still
        // online.
        Path alexData = world.resolve("playerdata/" + alex.getStringUUID() + ".dat");
        assertTrue(Files.exists(alexData));

        // The stop closed the player file writer: a later save is written at once.
        Files.delete(alexData);
        // A save through the player list after the stop must reach disk directly, leaving nothing
        // pending.
        PlayerListDataAccessor.get(server.getPlayerList()).save(alex);
        assertTrue(Files.exists(alexData));
        assertEquals(0, storage.telreRen$pendingWrites());
    }

    @Test
    void joiningPlayersArePlacedOnLaterTicksThroughTheLoginQueue(@TempDir Path world) {
        var standIn = new StandInServer(world, line -> { });
        try {
            for (String name : List.of("Ann", "Ben", "Cas", "Dee")) standIn.connect(name, 0, 0);
            var placed = standIn.server().getPlayerList().getPlayers();
            // Players joined through connect wait in the login queue, so none are placed before
            // the first tick.
            assertEquals(0, placed.size());
            int before = 0;
            // Runs at most 20 ticks and stops once all four are placed. At no more than two a
            // tick, four players need at least two ticks.
            for (int tick = 0; tick < 20 && before < 4; tick++) {
                standIn.tick(1);
                assertTrue(placed.size() - before <= 2, "at most two logins a tick");
                before = placed.size();
            }
            assertEquals(4, before);
        } finally {
            standIn.stop();
        }
    }

    @Test
    void aClaimIsConfirmedThroughThePrintedLink(@TempDir Path world) {
        List<String> lines = new ArrayList<>();
        var standIn = new StandInServer(world, lines::add);
        try {
            ServerPlayer alex = standIn.join("Alex", 0, 0);
            standIn.giveExperience("Alex", 500);
            standIn.command("Alex", "/telreren claim");
            // Takes the command inside the last line's "[Confirm](...)" link; the token is hex
            // digits and dashes, and the link must end the line.
            Matcher link = Pattern.compile("\\[Confirm]\\((/telreren confirm [0-9a-f-]+)\\)$").matcher(lines.getLast());
            assertTrue(link.find(), lines.getLast());
            standIn.command("Alex", link.group(1));
            // 600 ticks, thirty seconds at 20 ticks a second, let any waiting time pass before the
            // owner is checked.
            standIn.tick(600);
            assertEquals(alex.getStringUUID(), ClaimManager.get(standIn.server()).at(standIn.server().overworld(), 0, 0).owner);
        } finally {
            standIn.stop();
        }
    }

    @Test
    void theMixinPreflightAcceptsTheShippedConfig() throws IOException {
        // The preflight writes its report to this file in the working directory, and the finally
        // block removes it even if an assertion fails.
        Path result = Path.of("mixin-preflight-result.json");
        try {
            ClaimMixinPreflight.verify();
            var json = JsonParser.parseString(Files.readString(result)).getAsJsonObject();
            assertTrue(json.get("success").getAsBoolean());
            assertTrue(json.getAsJsonArray("targets").asList().stream()
                    .anyMatch(target -> target.getAsString().equals("net.minecraft.server.MinecraftServer")), json.toString());
        } finally {
            Files.deleteIfExists(result);
        }
    }
}

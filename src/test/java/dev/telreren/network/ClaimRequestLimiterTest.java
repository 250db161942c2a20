/*
 * Checks ClaimRequestLimiter's per-player budgets on a bare server and level. A player gets two
 * MAP requests per ten ticks, and ACTION requests have a budget of their own. Each player is
 * counted apart, and the window reopens after ten server ticks. transferPlayer carries a spent
 * budget over to a replacement player, and clear(server) resets every count.
 */
package dev.telreren.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ClaimRequestLimiterTest {
    @Test
    void mapRequestsAreLimitedPerWindowAndPerPlayer() {
        var server = new MinecraftServer();
        var level = new ServerLevel(server);
        var player = new ServerPlayer(level);
        var other = new ServerPlayer(level);
        assertTrue(ClaimRequestLimiter.allow(player, ClaimRequestLimiter.Kind.MAP));
        assertTrue(ClaimRequestLimiter.allow(player, ClaimRequestLimiter.Kind.MAP));
        assertFalse(ClaimRequestLimiter.allow(player, ClaimRequestLimiter.Kind.MAP), "two map requests in ten ticks");
        assertTrue(ClaimRequestLimiter.allow(player, ClaimRequestLimiter.Kind.ACTION), "actions have their own budget");
        assertTrue(ClaimRequestLimiter.allow(other, ClaimRequestLimiter.Kind.MAP));

        // The window is counted in server ticks, so ten tickServer calls reopen it.
        for (int tick = 0; tick < 10; tick++) server.tickServer(() -> true);
        assertTrue(ClaimRequestLimiter.allow(player, ClaimRequestLimiter.Kind.MAP), "the window reopens");

        // Together with the previous call, this uses both map requests of the reopened window. The
        // replacement therefore inherits an exhausted budget.
        ClaimRequestLimiter.allow(player, ClaimRequestLimiter.Kind.MAP);
        var replacement = new ServerPlayer(level);
        ClaimRequestLimiter.transferPlayer(player, replacement);
        assertFalse(ClaimRequestLimiter.allow(replacement, ClaimRequestLimiter.Kind.MAP), "a respawn keeps the budget");
        ClaimRequestLimiter.clear(server);
        assertTrue(ClaimRequestLimiter.allow(replacement, ClaimRequestLimiter.Kind.MAP));
    }
}

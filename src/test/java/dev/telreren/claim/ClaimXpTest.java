/*
 * Checks that ClaimXp treats XP as one total across levels. Credits and spends move the balance
 * and player.totalExperience together. Spend refuses overdrafts and negative amounts by returning
 * false and changing nothing, and credit rejects negatives by throwing.
 */
package dev.telreren.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ClaimXpTest {
    @Test
    void spendAndCreditKeepTheTotalAcrossLevels() {
        var player = new ServerPlayer(new ServerLevel(new MinecraftServer()));
        ClaimXp.credit(player, 1_000);
        assertEquals(1_000, ClaimXp.balance(player));
        assertTrue(ClaimXp.spend(player, 395));
        assertEquals(605, ClaimXp.balance(player));
        assertEquals(605, player.totalExperience);
        // 606 is one more than the 605 left after spending 395 of 1000.
        assertFalse(ClaimXp.spend(player, 606), "no overdraft");
        assertFalse(ClaimXp.spend(player, -1));
        assertEquals(605, ClaimXp.balance(player));
        assertThrows(IllegalArgumentException.class, () -> ClaimXp.credit(player, -5));
    }
}

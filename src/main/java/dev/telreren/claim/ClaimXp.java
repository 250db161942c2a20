/*
 * Turns a player's level and fractional progress into one integer point total, lets callers spend
 * or refund points against that total, and writes the result back as a level plus leftover points.
 * balance computes the total, and spend and credit adjust it before passing it to setBalance,
 * which searches for the level the new total reaches.
 */
package dev.telreren.claim;

import net.minecraft.server.level.ServerPlayer;

/** Preserves an integer total-XP ledger over Vanilla's level and fractional level progress. */
public final class ClaimXp {
    private ClaimXp() { }

    /**
     * Gives the total points needed to reach a level, using three quadratic pieces. For example,
     * level 16 gives 256+96=352 and level 17 gives (1445-1377+720)/2=394; negative levels count as
     * 0.
     */
    static long pointsAtLevel(int level) {
        double n = Math.max(0, level);
        return (long) (n <= 16.0 ? n * n + 6.0 * n
            : n <= 31.0 ? (5.0 * n * n - 81.0 * n + 720.0) / 2.0
            : (9.0 * n * n - 325.0 * n + 4440.0) / 2.0);
    }

    public static long balance(ServerPlayer player) {
        long base = pointsAtLevel(player.experienceLevel);
        int partial = Math.max(0, Math.round(player.experienceProgress * player.getXpNeededForNextLevel()));
        return base > Long.MAX_VALUE - partial ? Long.MAX_VALUE : base + partial;
    }

    static boolean spend(ServerPlayer player, int points) {
        long available = balance(player);
        if (points < 0 || available < points) return false;
        if (points == 0) return true;
        // Spending can only lower the total, so the current level is a safe upper bound for the
        // search.
        setBalance(player, available - points, Math.max(0, player.experienceLevel));
        return true;
    }

    static void credit(ServerPlayer player, int points) {
        if (points < 0) throw new IllegalArgumentException("Negative XP refund");
        long available = balance(player);
        setBalance(player, available > Long.MAX_VALUE - points ? Long.MAX_VALUE : available + points,
            Integer.MAX_VALUE);
    }

    private static void setBalance(ServerPlayer player, long remaining, int high) {
        int low = 0;
        while (low < high) {
            // Finds the highest level in [0, high] whose threshold fits within remaining. Rounding
            // middle up keeps low=middle from looping forever, and long math stops high near
            // Integer.MAX_VALUE from overflowing.
            int middle = (int) (low + ((long) high - low + 1L) / 2L);
            if (pointsAtLevel(middle) <= remaining) low = middle; else high = middle - 1;
        }

        player.setExperienceLevels(low);
        player.setExperiencePoints((int) Math.min(Integer.MAX_VALUE, remaining - pointsAtLevel(low)));
        player.totalExperience = (int) Math.min(Integer.MAX_VALUE, remaining);
    }
}

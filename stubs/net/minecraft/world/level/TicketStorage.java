// Stand-in for Minecraft's net.minecraft.world.level.TicketStorage: better_claim only names the type and its predicate.
package net.minecraft.world.level;

import net.minecraft.server.level.Ticket;

public class TicketStorage {
    @FunctionalInterface
    public interface TicketPredicate {
        boolean test(Ticket ticket, long chunkPos);
    }
}

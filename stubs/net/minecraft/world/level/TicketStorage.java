// Stand-in for Minecraft's net.minecraft.world.level.TicketStorage: the chunk tickets by packed chunk position.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;

public class TicketStorage {
    private final Long2ObjectOpenHashMap<List<Ticket>> tickets = new Long2ObjectOpenHashMap<>();

    public void addTicket(long chunkPos, Ticket ticket) { tickets.computeIfAbsent(chunkPos, ignored -> new ArrayList<>()).add(ticket); }

    /** Removes one ticket of the type and radius. */
    public void removeTicket(long chunkPos, TicketType type, int radius) {
        List<Ticket> held = tickets.get(chunkPos);
        if (held == null) return;
        for (int i = 0; i < held.size(); i++) {
            if (held.get(i).getType() == type && held.get(i).radius() == radius) {
                held.remove(i);
                break;
            }
        }
        if (held.isEmpty()) tickets.remove(chunkPos);
    }

    public List<Ticket> getTickets(long chunkPos) { return tickets.getOrDefault(chunkPos, List.of()); }

    /** One tick older; timed-out tickets go. */
    public void purgeStaleTickets(ChunkMap chunkMap) {
        for (List<Ticket> held : tickets.values()) held.forEach(Ticket::decreaseTicksLeft);
        removeTicketIf((ticket, chunkPos) -> ticket.isTimedOut(), tickets);
    }

    public void removeTicketIf(TicketPredicate predicate, Long2ObjectOpenHashMap<List<Ticket>> from) {
        var iterator = from.long2ObjectEntrySet().fastIterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            entry.getValue().removeIf(ticket -> predicate.test(ticket, entry.getLongKey()));
            if (entry.getValue().isEmpty()) iterator.remove();
        }
    }

    /** Whether a ticket's radius reaches the chunk. */
    public boolean reaches(long chunkPos) {
        for (var entry : tickets.long2ObjectEntrySet()) {
            long at = entry.getLongKey();
            int distance = Math.max(Math.abs((int) at - (int) chunkPos), Math.abs((int) (at >> 32) - (int) (chunkPos >> 32)));
            for (Ticket ticket : entry.getValue()) if (distance <= ticket.radius()) return true;
        }
        return false;
    }

    // The server closes: the stand-in drops every ticket.
    public void deactivateTicketsOnClosing() { tickets.clear(); }

    @FunctionalInterface
    public interface TicketPredicate {
        boolean test(Ticket ticket, long chunkPos);
    }
}

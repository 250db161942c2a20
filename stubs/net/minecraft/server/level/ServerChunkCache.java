// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: chunk tickets and the chunk map; a chunk is
// loaded while it holds a ticket.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final TicketStorage ticketStorage = new TicketStorage();
    private final Map<ChunkPos, LevelChunk> loaded = new HashMap<>();
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        chunkMap = new ChunkMap(level);
    }

    public TicketStorage getTicketStorage() { return ticketStorage; }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        ticketStorage.addTicket(pos.pack(), new Ticket(type, radius));
        chunkMap.updateLoaded(pos, true);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        ticketStorage.removeTicket(pos.pack(), type, radius);
        if (ticketStorage.getTickets(pos.pack()).isEmpty()) chunkMap.updateLoaded(pos, false);
    }

    /** How many tickets of the type the chunk holds. */
    public int ticketCount(TicketType type, ChunkPos pos) {
        return (int) ticketStorage.getTickets(pos.pack()).stream().filter(ticket -> ticket.getType() == type).count();
    }

    public LevelChunk getChunkNow(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        if (ticketStorage.getTickets(pos.pack()).isEmpty()) {
            loaded.remove(pos);
            return null;
        }
        return loaded.computeIfAbsent(pos, at -> new LevelChunk(level, at));
    }

    /**
     * The tickChunks argument is ignored here. The game's cache uses it to decide whether chunks
     * get ticked, while this stub only purges stale tickets and processes unloads.
     */
    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        ticketStorage.purgeStaleTickets(chunkMap);
        chunkMap.tick(hasTimeLeft);
    }

    public void save(boolean flush) { chunkMap.saveAllChunks(flush); }
}

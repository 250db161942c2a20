/*
 * Keeps short-lived, per-player records of chunk-operation previews that reported "ok", so a later
 * confirm request can be checked against what the player was shown. remember stores a preview
 * under the packet's option number. validate takes out a matching record, compares it with a
 * freshly computed preview and returns a status string. Both share the QUOTES map, and clear drops
 * all of a player's records.
 */
package dev.telreren.server;

import dev.telreren.network.ClaimActionPayload;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public final class ClaimMapQuotes {
    /**
     * A stored preview plus the request fields it was computed for; expires is the last server
     * tick at which it still counts.
     */
    private record Quote(ClaimOperations.Action action, String dimension, boolean serverClaims,
        List<ChunkPos> chunks, ClaimOperations.Preview preview, int expires) {
        boolean matches(ClaimOperations.Action requested, ClaimActionPayload packet, List<ChunkPos> requestedChunks) {
            return action == requested && dimension.equals(packet.dimension())
                && serverClaims == packet.serverClaims() && chunks.equals(requestedChunks);
        }
    }
    /**
     * Weak keys let a player's quotes go away once the player object is no longer reachable; each
     * inner map keeps insertion order, so the oldest quote is evicted first.
     */
    private static final Map<ServerPlayer, LinkedHashMap<Integer, Quote>> QUOTES = new WeakHashMap<>();
    private static final int MAX_QUOTES = 32;
    /**
     * At twenty ticks per second this is 1200 ticks, about one minute.
     */
    private static final int LIFETIME_TICKS = 60 * 20;
    private ClaimMapQuotes() {}

    /**
     * Sorting by x then z makes the list independent of packet order, so (2,1),(1,5) and
     * (1,5),(2,1) both become (1,5),(2,1) and compare equal in matches.
     */
    public static List<ChunkPos> positions(ClaimActionPayload packet) {
        return packet.chunks().stream().map(pos -> new ChunkPos(pos.x(), pos.z()))
            .sorted(Comparator.comparingInt(ChunkPos::x).thenComparingInt(ChunkPos::z)).toList();
    }

    /**
     * Preview and real variants map to the same operation, so a stored preview can match its later
     * confirmation.
     */
    public static ClaimOperations.Action action(ClaimActionPayload.Action action) {
        return switch (action) {
            case CLAIM, PREVIEW_CLAIM -> ClaimOperations.Action.CLAIM;
            case UNCLAIM, PREVIEW_UNCLAIM -> ClaimOperations.Action.UNCLAIM;
            case LOAD, PREVIEW_LOAD -> ClaimOperations.Action.LOAD;
            case UNLOAD, PREVIEW_UNLOAD -> ClaimOperations.Action.UNLOAD;
            default -> throw new IllegalArgumentException("Not a chunk operation");
        };
    }

    public static void remember(ServerPlayer player, ClaimActionPayload packet, List<ChunkPos> positions,
            ClaimOperations.Preview preview) {
        var quotes = QUOTES.computeIfAbsent(player, ignored -> new LinkedHashMap<>());
        int now = player.level().getServer().getTickCount();
        // Comparing by difference keeps the check correct if the tick counter wraps; a quote is
        // still valid on its expires tick itself.
        quotes.values().removeIf(quote -> now - quote.expires > 0);
        // A new preview for the same option always replaces the old one, even when the new one is
        // not stored.
        quotes.remove(packet.option());
        if (!preview.status().equals("ok")) return;
        while (quotes.size() >= MAX_QUOTES) quotes.pollFirstEntry();
        quotes.put(packet.option(), new Quote(action(packet.action()), packet.dimension(), packet.serverClaims(),
            List.copyOf(positions), preview, now + LIFETIME_TICKS));
    }

    public static String validate(ServerPlayer player, ClaimActionPayload packet, List<ChunkPos> positions,
            ClaimOperations.Preview current) {
        var quotes = QUOTES.get(player);
        var action = action(packet.action());
        Quote quote = null;
        // A non-empty value names the quote by option number; an unparseable number, an absent
        // quote, or one made for different chunks, dimension, action or server-claim mode all
        // yield "preview_changed".
        if (!packet.value().isEmpty()) {
            try {
                if (quotes != null) quote = quotes.remove(Integer.parseInt(packet.value()));
            } catch (NumberFormatException exception) {}
            if (quote == null || !quote.matches(action, packet, positions)) return "preview_changed";
        } else if (quotes != null) {
            Integer match = null;
            for (var entry : quotes.entrySet()) {
                if (entry.getValue().matches(action, packet, positions)) { match = entry.getKey(); break; }
            }
            if (match != null) quote = quotes.remove(match);
        }
        // With no quote the action was never previewed, so the current preview's status decides on
        // its own.
        if (quote == null) return current.status();
        if (player.level().getServer().getTickCount() - quote.expires > 0) return "confirmation_expired";
        if (!current.status().equals("ok")) return current.status();
        // Any difference between the preview that was shown and the current one blocks the action.
        return quote.preview.equals(current) ? "ok" : "preview_changed";
    }

    public static void clear(ServerPlayer player) { QUOTES.remove(player); }
}

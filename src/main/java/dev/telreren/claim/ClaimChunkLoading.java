/*
 * Keeps a bounded set of claim chunks force-loaded by placing chunk tickets, handling at most one
 * claim per server tick. refresh re-reads the config, trims each owner's loaders to the configured
 * maximum, releases loaders that are no longer valid and rebuilds the pending queue. tick then
 * takes the claim being prepared or the next pending one, holds a radius-0 preload ticket until
 * its chunk is present, and swaps it for a radius-2 active ticket. The active, pending and
 * preparing fields are shared by these methods, and queue keeps a claim out of pending while it is
 * active or being prepared.
 */
package dev.telreren.claim;

import dev.telreren.TelreRenConfig;
import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.api.v1.ClaimView;
import dev.telreren.network.ChunkLoaderStatePayload;
import dev.telreren.network.ClaimNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/** Bounded ticket orchestrator for persistent claim chunk loaders. */
public final class ClaimChunkLoading {
    /**
     * Each ticket type is one shared instance, and the suppliers return that same instance whether
     * a ticket is being added or removed.
     */
    private static final TicketType PRELOAD_TYPE = new TicketType(0L, 10);
    private static final TicketType ACTIVE_TYPE = new TicketType(0L, 14);
    private static final Supplier<TicketType> PRELOAD = () -> PRELOAD_TYPE;
    private static final Supplier<TicketType> ACTIVE = () -> ACTIVE_TYPE;
    /**
     * Registers both ticket types under the better_claim namespace in the built-in ticket type
     * registry.
     */
    public static void registerTypes() {
        Registry.register(BuiltInRegistries.TICKET_TYPE, Identifier.fromNamespaceAndPath("better_claim", "loader_preload"), PRELOAD_TYPE);
        Registry.register(BuiltInRegistries.TICKET_TYPE, Identifier.fromNamespaceAndPath("better_claim", "loader_active"), ACTIVE_TYPE);
    }
    private final MinecraftServer server;
    private final ClaimSavedData data;
    private final Set<ClaimEntry> active = new HashSet<>();
    /**
     * Insertion-ordered queue of claims waiting for a ticket; the set ignores duplicates, and tick
     * always takes from the front.
     */
    private final Set<ClaimEntry> pending = new LinkedHashSet<>();
    /**
     * The single claim whose chunk is loading under a preload ticket, or null when none is.
     */
    private ClaimEntry preparing;
    /**
     * Last config values seen by refresh; enabled stays null until the first refresh, which makes
     * that first call treat tickets as changed.
     */
    private Boolean enabled;
    private Boolean serverEnabled;
    /**
     * -1 means no limit has been read yet.
     */
    private int limit = -1;
    private int serverLimit = -1;
    private int ticks;
    private ClaimPayment claimPayment;
    private ClaimPayment loaderPayment;

    ClaimChunkLoading(MinecraftServer server, ClaimSavedData data) {
        this.server = server;
        this.data = data;
    }

    public boolean active(ClaimEntry claim) { return active.contains(claim); }

    public static boolean enabledFor(boolean serverClaim) {
        return serverClaim ? TelreRenConfig.SERVER_CHUNK_LOADING.get() : TelreRenConfig.CHUNK_LOADING.get();
    }

    /** Reconciles loader tickets and limits with live config changes. */
    public void refresh() {
        boolean next = TelreRenConfig.CHUNK_LOADING.get();
        boolean nextServer = TelreRenConfig.SERVER_CHUNK_LOADING.get();
        int maximum = TelreRenConfig.MAX_LOADERS.get();
        int serverMaximum = TelreRenConfig.MAX_SERVER_LOADERS.get();
        ClaimPayment nextClaims = ClaimPayment.claims();
        ClaimPayment nextLoaders = ClaimPayment.loaders();
        boolean ticketsChanged = enabled == null || enabled != next || serverEnabled != nextServer
                || limit != maximum || serverLimit != serverMaximum;
        // When nothing changed the call ends here; a change in payment settings alone skips the
        // ticket work below but still resends loader state to players.
        if (!ticketsChanged && nextClaims.equals(claimPayment) && nextLoaders.equals(loaderPayment)) return;
        enabled = next; serverEnabled = nextServer; limit = maximum; serverLimit = serverMaximum;
        claimPayment = nextClaims; loaderPayment = nextLoaders;
        List<ClaimEntry> changed = new ArrayList<>();
        if (ticketsChanged) {
            Map<String, Integer> counts = new HashMap<>();
            // Sorting by dimension, then x, then z makes the trim repeatable: with a limit of 2
            // and three loaders for one owner, the third in that order loses force loading. Server
            // claims are exempt when the server limit is 0, but for player claims a limit of 0
            // switches off every loader, because the first count is already 1.
            for (ClaimEntry c : data.loaders().stream()
                    .sorted(Comparator.comparing((ClaimEntry c) -> c.dimension).thenComparingInt(c -> c.x)
                            .thenComparingInt(c -> c.z)).toList()) {
                int ownerLimit = c.isServerClaim() ? serverMaximum : maximum;
                if ((c.isServerClaim() && ownerLimit == 0)
                        || counts.merge(c.owner, 1, Integer::sum) <= ownerLimit) continue;
                data.setForceLoaded(c, false);
                changed.add(c);
            }
            // Iterates a copy because release removes entries from active.
            for (ClaimEntry c : List.copyOf(active)) if (!enabledFor(c.isServerClaim()) || !c.forceLoaded) release(c);
            if (preparing != null && !valid(preparing)) release(preparing);
            // Pending is rebuilt from every loader; queue skips disabled, active and preparing
            // ones.
            pending.clear();
            for (ClaimEntry c : data.loaders()) queue(c);
        }
        if (!changed.isEmpty() && ClaimAccessApi.hasChangeListeners()) {
            ClaimAccessApi.publishChange(
                    ClaimAccessApi.Change.UPDATED, changed.stream().map(ClaimView::from).toList());
        }
        // Each online player receives their own loader count.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ClaimNetwork.sendToPlayer(player, ChunkLoaderStatePayload.current(data.loaderCount(player.getUUID().toString())));
        }
    }

    public void tick() {
        // Refreshes on the first tick and then on every 20th tick.
        if (enabled == null || ++ticks % 20 == 0) refresh();
        ClaimEntry c = preparing;
        if (c == null) {
            if (pending.isEmpty()) return;
            Iterator<ClaimEntry> iterator = pending.iterator();
            c = iterator.next();
            iterator.remove();
        }
        if (!valid(c)) { release(c); return; }
        ServerLevel level = level(c);
        if (level == null) { release(c); return; }
        // While the chunk is missing, only the first pass adds the preload ticket; later ticks
        // return here without touching pending until the chunk appears.
        if (level.getChunkSource().getChunkNow(c.x, c.z) == null) {
            if (preparing == null) {
                preparing = c;
                level.getChunkSource().addTicketWithRadius(PRELOAD.get(), new ChunkPos(c.x, c.z), 0);
            }
            return;
        }
        // The active ticket is added before clearPreparing removes the preload ticket.
        level.getChunkSource().addTicketWithRadius(ACTIVE.get(), new ChunkPos(c.x, c.z), 2);
        active.add(c);
        clearPreparing();
    }

    private boolean valid(ClaimEntry c) {
        // The identity comparison requires the entry stored at that position to be this exact
        // object, so a replaced or removed claim counts as invalid.
        return enabledFor(c.isServerClaim()) && c.forceLoaded && data.at(c.dimension, c.x, c.z) == c;
    }

    private void clearPreparing() {
        if (preparing == null) return;
        ServerLevel level = level(preparing);
        if (level != null) {
            level.getChunkSource().removeTicketWithRadius(PRELOAD.get(), new ChunkPos(preparing.x, preparing.z), 0);
        }
        preparing = null;
    }

    /**
     * Clears the queue and any preload ticket; active tickets are left in place.
     */
    public void stop() { clearPreparing(); pending.clear(); }

    /** Adds a known loader without forcing a full scan. */
    void queue(ClaimEntry claim) {
        if (enabledFor(claim.isServerClaim()) && claim.forceLoaded && !active.contains(claim) && preparing != claim) pending.add(claim);
    }

    /** Releases one active loader immediately, including a generating preload ticket. */
    void release(ClaimEntry claim) {
        pending.remove(claim);
        if (preparing == claim) clearPreparing();
        // The active ticket is removed only if the claim was active; with no level loaded, the
        // claim still leaves the active set.
        if (active.remove(claim)) {
            ServerLevel level = level(claim);
            if (level != null) level.getChunkSource()
                    .removeTicketWithRadius(ACTIVE.get(), new ChunkPos(claim.x, claim.z), 2);
        }
    }

    private ServerLevel level(ClaimEntry c) {
        // Builds the dimension key from the stored string; getLevel returns null when no such
        // level is loaded.
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(c.dimension)));
    }
}

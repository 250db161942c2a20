/*
 * Runs chunk claim, unclaim, force-load and unload requests as a two-step preview and
 * confirmation. preview works out the status, cost, resulting count and a per-chunk owner
 * fingerprint. prepare stores that preview under a random token in a per-player map that holds at
 * most one pending request per player. confirm runs only while the token matches, before expiry
 * and in the same dimension. It previews again and calls execute only if the new preview equals
 * the stored one, so any change in cost, count or chunk ownership in between stops the operation.
 */
package dev.telreren.server;

import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.network.ClaimNetwork;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public final class ClaimOperations {
    public enum Action { CLAIM, UNCLAIM, LOAD, UNLOAD }

    public record Preview(String status, int cost, int after, ClaimPayment payment, List<String> targets) {
        /**
         * Copying the list keeps record equality in confirm stable if the caller later changes its
         * list.
         */
        public Preview { targets = List.copyOf(targets); }
    }
    public record Pending(String token, String dimension, Action action, List<ChunkPos> chunks,
        boolean serverClaims, Preview preview, int expires) {}

    /**
     * A new prepare call replaces the player's previous request. The weak keys let an entry go
     * once the player object is no longer referenced.
     */
    private static final Map<ServerPlayer, Pending> PENDING = new WeakHashMap<>();
    private ClaimOperations() {}

    public static Preview preview(ServerPlayer player, Action action, List<ChunkPos> chunks, boolean serverClaims) {
        var manager = ClaimManager.get(player.level().getServer());
        boolean loading = action == Action.LOAD || action == Action.UNLOAD;
        boolean add = action == Action.CLAIM || action == Action.LOAD;
        // Server claims, unclaims and unloads are free. Claims use claim pricing and loads use
        // loader pricing.
        var payment = serverClaims ? ClaimPayment.FREE
            : action == Action.CLAIM ? ClaimPayment.claims() : action == Action.LOAD ? ClaimPayment.loaders() : ClaimPayment.FREE;
        UUID owner = ClaimManager.owner(player, serverClaims);
        int before = loading ? manager.loaderCount(owner) : manager.count(owner);
        // For player claims, the safety manager's pending chunks count as already claimed.
        if (!loading && !serverClaims) before += manager.safety().pendingChunks(player);
        // The scope checks run first; the manager's own preview is asked only when they pass.
        String status = validateScope(player, chunks, serverClaims);
        if (status.equals("ok")) {
            status = loading ? manager.previewLoading(player, chunks, add, serverClaims)
                : add ? manager.previewClaim(player, chunks, serverClaims) : manager.previewUnclaim(player, chunks);
        }
        // Each chunk gets "owner:area:forceLoaded", or an empty string when unclaimed. This list
        // takes part in the equality check in confirm.
        var targets = chunks.stream().map(pos -> {
            var claim = manager.at(player.level(), pos.x(), pos.z());
            return claim == null ? "" : claim.owner + ":" + claim.area + ":" + claim.forceLoaded();
        }).toList();
        // The count after is floored at zero. For example, with 3 before and 5 chunks unclaimed it
        // is 0, not -2.
        return new Preview(status, payment.total(before, chunks.size()),
            Math.max(0, before + (add ? chunks.size() : -chunks.size())), payment, targets);
    }

    public static String execute(ServerPlayer player, Action action, List<ChunkPos> chunks, boolean serverClaims) {
        String scope = validateScope(player, chunks, serverClaims);
        // execute checks the scope again, because it can be called without a preview.
        if (!scope.equals("ok")) return scope;
        var manager = ClaimManager.get(player.level().getServer());
        return switch (action) {
            case CLAIM -> manager.claimBatchStatus(player, chunks, serverClaims);
            case UNCLAIM -> manager.unclaimBatchStatus(player, chunks);
            case LOAD, UNLOAD -> manager.setLoading(player, chunks, action == Action.LOAD, serverClaims);
        };
    }

    private static String validateScope(ServerPlayer player, List<ChunkPos> chunks, boolean serverClaims) {
        if (serverClaims && !ClaimManager.isAdmin(player)) return "admin_only";
        // Allows 1 to 64 chunks, with no duplicates; a duplicate makes the set smaller than the
        // list.
        if (chunks.isEmpty() || chunks.size() > 64 || new HashSet<>(chunks).size() != chunks.size()) return "invalid";
        var manager = ClaimManager.get(player.level().getServer());
        for (var pos : chunks) {
            // Each chunk must lie within MAX_VIEW_DISTANCE chunks of the player on both axes, a
            // square, not a circle. The differences are taken as longs.
            if (Math.abs((long) pos.x() - player.chunkPosition().x()) > ClaimNetwork.MAX_VIEW_DISTANCE
                || Math.abs((long) pos.z() - player.chunkPosition().z()) > ClaimNetwork.MAX_VIEW_DISTANCE) return "too_far";
            var claim = manager.at(player.level(), pos.x(), pos.z());
            // One request cannot touch both server claims and player claims.
            if (claim != null && claim.isServerClaim() != serverClaims) return "owner_scope";
        }
        return "ok";
    }

    public static Pending prepare(ServerPlayer player, Action action, List<ChunkPos> chunks, boolean serverClaims) {
        var preview = preview(player, action, chunks, serverClaims);
        // The old request is dropped even when the new preview fails, so a failed prepare leaves
        // nothing to confirm.
        PENDING.remove(player);
        if (!preview.status().equals("ok")) return null;
        var pending = new Pending(UUID.randomUUID().toString(), player.level().dimension().identifier().toString(),
            action, List.copyOf(chunks), serverClaims, preview, player.level().getServer().getTickCount() + 1200);
        PENDING.put(player, pending);
        return pending;
    }

    public static Pending pending(ServerPlayer player) { return PENDING.get(player); }
    public static String confirm(ServerPlayer player, String token) {
        var pending = PENDING.get(player);
        // A wrong token leaves the stored request in place. A matching token removes it, so each
        // token can be confirmed only once.
        if (pending == null || !pending.token().equals(token)) return "confirmation_expired";
        PENDING.remove(player);
        if (player.level().getServer().getTickCount() - pending.expires() > 0
                || !pending.dimension().equals(player.level().dimension().identifier().toString())) {
            return "confirmation_expired";
        }
        var current = preview(player, pending.action(), pending.chunks(), pending.serverClaims());
        if (!current.status().equals("ok")) return current.status();
        // Record equality compares the status, cost, count after, payment and targets.
        if (!current.equals(pending.preview())) return "preview_changed";
        return execute(player, pending.action(), pending.chunks(), pending.serverClaims());
    }
    public static void clear(ServerPlayer player) { PENDING.remove(player); }
}

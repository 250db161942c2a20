/*
 * Runs the claims of one server, with one instance per server built lazily in a weak map. The
 * constructor loads the saved claim data from the overworld and builds the helpers that share it:
 * claim rent, loader rent, sharing, chunk loading and safety delays. Claiming goes from the
 * preview checks through payment, or through a delayed reservation, to `create`. Unclaiming and
 * rent expiry go through `remove`. Every in-place edit of an area ends in `updated`, which marks
 * the data dirty, syncs rent protection copies and notifies change listeners. Permission checks
 * first look at the claim, then at a rent reservation's kept protection, then apply server modes,
 * addon providers and the claim's own rights in that order.
 */
package dev.telreren.claim;

import dev.telreren.TelreRenConfig;
import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.api.v1.ClaimAccessResult;
import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.api.v1.ClaimView;
import dev.telreren.network.ClaimNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/** The claims of one server: look-ups, claim actions and area edits over the live saved data. */
public final class ClaimManager {
    /**
     * Keyed weakly by server, so a server that is no longer referenced elsewhere can drop its
     * manager; `clear` removes it explicitly.
     */
    private static final Map<MinecraftServer, ClaimManager> MANAGERS = new WeakHashMap<>();
    /**
     * Limit on area names after stripping; `MAX_TITLE` applies to titles, and `MAX_TEXT` to
     * subtitles and addon setting values.
     */
    private static final int MAX_NAME = 32;
    private static final int MAX_TEXT = 96;
    private static final int MAX_TITLE = 64;

    private final MinecraftServer server;
    private final ClaimSavedData data;
    private final ClaimSafety safety;
    private final ClaimRent rent;
    private final ClaimRent loaderRent;
    private final ClaimSharing sharing;
    private final ClaimChunkLoading chunkLoading;
    /**
     * Cache for `resolvedServerRules`: the rules instance and explosion flag the cached result was
     * built from, and that result.
     */
    private ClaimServerRules resolvedFrom;
    private boolean resolvedExplosions;
    private ClaimServerRules resolved;

    private ClaimManager(MinecraftServer server) {
        this.server = server;
        // The data files are prepared before the saved data is fetched from the overworld's
        // storage, which loads or creates it.
        ClaimDataFiles.prepare(server.getWorldPath(LevelResource.ROOT).resolve("data"));
        this.data = server.overworld().getDataStorage().computeIfAbsent(ClaimSavedData.TYPE);
        this.rent = new ClaimRent(server, this, data);
        this.loaderRent = new ClaimRent(server, this, data, ClaimRentType.LOADERS);
        this.sharing = new ClaimSharing(this, server);
        this.chunkLoading = new ClaimChunkLoading(server, data);
        this.safety = new ClaimSafety(server, this, data);
    }

    /**
     * Synchronized with `clear`, so two callers never build two managers for one server.
     */
    public static synchronized ClaimManager get(MinecraftServer server) {
        return MANAGERS.computeIfAbsent(server, ClaimManager::new);
    }

    public static synchronized void clear(MinecraftServer server) {
        MANAGERS.remove(server);
    }

    public ClaimSafety safety() { return safety; }
    public ClaimRent rent() { return rent; }
    public ClaimRent loaderRent() { return loaderRent; }
    public ClaimRent rent(ClaimRentType type) { return type.loaders() ? loaderRent : rent; }
    public ClaimSharing sharing() { return sharing; }
    public ClaimChunkLoading chunkLoading() { return chunkLoading; }
    public UUID mapId() { return data.mapId(); }

    /**
     * An admin is anyone with the gamemaster command permission, whatever the bypass setting.
     */
    public static boolean isAdmin(ServerPlayer player) {
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * Bypass needs both the `operatorBypass` setting and admin permission.
     */
    public static boolean hasAdminBypass(ServerPlayer player) {
        return TelreRenConfig.ADMIN_BYPASS.get() && isAdmin(player);
    }

    /**
     * Server claims share one fixed owner id instead of a player UUID.
     */
    public static UUID owner(ServerPlayer player, boolean serverClaims) {
        return serverClaims ? ClaimEntry.SERVER_OWNER : player.getUUID();
    }

    /**
     * The dimension key used throughout the saved data, for example `minecraft:overworld`.
     */
    private static String dimension(Level level) {
        return level.dimension().identifier().toString();
    }

    public ClaimEntry at(Level level, int cx, int cz) { return data.at(dimension(level), cx, cz); }
    public ClaimEntry at(String dimension, int cx, int cz) { return data.at(dimension, cx, cz); }

    /** The claim, or the protection kept for a claim released by rent until its recovery deadline. */
    public ClaimEntry protectionAt(Level level, int cx, int cz) {
        ClaimEntry claim = at(level, cx, cz);
        if (claim != null) return claim;
        // No live claim: a chunk released by rent still counts as protected while its recovery
        // reservation lasts.
        ClaimRentEvents.Reservation reservation = rent.reservationAt(dimension(level), cx, cz);
        return reservation == null ? null : reservation.protection();
    }

    public List<ClaimEntry> nearby(Level level, int cx, int cz, int radius) { return data.nearby(dimension(level), cx, cz, radius); }
    public ClaimEntry areaRepresentative(String dimension, String owner, String area) { return data.areaRepresentative(dimension, owner, area); }
    public int areaSize(ClaimEntry claim) { return data.areaSize(claim); }
    public int count(UUID owner) { return data.count(owner.toString()); }
    public int loaderCount(UUID owner) { return data.loaderCount(owner.toString()); }
    public ClaimServerRules serverRules() { return data.serverRules(); }

    /**
     * Yields one representative entry per area, keeping only the areas whose owner string matches.
     */
    public Stream<ClaimEntry> ownedAreas(ServerPlayer player, boolean serverClaims) {
        String owner = owner(player, serverClaims).toString();
        return data.areaRepresentatives().filter(claim -> claim.owner.equals(owner));
    }

    public Stream<ClaimEntry> manageableAreas(ServerPlayer player) {
        return data.areaRepresentatives().filter(claim -> mayManage(player, claim));
    }

    /**
     * The owner, or an admin on a server claim, is `OWNER`. Otherwise the first matching member
     * entry decides, and anyone else is `VISITOR`.
     */
    public ClaimRole role(ServerPlayer player, ClaimEntry claim) {
        String id = player.getStringUUID();
        if (claim.owner.equals(id) || claim.isServerClaim() && isAdmin(player)) return ClaimRole.OWNER;
        return claim.members.stream().filter(member -> member.id().equals(id))
                .map(ClaimEntry.Member::role).findFirst().orElse(ClaimRole.VISITOR);
    }

    public boolean mayManage(ServerPlayer player, ClaimEntry claim) {
        ClaimRole role = role(player, claim);
        return role == ClaimRole.OWNER || role == ClaimRole.MANAGER || hasAdminBypass(player);
    }

    /**
     * Managers may not manage other managers; only owners, or admins with bypass, may.
     */
    public boolean mayManageManagers(ServerPlayer player, ClaimEntry claim) {
        return role(player, claim) == ClaimRole.OWNER || hasAdminBypass(player);
    }

    /**
     * Decision order: unclaimed and unprotected chunks allow everything; PvP follows only the area
     * rule; admin bypass allows; a forced server mode other than `OWNER` decides by itself; an
     * addon provider's non-`PASS` answer decides; otherwise the claim's own rights for the player
     * and role decide.
     */
    public boolean may(ServerPlayer player, ServerLevel level, int cx, int cz, ClaimPermission permission) {
        ClaimEntry claim = protectionAt(level, cx, cz);
        if (claim == null) return true;
        // PvP holds alike for everyone in the area: the server's forced mode, else the area's PvP rule
        if (permission == ClaimPermission.PVP) return resolvedServerRules().allows(claim, ClaimRule.PVP);
        if (hasAdminBypass(player)) return true;
        // A forced server mode beats addon providers, roles, groups and people
        ClaimServerRules.Mode mode = serverRules().permissionMode(permission);
        if (mode != ClaimServerRules.Mode.OWNER) return mode == ClaimServerRules.Mode.ALLOW;
        ClaimAccessApi.Decision decision = ClaimAccessApi.hasProviders()
                ? ClaimAccessApi.providerDecision(player, ClaimView.from(claim), permission) : ClaimAccessApi.Decision.PASS;
        if (decision != ClaimAccessApi.Decision.PASS) return decision == ClaimAccessApi.Decision.ALLOW;
        return claim.allows(player.getStringUUID(), role(player, claim), permission);
    }

    public boolean rule(ServerLevel level, BlockPos pos, ClaimRule rule) {
        // An arithmetic right shift by 4 turns block coordinates into chunk coordinates and rounds
        // negatives down: x = 33 gives 2, and x = -1 gives -1.
        ClaimEntry claim = protectionAt(level, pos.getX() >> 4, pos.getZ() >> 4);
        return claim == null || resolvedServerRules().allows(claim, rule);
    }

    /**
     * Unknown keys and wrong kinds are refused, and positions outside protection are allowed. A
     * null player is judged as a visitor with an empty id and no bypass.
     */
    public ClaimAccessResult addonAccess(ServerPlayer player, ServerLevel level, BlockPos pos, Identifier key,
                                         ClaimAddonSetting.Kind kind) {
        ClaimAddonSetting definition = ClaimAddonRegistry.get(key.toString());
        if (definition == null) return new ClaimAccessResult(false, ClaimAccessResult.Reason.UNKNOWN_SETTING);
        if (definition.kind() != kind) return new ClaimAccessResult(false, ClaimAccessResult.Reason.WRONG_KIND);
        ClaimEntry claim = protectionAt(level, pos.getX() >> 4, pos.getZ() >> 4);
        if (claim == null) return new ClaimAccessResult(true, ClaimAccessResult.Reason.OUTSIDE_CLAIM);
        return ClaimAddonAccess.evaluate(definition, serverRules(), claim.policy,
                player == null ? "" : player.getStringUUID(),
                player == null ? ClaimRole.VISITOR : role(player, claim), player != null && hasAdminBypass(player));
    }

    /** The server rules with the legacy explosion setting applied; the same instance while neither changes. */
    public ClaimServerRules resolvedServerRules() {
        ClaimServerRules rules = serverRules();
        boolean explosions = TelreRenConfig.PROTECT_EXPLOSIONS.get();
        // The rules are compared by reference, so replacing the rules object rebuilds the cache
        // even when the contents are equal.
        if (resolved == null || rules != resolvedFrom || resolvedExplosions != explosions) {
            resolvedFrom = rules;
            resolvedExplosions = explosions;
            resolved = rules.resolved();
        }
        return resolved;
    }

    /**
     * Returns the name only for online players; an offline player or an id that isn't a UUID gives
     * the fallback.
     */
    public String playerName(String id, String fallback) {
        try {
            ServerPlayer online = server.getPlayerList().getPlayer(UUID.fromString(id));
            return online == null ? fallback : online.getGameProfile().name();
        } catch (IllegalArgumentException notUuid) {
            return fallback;
        }
    }

    public String previewClaim(ServerPlayer player, List<ChunkPos> chunks, boolean serverClaims) {
        String status = claimable(player, chunks, serverClaims);
        if (!status.equals("ok") || serverClaims) return status;
        // Pending reservations count as owned, so the price and limit checks see chunks that are
        // already paid for but not yet claimed.
        int owned = count(player.getUUID()) + safety.pendingChunks(player);
        return ClaimPayment.claims().check(player, owned, chunks.size());
    }

    /**
     * Returns the first failing status key, or `ok`. The keys double as message names through
     * `message`.
     */
    private String claimable(ServerPlayer player, List<ChunkPos> chunks, boolean serverClaims) {
        String dimension = dimension(player.level());
        String owner = owner(player, serverClaims).toString();
        if (!serverClaims) {
            // Combat, rent and later the limit, queue and adjacency checks apply to player claims
            // only.
            if (safety.combatSeconds(player) > 0) return "combat_locked";
            String rentStatus = rent.claimStatus(player, chunks.size());
            if (!rentStatus.equals("ok")) return rentStatus;
        }
        int radius = TelreRenConfig.CLAIM_RADIUS.get();
        for (ChunkPos pos : chunks) {
            if (data.at(dimension, pos.x(), pos.z()) != null) return "already_claimed";
            ClaimRentEvents.Reservation recovery = rent.reservationAt(dimension, pos.x(), pos.z());
            // A chunk under another owner's rent recovery, or held by a safety reservation, cannot
            // be claimed. The owner's own recovery chunks stay claimable.
            if (recovery != null && !recovery.owner().equals(owner) || safety.reserved(dimension, pos.x(), pos.z())) {
                return "chunk_reserved";
            }
            // The distance is worked out in `long`, so the subtraction cannot overflow. With
            // radius 2 and the player in chunk x 10, chunk x 13 gives 3 > 2, so the result is
            // `too_far`.
            if (!serverClaims && radius > 0 && (Math.abs((long) pos.x() - player.chunkPosition().x()) > radius
                    || Math.abs((long) pos.z() - player.chunkPosition().z()) > radius)) return "too_far";
        }
        // Server claims skip limits, queues and adjacency once the per-chunk checks pass.
        if (serverClaims) return "ok";
        // The queue limits matter only while claims are delayed through reservations.
        if (TelreRenConfig.CLAIM_DELAY.get() > 0 && (safety.pendingBatches(player) >= ClaimSafety.MAX_BATCHES
                || safety.pendingChunks(player) + chunks.size() > ClaimSafety.MAX_CHUNKS)) return "reservation_queue_full";
        if (overLimit(count(player.getUUID()) + safety.pendingChunks(player) + chunks.size())) {
            return "limit";
        }
        // A player's first claim in a dimension may be placed anywhere; after that, each batch
        // must connect.
        if (TelreRenConfig.REQUIRE_ADJACENT.get() && data.count(dimension, owner) > 0
                && !connected(dimension, owner, chunks)) return "adjacent";
        return "ok";
    }

    /** A claim limit of 0 leaves ownership unlimited. */
    private static boolean overLimit(int chunks) {
        // With a limit of 64, 60 owned chunks plus 2 pending plus 3 new make 65, which is over the
        // limit.
        int limit = TelreRenConfig.MAX_CLAIMS.get();
        return limit > 0 && chunks > limit;
    }

    /** Whether every chunk of the batch reaches an existing claim of the owner through the batch. */
    private boolean connected(String dimension, String owner, List<ChunkPos> chunks) {
        // Each pass removes batch chunks that touch one of the owner's claims or a batch chunk
        // already removed, so connection spreads outward. The loop ends when a pass removes
        // nothing. With a claim at (0,0) and the batch (1,0), (2,0), (5,5), the chunk (5,5) is
        // never removed, so the result is false. An empty batch passes at once.
        Set<ChunkPos> left = new HashSet<>(chunks);
        boolean changed = true;
        while (changed && !left.isEmpty()) {
            changed = left.removeIf(pos -> neighbours(pos).stream().anyMatch(next -> {
                ClaimEntry claim = data.at(dimension, next.x(), next.z());
                return claim != null && claim.owner.equals(owner) || chunks.contains(next) && !left.contains(next);
            }));
        }
        return left.isEmpty();
    }

    /**
     * Only the four edge neighbours count; diagonal chunks do not connect.
     */
    private static List<ChunkPos> neighbours(ChunkPos pos) {
        return List.of(new ChunkPos(pos.x() + 1, pos.z()), new ChunkPos(pos.x() - 1, pos.z()),
                new ChunkPos(pos.x(), pos.z() + 1), new ChunkPos(pos.x(), pos.z() - 1));
    }

    public String claimBatchStatus(ServerPlayer player, List<ChunkPos> chunks) { return claimBatchStatus(player, chunks, false); }

    public String claimBatchStatus(ServerPlayer player, List<ChunkPos> chunks, boolean serverClaims) {
        String status = previewClaim(player, chunks, serverClaims);
        if (!status.equals("ok")) return status;
        // With a claim delay, payment and claiming are handed to the safety reservation, and its
        // status is returned as it stands.
        if (!serverClaims && TelreRenConfig.CLAIM_DELAY.get() > 0) return safety.reserve(player, chunks);
        if (!serverClaims) {
            // Pending reservations count toward the price, as in the preview
            int owned = count(player.getUUID()) + safety.pendingChunks(player);
            // Payment is taken before `create`, so a failed payment creates nothing.
            status = ClaimPayment.claims().spend(player, owned, chunks.size());
            if (!status.equals("ok")) return status;
        }
        create(player, dimension(player.level()), chunks, serverClaims);
        return "claimed";
    }

    /** Completes a paid reservation once its delay is over: the chunks are checked again, then claimed. */
    String completeReservation(ServerPlayer player, String dimension, List<ChunkPos> chunks) {
        if (!dimension.equals(dimension(player.level()))) return "wrong_dimension";
        String owner = player.getStringUUID();
        for (ChunkPos pos : chunks) {
            if (data.at(dimension, pos.x(), pos.z()) != null) return "already_claimed";
            ClaimRentEvents.Reservation recovery = rent.reservationAt(dimension, pos.x(), pos.z());
            if (recovery != null && !recovery.owner().equals(owner)) return "chunk_reserved";
        }
        if (overLimit(count(player.getUUID()) + chunks.size())) return "limit";
        create(player, dimension, chunks, false);
        return "claimed";
    }

    /**
     * Builds one entry per chunk, marks the data dirty once, and updates the owner's claim rent.
     */
    private void create(ServerPlayer player, String dimension, List<ChunkPos> chunks, boolean serverClaims) {
        String owner = owner(player, serverClaims).toString();
        String ownerName = serverClaims ? "Server" : player.getGameProfile().name();
        List<ClaimView> created = new ArrayList<>();
        // The selection becomes one area: the owner's area it touches, else a new one
        ClaimEntry joined = null;
        // `joined` becomes the first adjacent claim of the same owner that is found, so the new
        // chunks take that area's protection and join it.
        for (ChunkPos pos : chunks) {
            for (ChunkPos next : neighbours(pos)) {
                ClaimEntry neighbour = data.at(dimension, next.x(), next.z());
                if (joined == null && neighbour != null && neighbour.owner.equals(owner)) joined = neighbour;
            }
        }
        for (ChunkPos pos : chunks) {
            ClaimRentEvents.Reservation recovery = rent.reservationAt(dimension, pos.x(), pos.z());
            // A chunk being reclaimed from the owner's own rent recovery gets its old protection
            // back instead of the joined area's.
            ClaimEntry template = recovery != null && recovery.owner().equals(owner) ? recovery.protection() : joined;
            // With nothing to copy, the first chunk starts as a fresh entry with the default
            // member rights, and the next chunks copy it through `joined`.
            ClaimEntry claim = template == null
                    ? new ClaimEntry(dimension, pos.x(), pos.z(), owner, ownerName, "", 0,
                            ClaimPermission.defaultMemberRights(), "", List.of(), Map.of(), false, "", "")
                    : ClaimRentEvents.copyProtection(template, pos.x(), pos.z());
            if (joined == null) joined = claim;
            // Clears the recovery reservation, so the chunk is no longer protected through
            // `protectionAt` twice.
            if (recovery != null) rent.reclaimed(dimension, pos.x(), pos.z());
            data.addClaim(claim);
            created.add(ClaimView.from(claim));
        }
        data.setDirty();
        rent.changed(owner);
        if (ClaimAccessApi.hasChangeListeners()) ClaimAccessApi.publishChange(ClaimAccessApi.Change.CREATED, created);
    }

    public String previewUnclaim(ServerPlayer player, List<ChunkPos> chunks) {
        String dimension = dimension(player.level());
        // Every chunk must be claimed and owned by the player; an admin may unclaim server claims
        // only. Admin bypass does not allow removing other players' claims.
        if (safety.combatSeconds(player) > 0) return "combat_locked";
        for (ChunkPos pos : chunks) {
            ClaimEntry claim = data.at(dimension, pos.x(), pos.z());
            if (claim == null) return "unclaimed";
            if (!claim.owner.equals(player.getStringUUID()) && !(claim.isServerClaim() && isAdmin(player))) return "not_owner";
        }
        return "ok";
    }

    public String unclaimBatchStatus(ServerPlayer player, List<ChunkPos> chunks) {
        String status = previewUnclaim(player, chunks);
        if (!status.equals("ok")) return status;
        String dimension = dimension(player.level());
        remove(chunks.stream().map(pos -> data.at(dimension, pos.x(), pos.z())).toList());
        return "removed";
    }

    /**
     * Each claim's loader is released before the entry leaves the data. Area invitations close
     * once the last chunk of the area is gone. Both rent kinds are recalculated once for each
     * distinct owner.
     */
    private void remove(List<ClaimEntry> claims) {
        for (ClaimEntry claim : claims) {
            chunkLoading.release(claim);
            data.removeClaim(claim);
            if (data.areaSize(claim) == 0) sharing.closeAreaInvitations(claim);
        }
        data.setDirty();
        claims.stream().map(claim -> claim.owner).distinct().forEach(owner -> {
            rent.changed(owner);
            loaderRent.changed(owner);
        });
        if (ClaimAccessApi.hasChangeListeners()) {
            ClaimAccessApi.publishChange(ClaimAccessApi.Change.REMOVED, claims.stream().map(ClaimView::from).toList());
        }
    }

    /** Removes an owner's claims whose rent ran out, keeping their protection until the recovery deadline. */
    int expireRent(String owner) {
        // Copied first, so the list handed to `reserve` and `remove` stays fixed while claims
        // leave the data.
        List<ClaimEntry> claims = List.copyOf(data.ownerClaims(owner));
        // Reserving before removing keeps the protection recorded, so `protectionAt` still finds
        // it once the claims are gone.
        rent.reserve(claims);
        remove(claims);
        return claims.size();
    }

    /** Stops an owner's chunk loaders whose rent ran out. */
    int expireLoaderRent(String owner) {
        // The claims stay; only force loading is turned off, and listeners see an update rather
        // than a removal.
        List<ClaimEntry> loaders = data.ownerClaims(owner).stream().filter(ClaimEntry::forceLoaded).toList();
        loaders.forEach(claim -> setForceLoaded(claim, false));
        updated(loaders);
        return loaders.size();
    }

    public String previewLoading(ServerPlayer player, List<ChunkPos> chunks, boolean add, boolean serverClaims) {
        if (!ClaimChunkLoading.enabledFor(serverClaims)) return "invalid";
        String owner = owner(player, serverClaims).toString();
        for (ChunkPos pos : chunks) {
            ClaimEntry claim = at(player.level(), pos.x(), pos.z());
            if (claim == null) return "unclaimed";
            if (!claim.owner.equals(owner)) return "not_owner";
            // Adding to a chunk that already loads gives `already_loaded`; stopping one that does
            // not load gives `invalid`.
            if (claim.forceLoaded() == add) return add ? "already_loaded" : "invalid";
        }
        // Stopping loaders skips the limit, rent and payment checks.
        if (!add) return "ok";
        if (chunks.isEmpty()) return "already_loaded";
        int changed = chunks.size();
        int owned = data.loaderCount(owner);
        int limit = serverClaims ? TelreRenConfig.MAX_SERVER_LOADERS.get() : TelreRenConfig.MAX_LOADERS.get();
        // Players are always capped. For server claims only a positive limit caps, so 0 means
        // unlimited. With a limit of 4, 3 loaders plus 2 new ones give 5, so the result is
        // `limit`.
        if ((!serverClaims || limit > 0) && owned + changed > limit) return "limit";
        if (serverClaims) return "ok";
        String rentStatus = loaderRent.claimStatus(player, changed);
        return rentStatus.equals("ok") ? ClaimPayment.loaders().check(player, owned, changed) : rentStatus;
    }

    public String setLoading(ServerPlayer player, List<ChunkPos> chunks, boolean enabled) {
        return setLoading(player, chunks, enabled, false);
    }

    public String setLoading(ServerPlayer player, List<ChunkPos> chunks, boolean enabled, boolean serverClaims) {
        String status = previewLoading(player, chunks, enabled, serverClaims);
        if (!status.equals("ok")) return status;
        // After a passed preview, every chunk is claimed and not yet in the wanted state, so the
        // filter keeps the listed chunks.
        List<ClaimEntry> changed = chunks.stream().map(pos -> at(player.level(), pos.x(), pos.z()))
                .filter(claim -> claim.forceLoaded() != enabled).toList();
        if (enabled && !serverClaims) {
            // Only player loaders are paid for and change loader rent; server loaders are free.
            status = ClaimPayment.loaders().spend(player, data.loaderCount(player.getStringUUID()), changed.size());
            if (!status.equals("ok")) return status;
        }
        changed.forEach(claim -> setForceLoaded(claim, enabled));
        if (!serverClaims) loaderRent.changed(player.getStringUUID());
        updated(changed);
        return enabled ? "loading_started" : "loading_stopped";
    }

    private void setForceLoaded(ClaimEntry claim, boolean enabled) {
        // The stored flag changes first; enabling then queues the chunk for loading, and disabling
        // releases it.
        data.setForceLoaded(claim, enabled);
        if (enabled) chunkLoading.queue(claim); else chunkLoading.release(claim);
    }

    private static Component message(String status) {
        // Statuses become translation keys, for example `limit` gives
        // `better_claim.message.limit`.
        return Component.translatable("better_claim.message." + status);
    }

    /**
     * The common end of every in-place area edit: mark dirty, sync each entry's protection copy
     * held by rent, then notify listeners only if there are listeners and claims to report.
     */
    private void updated(List<ClaimEntry> claims) {
        data.setDirty();
        claims.forEach(claim -> data.rent().events().syncProtection(claim));
        if (ClaimAccessApi.hasChangeListeners() && !claims.isEmpty()) {
            ClaimAccessApi.publishChange(ClaimAccessApi.Change.UPDATED, claims.stream().map(ClaimView::from).toList());
        }
    }

    public Component setName(ServerPlayer player, int cx, int cz, String name) {
        ClaimEntry claim = at(player.level(), cx, cz);
        return claim == null ? message("unclaimed") : setName(player, claim, name);
    }

    /**
     * Names apply to every chunk of the area. The length limit is checked after stripping, and an
     * empty name is allowed.
     */
    public Component setName(ServerPlayer player, ClaimEntry claim, String name) {
        if (!mayManage(player, claim)) return message("not_owner");
        String value = name.strip();
        if (value.length() > MAX_NAME) return message("invalid");
        List<ClaimEntry> area = data.areaClaims(claim);
        area.forEach(entry -> entry.name = value);
        updated(area);
        return message("updated");
    }

    public Component setRight(ServerPlayer player, int cx, int cz, ClaimRole role, ClaimPermission permission, boolean enabled) {
        ClaimEntry claim = at(player.level(), cx, cz);
        return claim == null ? message("unclaimed") : setRight(player, claim, role, permission, enabled);
    }

    public Component setRight(ServerPlayer player, ClaimEntry claim, ClaimRole role, ClaimPermission permission, boolean enabled) {
        if (!mayManage(player, claim)) return message("not_owner");
        // Only visitor and member rights in the legacy permission range are editable here; other
        // roles or newer permissions are `invalid`.
        if (role != ClaimRole.VISITOR && role != ClaimRole.MEMBER || permission.ordinal() >= ClaimPermission.LEGACY_COUNT) {
            return message("invalid");
        }
        if (!serverRules().configurable(permission)) return message("rule_locked");
        List<ClaimEntry> area = data.areaClaims(claim);
        for (ClaimEntry entry : area) {
            // Sets or clears the permission's bit: with bit 4 and rights 1, enabling gives 5, and
            // disabling then gives 1 again.
            if (role == ClaimRole.VISITOR) entry.visitorRights = enabled ? entry.visitorRights | permission.bit()
                    : entry.visitorRights & ~permission.bit();
            else entry.memberRights = enabled ? entry.memberRights | permission.bit() : entry.memberRights & ~permission.bit();
        }
        updated(area);
        return message("updated");
    }

    public Component untrustByName(ServerPlayer player, int cx, int cz, String name) {
        ClaimEntry claim = at(player.level(), cx, cz);
        return claim == null ? message("unclaimed") : untrustByName(player, claim, name);
    }

    public Component untrustByName(ServerPlayer player, ClaimEntry claim, String name) {
        if (!mayManage(player, claim)) return message("not_owner");
        List<String> matches = sharing.matchingPlayers(player, claim, name);
        // Exactly one match is needed: none gives `member_missing`, and several give
        // `name_ambiguous`. The single match is parsed as a UUID.
        if (matches.size() != 1) return message(matches.isEmpty() ? "member_missing" : "name_ambiguous");
        return message(sharing.removeAccess(player, claim, UUID.fromString(matches.getFirst())));
    }

    public boolean setEntryTitle(ServerPlayer player, int cx, int cz, boolean enabled, String title, String subtitle) {
        ClaimEntry claim = at(player.level(), cx, cz);
        return claim != null && setEntryTitle(player, claim, enabled, title, subtitle);
    }

    public boolean setEntryTitle(ServerPlayer player, ClaimEntry claim, boolean enabled, String title, String subtitle) {
        // Title and subtitle have separate length limits; a refusal returns false without changing
        // anything.
        if (!mayManage(player, claim) || title.length() > MAX_TITLE || subtitle.length() > MAX_TEXT) return false;
        List<ClaimEntry> area = data.areaClaims(claim);
        for (ClaimEntry entry : area) {
            entry.entryTitleEnabled = enabled;
            entry.entryTitle = title;
            entry.entrySubtitle = subtitle;
        }
        updated(area);
        return true;
    }

    public boolean setWelcomeLine(ServerPlayer player, ClaimEntry claim, boolean subtitle, String text, ClaimTextStyle style) {
        // The `subtitle` flag picks which text is changed, which limit applies and which half of
        // the welcome style is replaced; the other half is kept.
        if (!mayManage(player, claim) || text.length() > (subtitle ? MAX_TEXT : MAX_TITLE)) return false;
        List<ClaimEntry> area = data.areaClaims(claim);
        for (ClaimEntry entry : area) {
            if (subtitle) entry.entrySubtitle = text; else entry.entryTitle = text;
            entry.welcomeStyle = subtitle ? new ClaimWelcomeStyle(entry.welcomeStyle.title(), style)
                    : new ClaimWelcomeStyle(style, entry.welcomeStyle.subtitle());
        }
        updated(area);
        return true;
    }

    public boolean setAddonSetting(ServerPlayer player, int cx, int cz, Identifier key, String value) {
        ClaimEntry claim = at(player.level(), cx, cz);
        // The key must be registered, but its kind is not checked here.
        if (claim == null || !mayManage(player, claim) || ClaimAddonRegistry.get(key.toString()) == null
                || value.length() > MAX_TEXT) return false;
        List<ClaimEntry> area = data.areaClaims(claim);
        for (ClaimEntry entry : area) {
            // An empty value removes the setting from every chunk of the area instead of storing
            // an empty string.
            if (value.isEmpty()) entry.addonSettings.remove(key.toString()); else entry.addonSettings.put(key.toString(), value);
        }
        updated(area);
        return true;
    }

    /** Gives the whole area the policy; a change of its PvP rule waits for the PvP delay. */
    public void policy(ClaimEntry claim, ClaimPolicy policy) {
        String pvp = ClaimRule.PVP.key();
        boolean fallback = resolvedServerRules().setting(ClaimRule.PVP).defaultValue();
        Boolean current = claim.policy.rules().get(pvp);
        boolean next = policy.rules().getOrDefault(pvp, fallback);
        // A missing PvP rule counts as the server default. Example: with default false, no rule, a
        // new value true and a delay of 30, `startPvp` is scheduled and the area keeps its current
        // value until `applyPvp` runs. With a delay of 0, the new value applies at once.
        if ((current == null ? fallback : current) != next && TelreRenConfig.PVP_DELAY.get() > 0) {
            safety.startPvp(claim, next);
            policy = policy.rule(pvp, current);
        }
        List<ClaimEntry> area = data.areaClaims(claim);
        for (ClaimEntry entry : area) entry.policy = policy;
        updated(area);
    }

    /** Applies a PvP change whose delay is over. */
    void applyPvp(ClaimEntry claim, boolean value) {
        List<ClaimEntry> area = data.areaClaims(claim);
        // Only the PvP rule is replaced in each entry's current policy; other policy changes made
        // during the delay are kept.
        for (ClaimEntry entry : area) entry.policy = entry.policy.rule(ClaimRule.PVP.key(), value);
        updated(area);
    }

    public boolean resetPolicy(ServerPlayer player, ClaimEntry claim, boolean groupRights, boolean personalRights) {
        if (!mayManage(player, claim)) return false;
        // A PvP change of the reset waits for the PvP delay like any other
        safety.cancelPvp(claim);
        // These rights edits are saved and published by the `updated` call inside `policy`.
        for (ClaimEntry entry : data.areaClaims(claim)) {
            entry.visitorRights = 0;
            entry.memberRights = ClaimPermission.defaultMemberRights();
        }
        policy(claim, claim.policy.reset(serverRules(), groupRights, personalRights));
        return true;
    }

    /** Sets a player's role in the whole area together with the area's policy. */
    public void updateSharing(ClaimEntry claim, String playerId, String name, ClaimRole role, ClaimPolicy policy) {
        List<ClaimEntry> area = data.areaClaims(claim);
        for (ClaimEntry entry : area) {
            entry.members.removeIf(member -> member.id().equals(playerId));
            if (role == ClaimRole.MEMBER || role == ClaimRole.MANAGER) entry.members.add(new ClaimEntry.Member(playerId, name, role));
            entry.policy = policy;
        }
        updated(area);
    }

    /** Gives an online player a role in the whole area directly. */
    public Component trust(ServerPlayer actor, ClaimEntry claim, ServerPlayer target, ClaimRole role) {
        // Granting `MANAGER` needs owner-level rights; granting `MEMBER` needs management rights.
        // The role is checked only after the actor's rights.
        if (role == ClaimRole.MANAGER ? !mayManageManagers(actor, claim) : !mayManage(actor, claim)) return message("not_owner");
        if (role != ClaimRole.MEMBER && role != ClaimRole.MANAGER) return message("invalid");
        // A pending invitation to the player gives way to the direct grant
        if (!sharing.clearInvitationForGrant(actor, claim, target.getUUID())) return message("not_owner");
        updateSharing(claim, target.getStringUUID(), target.getGameProfile().name(), role, claim.policy);
        return message("updated");
    }

    /**
     * Changes from non-admins are dropped without a reply. Stored rules are sent to every online
     * player, and the new rules instance invalidates the `resolvedServerRules` cache.
     */
    private void serverRules(ServerPlayer actor, ClaimServerRules rules) {
        if (!isAdmin(actor)) return;
        data.serverRules(rules);
        server.getPlayerList().getPlayers().forEach(ClaimNetwork::syncServerRules);
    }

    public void setServerRule(ServerPlayer actor, ClaimRule rule, ClaimServerRules.Setting setting) {
        // Each setter derives the new rules from the current ones and passes them through the
        // admin check above.
        serverRules(actor, serverRules().change(rule, setting));
    }

    public void setServerPermission(ServerPlayer actor, ClaimPermission permission, ClaimServerRules.Mode mode) {
        serverRules(actor, serverRules().changePermission(permission, mode));
    }

    public void setAddonServerRule(ServerPlayer actor, ClaimAddonSetting addon, ClaimServerRules.Setting setting) {
        serverRules(actor, serverRules().changeAddon(addon, setting));
    }

    public void resetServerRules(ServerPlayer actor) {
        // Replaces every server rule with the factory defaults.
        serverRules(actor, ClaimServerRules.factoryDefaults());
    }
}

/*
 * Registers the mod's custom payload types in both directions and wires the server receivers,
 * which rate-limit, check permissions and answer through a reply consumer, while every client
 * receiver hands its packet to the client main thread. Map requests refused by the limiter are
 * parked per player in a static identity map and replayed by flushRequests once the limiter allows
 * them; the clear, cancel and transfer methods drop that state when a player leaves or is
 * replaced. Chunk actions pass through processAccepted, which checks scope, dimension and
 * distance, then runs a preview, a batch or a single edit. Every path that reaches its end syncs a
 * nearby claim snapshot plus loader, rent and safety state. Sends are skipped when the other side
 * has not registered the payload type.
 */
package dev.telreren.network;

import dev.telreren.TelreRenConfig;
import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRent;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.claim.ClaimRole;
import dev.telreren.client.TelreRenClient;
import dev.telreren.server.ClaimAdminConfig;
import dev.telreren.server.ClaimMapQuotes;
import dev.telreren.server.ClaimOperations;
import dev.telreren.server.ClaimVanillaMenus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.ChunkPos;

public final class ClaimNetwork {
    /**
     * Largest allowed chunk distance on each axis between a request's center and the player's
     * chunk. Each axis is checked on its own, so the allowed area is a square: with the player at
     * chunk x 10, centerX 266 passes and 267 is rejected as too_far.
     */
    public static final int MAX_VIEW_DISTANCE = 256;
    /**
     * Holds at most one parked map request per player, keyed by object identity, so a replacement
     * player object never matches the old entry. A newer refused request overwrites the older one.
     */
    private static final Map<ServerPlayer, PendingMap> PENDING_MAPS = new IdentityHashMap<>();

    /**
     * Keeps the reply consumer with the packet so a deferred request is answered through the same
     * channel as an immediate one.
     */
    private record PendingMap(ClaimActionPayload packet, Consumer<CustomPacketPayload> reply) {}

    private ClaimNetwork() {}

    /**
     * Must run before anything is sent. Clientbound types are registered first, then each
     * serverbound type together with its receiver. The claim snapshot is registered as large with
     * its own byte cap, because it can carry up to MAX_CLAIMS entries.
     */
    public static void register() {
        PayloadTypeRegistry<RegistryFriendlyByteBuf> down = PayloadTypeRegistry.clientboundPlay();
        down.register(ClaimSharingPayload.Snapshot.TYPE, ClaimSharingPayload.Snapshot.CODEC);
        down.register(ClaimOpenMapPayload.TYPE, ClaimOpenMapPayload.STREAM_CODEC);
        down.register(ClaimInvitationPayload.TYPE, ClaimInvitationPayload.STREAM_CODEC);
        down.register(ClaimInvitationUpdate.TYPE, ClaimInvitationUpdate.CODEC);
        down.register(ClaimReservationPayload.TYPE, ClaimReservationPayload.STREAM_CODEC);
        down.register(ClaimAddonCatalogPayload.TYPE, ClaimAddonCatalogPayload.STREAM_CODEC);
        down.register(ClaimMapIdentityPayload.TYPE, ClaimMapIdentityPayload.STREAM_CODEC);
        down.register(ClaimServerRulesPayload.TYPE, ClaimServerRulesPayload.STREAM_CODEC);
        down.register(ClaimPolicySnapshotPayload.TYPE, ClaimPolicySnapshotPayload.STREAM_CODEC);
        down.register(ClaimEntryTitlePayload.TYPE, ClaimEntryTitlePayload.STREAM_CODEC);
        down.register(ClaimAreaSnapshotPayload.TYPE, ClaimAreaSnapshotPayload.STREAM_CODEC);
        down.registerLarge(ClaimSnapshotPayload.TYPE, ClaimSnapshotPayload.STREAM_CODEC, ClaimSnapshotPayload.MAX_PAYLOAD_BYTES);
        down.register(ClaimPreviewPayload.TYPE, ClaimPreviewPayload.STREAM_CODEC);
        down.register(ClaimResultPayload.TYPE, ClaimResultPayload.STREAM_CODEC);
        down.register(AdminSnapshotPayload.TYPE, AdminSnapshotPayload.STREAM_CODEC);
        down.register(ChunkLoaderStatePayload.TYPE, ChunkLoaderStatePayload.STREAM_CODEC);
        down.register(ClaimRentSnapshotPayload.TYPE, ClaimRentSnapshotPayload.STREAM_CODEC);

        PayloadTypeRegistry<RegistryFriendlyByteBuf> up = PayloadTypeRegistry.serverboundPlay();
        up.register(ClaimSharingPayload.TYPE, ClaimSharingPayload.CODEC);
        // Over the ACTION limit, a sharing request is dropped without a reply and is not parked
        // the way map requests are.
        ServerPlayNetworking.registerGlobalReceiver(ClaimSharingPayload.TYPE, (p, ctx) -> {
            if (ClaimRequestLimiter.allow(ctx.player(), ClaimRequestLimiter.Kind.ACTION))
                sendToPlayer(ctx.player(), ClaimManager.get(ctx.player().level().getServer()).sharing().process(ctx.player(), p));
        });
        up.register(ClaimRentActionPayload.TYPE, ClaimRentActionPayload.STREAM_CODEC);
        // The rate limit for rent actions is applied inside processRent, not here.
        ServerPlayNetworking.registerGlobalReceiver(ClaimRentActionPayload.TYPE,
                (payload, context) -> processRent(context.player(), payload, r -> sendToPlayer(context.player(), r)));
        up.register(ClaimPolicyActionPayload.TYPE, ClaimPolicyActionPayload.STREAM_CODEC);
        up.register(ClaimWelcomeActionPayload.TYPE, ClaimWelcomeActionPayload.STREAM_CODEC);
        up.register(ClaimAreaActionPayload.TYPE, ClaimAreaActionPayload.STREAM_CODEC);
        up.register(ClaimActionPayload.TYPE, ClaimActionPayload.STREAM_CODEC);
        up.register(AdminActionPayload.TYPE, AdminActionPayload.STREAM_CODEC);
        // The policy, welcome and area receivers apply no limiter at this level; each forwards the
        // player and binds the reply to sendToPlayer.
        ServerPlayNetworking.registerGlobalReceiver(ClaimPolicyActionPayload.TYPE,
                (payload, context) -> ClaimPolicyNetwork.receive(context.player(), payload,
                        r -> sendToPlayer(context.player(), r)));
        ServerPlayNetworking.registerGlobalReceiver(ClaimWelcomeActionPayload.TYPE,
                (payload, context) -> ClaimAreaNetwork.processWelcome(context.player(), payload,
                        r -> sendToPlayer(context.player(), r)));
        ServerPlayNetworking.registerGlobalReceiver(ClaimAreaActionPayload.TYPE,
                (payload, context) -> processArea(context.player(), payload,
                        r -> sendToPlayer(context.player(), r)));
        ServerPlayNetworking.registerGlobalReceiver(ClaimActionPayload.TYPE,
                (payload, context) -> process(context.player(), payload, r -> sendToPlayer(context.player(), r)));
        ServerPlayNetworking.registerGlobalReceiver(AdminActionPayload.TYPE,
                (payload, context) -> processAdmin(context.player(), payload,
                        r -> sendToPlayer(context.player(), r)));
    }

    /**
     * Client side of register: each of the 17 clientbound types registered there gets a receiver
     * here, and each of them funnels into receiveClient.
     */
    public static void registerClient() {
        ClientPlayNetworking.registerGlobalReceiver(ClaimSharingPayload.Snapshot.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ClaimOpenMapPayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ClaimInvitationPayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ClaimInvitationUpdate.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ClaimRentSnapshotPayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ClaimReservationPayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ClaimAddonCatalogPayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ClaimMapIdentityPayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ClaimServerRulesPayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ClaimPolicySnapshotPayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ClaimEntryTitlePayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ClaimAreaSnapshotPayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ClaimSnapshotPayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ClaimPreviewPayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ClaimResultPayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(AdminSnapshotPayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
        ClientPlayNetworking.registerGlobalReceiver(ChunkLoaderStatePayload.TYPE,
                (packet, context) -> receiveClient(context.client(), packet));
    }

    private static void receiveClient(Minecraft client, CustomPacketPayload packet) {
        // Packets are delivered off the client main thread, so handling is scheduled with execute
        // before TelreRenClient.receive touches game or screen state.
        client.execute(() -> TelreRenClient.receive(packet));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload packet) {
        // When the client has not registered the type, the packet is dropped with no error.
        // Callers that must know whether it went out use sendInvitation or sendInvitationUpdate
        // instead.
        if (supports(player, packet.type())) ServerPlayNetworking.send(player, packet);
    }

    public static void sendToServer(CustomPacketPayload packet) {
        // Skipped when the server has not registered the type, so the mod runs against a server
        // without it and sends nothing.
        if (ClientPlayNetworking.canSend(packet.type())) ClientPlayNetworking.send(packet);
    }

    public static boolean sendInvitation(ServerPlayer player, ClaimInvitationPayload packet) {
        // Returns false when the player has no connection or lacks the channel, letting the caller
        // choose another way to deliver the invitation.
        if (player.connection == null || !supports(player, packet.type())) return false;
        send(player, packet);
        return true;
    }

    public static boolean sendInvitationUpdate(ServerPlayer player, ClaimInvitationUpdate packet) {
        // Same contract as sendInvitation: false means nothing was sent.
        if (player.connection == null || !supports(player, packet.type())) return false;
        send(player, packet);
        return true;
    }

    public static void openAdmin(ServerPlayer player) {
        // Non-admins are ignored. Clients that support the admin payload get a snapshot; all
        // others get the vanilla menu fallback.
        if (!isAdmin(player)) return;
        if (supports(player, AdminSnapshotPayload.TYPE))
            send(player, AdminSnapshotPayload.current(true, true));
        else ClaimVanillaMenus.admin(player);
    }

    public static void processArea(ServerPlayer player, ClaimAreaActionPayload packet,
            Consumer<CustomPacketPayload> reply) {
        // Wraps the reply so each area response is preceded by a fresh server-rules payload; the
        // client therefore has the current rules before it handles the response.
        ClaimAreaNetwork.process(player, packet, response -> {
            reply.accept(new ClaimServerRulesPayload(
                    ClaimManager.get(player.level().getServer()).resolvedServerRules()));
            reply.accept(response);
        });
    }

    public static void processRent(ServerPlayer player, ClaimRentActionPayload packet,
            Consumer<ClaimRentSnapshotPayload> reply) {
        // A request over the limit gets no snapshot back at all.
        if (!ClaimRequestLimiter.allow(player, ClaimRequestLimiter.Kind.ACTION)) return;
        ClaimRent rent = ClaimManager.get(player.level().getServer()).rent(packet.rentType());
        // An amount of zero is a plain refresh: no deposit is made and the status stays "ok".
        String status = packet.amount() == 0 ? "ok" : rent.deposit(player, packet.amount());
        // Picks the opposite rent type: a loaders request also refreshes the claims rent, and any
        // other request also refreshes the loaders rent.
        ClaimRentType other = packet.rentType().loaders() ? ClaimRentType.CLAIMS : ClaimRentType.LOADERS;
        ClaimRentSnapshotPayload otherState = ClaimManager.get(player.level().getServer()).rent(other)
                .snapshot(player, 0, "ok");
        ClaimRentSnapshotPayload state = rent.snapshot(player, packet.requestId(), status);
        // When both rent types use the same currency, the companion snapshot takes the balance
        // computed after the deposit, so the two snapshots show the same balance.
        if (otherState.settings().currency().equals(state.settings().currency()))
            otherState = otherState.withBalance(state.balance());
        // The companion goes first, so the snapshot that answers the request arrives last.
        reply.accept(otherState);
        reply.accept(state);
    }

    public static void send(ServerPlayer player, CustomPacketPayload packet) {
        sendToPlayer(player, packet);
    }

    /**
     * Client-side test of whether the server has registered the claim action channel.
     */
    public static boolean supportsServer() { return ClientPlayNetworking.canSend(ClaimActionPayload.TYPE); }
    public static boolean supports(ServerPlayer player, CustomPacketPayload.Type<?> type) { return ServerPlayNetworking.canSend(player, type); }

    public static void syncMapIdentity(ServerPlayer player) {
        sendToPlayer(player, new ClaimMapIdentityPayload(ClaimManager.get(player.level().getServer()).mapId()));
    }

    public static void syncServerRules(ServerPlayer player) {
        sendToPlayer(player, new ClaimServerRulesPayload(
                ClaimManager.get(player.level().getServer()).resolvedServerRules()));
    }

    public static void syncAddonCatalog(ServerPlayer player) {
        sendToPlayer(player, new ClaimAddonCatalogPayload(ClaimAddonRegistry.definitions()));
    }

    private static boolean isAdmin(ServerPlayer player) {
        // Admin status is the gamemaster command permission; it gates the admin screen, admin
        // actions and server-claim edits.
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public static void processAdmin(ServerPlayer player, AdminActionPayload packet,
            Consumer<AdminSnapshotPayload> reply) {
        // The limiter runs before the permission check, so refused non-admin requests still use up
        // the rate budget.
        if (!ClaimRequestLimiter.allow(player, ClaimRequestLimiter.Kind.ACTION)) return;
        if (!isAdmin(player)) return;
        boolean applied = ClaimAdminConfig.apply(player, packet);
        // A snapshot is always returned after apply, whether or not the change was applied.
        reply.accept(AdminSnapshotPayload.current(false, applied));
    }

    public static void process(ServerPlayer player, ClaimActionPayload packet,
            Consumer<CustomPacketPayload> reply) {
        // REQUEST is the map refresh and is limited under MAP; every other action uses ACTION.
        boolean map = packet.action() == ClaimActionPayload.Action.REQUEST;
        if (!ClaimRequestLimiter.allow(player, map
                ? ClaimRequestLimiter.Kind.MAP
                : ClaimRequestLimiter.Kind.ACTION)) {
            // Only refused map requests are parked, replacing any earlier parked one. Refused
            // actions are dropped.
            if (map) PENDING_MAPS.put(player, new PendingMap(packet, reply));
            return;
        }
        // An accepted map request makes any parked one redundant, so it is discarded rather than
        // replayed later.
        if (map) PENDING_MAPS.remove(player);
        processAccepted(player, packet, reply);
    }

    public static void flushRequests(MinecraftServer server) {
        // Iterates a copy of the keys because entries are removed inside the loop. Players on
        // another server, and players still over the MAP limit, stay parked for a later call.
        for (ServerPlayer player : java.util.List.copyOf(PENDING_MAPS.keySet())) {
            PendingMap pending = PENDING_MAPS.get(player);
            if (pending == null || player.level().getServer() != server
                    || !ClaimRequestLimiter.allow(player, ClaimRequestLimiter.Kind.MAP)) continue;
            PENDING_MAPS.remove(player);
            processAccepted(player, pending.packet(), pending.reply());
        }
    }

    public static void clear(ServerPlayer player) {
        // Drops both the parked map request and the limiter state for this player.
        PENDING_MAPS.remove(player);
        ClaimRequestLimiter.clear(player);
    }

    public static void cancelMap(ServerPlayer player) {
        PENDING_MAPS.remove(player);
    }

    public static void transferPlayer(ServerPlayer original, ServerPlayer replacement) {
        // The parked map request is discarded rather than moved, while the limiter state passes to
        // the replacement, so a respawn or reconnect object cannot reset the rate budget.
        cancelMap(original);
        ClaimRequestLimiter.transferPlayer(original, replacement);
    }

    public static void clear(MinecraftServer server) {
        // Only players whose level belongs to this server are cleared; the limiter is then cleared
        // for the server as a whole.
        for (ServerPlayer player : java.util.List.copyOf(PENDING_MAPS.keySet()))
            if (player.level().getServer() == server) clear(player);
        ClaimRequestLimiter.clear(server);
    }

    private static void processAccepted(ServerPlayer player, ClaimActionPayload packet,
            Consumer<CustomPacketPayload> reply) {
        // Checks run in a fixed order: server-claim scope, dimension, distance, then the action
        // itself. Each failure replies through reject and skips the final sync.
        if (packet.serverClaims() && !isAdmin(player)) {
            reject(packet, "admin_only", reply);
            return;
        }
        // The client sends the dimension as a string, so it is compared with the player's current
        // dimension identifier in the same string form.
        if (!packet.dimension().equals(player.level().dimension().identifier().toString())) {
            reject(packet, "wrong_dimension", reply);
            return;
        }
        int px = player.chunkPosition().x();
        int pz = player.chunkPosition().z();
        // The long casts stop the subtraction from overflowing: centerX of Integer.MAX_VALUE with
        // px of -10 would wrap to a negative int and slip past the check.
        if (Math.abs((long) packet.centerX() - px) > MAX_VIEW_DISTANCE
                || Math.abs((long) packet.centerZ() - pz) > MAX_VIEW_DISTANCE) {
            reject(packet, "too_far", reply);
            return;
        }
        ClaimManager manager = ClaimManager.get(player.level().getServer());
        // Cancelling a reservation replies first, then sends a sync with radius 16 so the map
        // drops the reservation.
        if (packet.action() == ClaimActionPayload.Action.CANCEL_RESERVATION) {
            manager.safety().cancel(player, "reservation_cancel");
            reply.accept(new ClaimResultPayload(packet.option(), "reservation_cancelled"));
            sync(player, packet.centerX(), packet.centerZ(), 16, reply);
            return;
        }
        // Any claimed chunk whose server-claim flag differs from the request's scope rejects the
        // whole request. Unclaimed chunks pass.
        if (packet.action().batch() || packet.action().preview()) {
            for (ClaimActionPayload.Chunk pos : packet.chunks()) {
                ClaimEntry claim = manager.at(player.level(), pos.x(), pos.z());
                if (claim != null && claim.isServerClaim() != packet.serverClaims()) {
                    reject(packet, "owner_scope", reply);
                    return;
                }
            }
        }
        // A preview is remembered per player so that a later batch can be validated against it. It
        // returns before the sync, so previews never refresh the map.
        if (packet.action().preview()) {
            List<ChunkPos> positions = ClaimMapQuotes.positions(packet);
            ClaimOperations.Preview preview = ClaimOperations.preview(
                    player, ClaimMapQuotes.action(packet.action()), positions, packet.serverClaims());
            ClaimMapQuotes.remember(player, packet, positions, preview);
            reply.accept(new ClaimPreviewPayload(packet.option(), preview.status(),
                    preview.cost(), preview.after(), preview.payment()));
            return;
        } else if (packet.action() != ClaimActionPayload.Action.REQUEST) {
            // The set catches duplicates: three chunks with one repeated give a set of 2 against a
            // list of 3, so the request is invalid. Empty lists and more than 64 chunks are also
            // rejected.
            Set<ClaimActionPayload.Chunk> unique = new HashSet<>(packet.chunks());
            if (unique.isEmpty() || unique.size() != packet.chunks().size() || unique.size() > 64) {
                reject(packet, "invalid", reply);
                return;
            }
            // Non-batch actions need exactly one chunk, so the loop below runs once.
            if (!packet.action().batch() && unique.size() != 1) {
                reject(packet, "invalid", reply);
                return;
            }
            Component last = null;
            // A batch re-quotes the chunks and validates the new quote against the remembered
            // preview. It executes only when validation returns "ok", and the status becomes the
            // message key.
            if (packet.action().batch()) {
                List<ChunkPos> chunks = ClaimMapQuotes.positions(packet);
                ClaimOperations.Action action = ClaimMapQuotes.action(packet.action());
                ClaimOperations.Preview current = ClaimOperations.preview(
                        player, action, chunks, packet.serverClaims());
                String status = ClaimMapQuotes.validate(
                        player, packet, chunks, current);
                if (status.equals("ok")) {
                    status = ClaimOperations.execute(
                            player, action, chunks, packet.serverClaims());
                }
                last = Component.translatable("better_claim.message." + status);
                reply.accept(new ClaimResultPayload(packet.option(), status));
            } else for (ClaimActionPayload.Chunk chunk : unique) {
                last = switch (packet.action()) {
                    case SET_RIGHT -> setRight(manager, player, chunk, packet.option(), packet.value());
                    case RENAME -> manager.setName(player, chunk.x(), chunk.z(), packet.value());
                    case TRUST_MEMBER, TRUST_MANAGER -> Component.translatable("better_claim.message.group_required");
                    case UNTRUST -> manager.untrustByName(player, chunk.x(), chunk.z(), packet.value());
                    case SET_ENTRY_TITLE, SET_ENTRY_SUBTITLE, TOGGLE_ENTRY_TITLE ->
                            updateEntryTitle(manager, player, chunk, packet);
                    default -> null;
                };
            }
            if (last != null && !packet.action().batch()) {
                // The reply status is the translation key without its prefix:
                // "better_claim.message.unclaimed" becomes "unclaimed". A component that is not
                // translatable reports "invalid".
                String status = last.getContents() instanceof TranslatableContents contents
                        ? contents.getKey().replace("better_claim.message.", "") : "invalid";
                reply.accept(new ClaimResultPayload(packet.option(), status));
            }
        }
        // REQUEST uses option as the radius, clamped to 16–32: option 40 syncs 32 and option 5
        // syncs 16. Every other action syncs radius 16.
        sync(player, packet.centerX(), packet.centerZ(), packet.action()
                == ClaimActionPayload.Action.REQUEST ? Math.clamp(packet.option(), 16, 32) : 16, reply);
    }

    private static void reject(ClaimActionPayload packet, String status, Consumer<CustomPacketPayload> reply) {
        // Preview actions are answered with a preview payload with zero cost and zero after-value,
        // so the client's preview view still gets a reply in the form it expects.
        if (packet.action().preview()) reply.accept(new ClaimPreviewPayload(packet.option(), status, 0, 0));
        else reply.accept(new ClaimResultPayload(packet.option(), status));
    }

    private static Component setRight(ClaimManager manager, ServerPlayer player,
            ClaimActionPayload.Chunk chunk, int option, String value) {
        // option packs role and permission as role * 16 + permission index: 18 gives role 1
        // (MEMBER) and permission 2. A negative option such as -1 gives a permission index of -1
        // and is rejected.
        int roleIndex = option / 16;
        int permissionIndex = option % 16;
        if (roleIndex < 0 || roleIndex > 1 || permissionIndex < 0
                || permissionIndex >= ClaimPermission.values().length)
            return Component.translatable("better_claim.message.invalid");
        ClaimRole role = roleIndex == 0 ? ClaimRole.VISITOR : ClaimRole.MEMBER;
        ClaimPermission permission = ClaimPermission.values()[permissionIndex];
        // Only the exact strings "true" and "false" pass, so the case-insensitive parse below sees
        // just those two.
        if (!(value.equals("true") || value.equals("false")))
            return Component.translatable("better_claim.message.invalid");
        ClaimEntry claim = manager.at(player.level(), chunk.x(), chunk.z());
        if (claim == null) return Component.translatable("better_claim.message.unclaimed");
        boolean enabled = Boolean.parseBoolean(value);
        return manager.setRight(player, chunk.x(), chunk.z(), role, permission, enabled);
    }

    private static Component updateEntryTitle(ClaimManager manager, ServerPlayer player,
            ClaimActionPayload.Chunk chunk, ClaimActionPayload packet) {
        ClaimEntry claim = manager.at(player.level(), chunk.x(), chunk.z());
        if (claim == null) return Component.translatable("better_claim.message.unclaimed");
        // Reads the claim's current values and replaces only the field the action targets: a
        // toggle flips enabled, while the set actions keep enabled and the other text as they are.
        boolean enabled = packet.action() == ClaimActionPayload.Action.TOGGLE_ENTRY_TITLE
                ? !claim.entryTitleEnabled
                : claim.entryTitleEnabled;
        String title = packet.action() == ClaimActionPayload.Action.SET_ENTRY_TITLE
                ? packet.value()
                : claim.entryTitle;
        String subtitle = packet.action() == ClaimActionPayload.Action.SET_ENTRY_SUBTITLE
                ? packet.value()
                : claim.entrySubtitle;
        // A false result from setEntryTitle is reported as not_owner.
        return Component.translatable(manager.setEntryTitle(
                player, chunk.x(), chunk.z(), enabled, title, subtitle)
                ? "better_claim.message.updated"
                : "better_claim.message.not_owner");
    }

    public static void sync(ServerPlayer player, int centerX, int centerZ) {
        // Public entry point: radius 16, and every payload is sent straight to the player.
        sync(player, centerX, centerZ, 16, reply -> sendToPlayer(player, reply));
    }

    private static void sync(ServerPlayer player, int centerX, int centerZ, int radius,
            Consumer<CustomPacketPayload> reply) {
        ClaimManager manager = ClaimManager.get(player.level().getServer());
        List<ClaimSnapshotPayload.ShownClaim> claims = new ArrayList<>();
        // Stops once MAX_CLAIMS entries are collected; any further nearby claims are left out of
        // this snapshot.
        for (ClaimEntry claim : manager.nearby(player.level(), centerX, centerZ, radius)) {
            if (claims.size() >= ClaimSnapshotPayload.MAX_CLAIMS) break;
            claims.add(ClaimSnapshotPayload.ShownClaim.from(
                    claim, manager.role(player, claim)));
        }
        // The snapshot bundles the view center, the player's chunk and dimension, the player's
        // claim count and limits, admin flags, server claim and loader counts, and an immutable
        // copy of the claims.
        reply.accept(new ClaimSnapshotPayload(
                centerX, centerZ,
                player.chunkPosition().x(),
                player.chunkPosition().z(),
                player.level().dimension().identifier().toString(),
                manager.count(player.getUUID()),
                TelreRenConfig.MAX_CLAIMS.get().intValue(),
                TelreRenConfig.XP_COST.get().intValue(),
                ClaimManager.hasAdminBypass(player),
                isAdmin(player),
                manager.count(ClaimEntry.SERVER_OWNER),
                manager.loaderCount(ClaimEntry.SERVER_OWNER),
                List.copyOf(claims)
        ));
        // Always sent after the claim snapshot, in this order: loader state, claims rent, loaders
        // rent, then the safety snapshot for the same center and radius.
        reply.accept(ChunkLoaderStatePayload.current(manager.loaderCount(player.getUUID())));
        reply.accept(manager.rent().snapshot(player, 0, "ok"));
        reply.accept(manager.loaderRent().snapshot(player, 0, "ok"));
        reply.accept(manager.safety().snapshot(player, centerX, centerZ, radius));
    }
}

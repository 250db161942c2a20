/*
 * Runs one game-test scenario that checks three claim features in order: block placement denied or
 * allowed by claim rights, adding players to policy groups through the claim policy network
 * handler, and who receives chunk reservation chat messages. Test players are built with a
 * listener that records outgoing packets instead of sending them. They are put into the server's
 * live online-player list by reflection so that name lookups and broadcasts can find them. The run
 * method saves config values, server rules and safety settings, changes them per phase, and
 * restores all of them in a finally block even when a check fails.
 */
package dev.telreren.forgetest;

import com.mojang.authlib.GameProfile;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimSafetySettings;
import dev.telreren.claim.ClaimSavedData;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicyNetwork;
import dev.telreren.network.ClaimPolicySnapshotPayload;

import io.netty.channel.ChannelFutureListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

final class ClaimInteractionRegressionTests {
    /**
     * Wraps the helper's assertion with a plain-text message; a false condition aborts the run at
     * that point, and the finally block in run still restores state.
     */
    private static void check(GameTestHelper h, boolean ok, String message) {
        h.assertTrue(ok, Component.literal(message));
    }

    /**
     * Captures every packet the server would send to its player in a list, so checks can inspect
     * chat and inventory corrections without a real client.
     */
    private static final class RecordingListener extends ServerGamePacketListenerImpl {
        final List<Packet<?>> packets = new ArrayList<>();

        RecordingListener(ServerPlayer player) {
            // Uses a fresh serverbound Connection with no channel. Constructing this listener is
            // what attaches it as the player's connection, which player() relies on when it
            // discards the instance.
            super(player.level().getServer(), new Connection(PacketFlow.SERVERBOUND), player,
                    new CommonListenerCookie(player.getGameProfile(), 0, ClientInformation.createDefault(), false));
        }

        /**
         * The null check is needed because the superclass constructor runs before the packets
         * field is initialised; anything sent that early is dropped instead of throwing.
         */
        @Override public void send(Packet<?> packet) { if (packets != null) packets.add(packet); }
        /**
         * Routes listener-based sends into the same recording path; the future listener is never
         * called.
         */
        public void send(Packet<?> packet, ChannelFutureListener listener) { send(packet); }

        /**
         * Returns the translation keys of recorded system chat packets in send order, skipping
         * non-translatable content, so checks compare keys and ignore message arguments.
         */
        List<String> chatKeys() {
            return packets.stream()
                    .filter(ClientboundSystemChatPacket.class::isInstance)
                    .map(ClientboundSystemChatPacket.class::cast)
                    .map(p -> p.content().getContents())
                    .filter(TranslatableContents.class::isInstance)
                    .map(TranslatableContents.class::cast)
                    .map(TranslatableContents::getKey)
                    .toList();
        }
    }

    /**
     * Creates a survival-mode player with a random UUID; it is not added to the level here, and
     * run adds it to the online list.
     */
    private static ServerPlayer player(ServerLevel level, String name) {
        var player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
        new RecordingListener(player);
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /**
     * Sends the action as the given player for the claim's dimension, chunk and area, then returns
     * the first snapshot reply. getFirst throws if the handler produced no reply, which fails the
     * test.
     */
    private static ClaimPolicySnapshotPayload send(ServerPlayer owner, ClaimEntry claim,
                                                   ClaimPolicyActionPayload.Action action, String id, String key, String value) {
        var replies = new ArrayList<ClaimPolicySnapshotPayload>();
        ClaimPolicyNetwork.process(owner, new ClaimPolicyActionPayload(800, action, claim.dimension, claim.x, claim.z,
                claim.area, id, key, value), replies::add);
        return replies.getFirst();
    }

    /**
     * Returns the PlayerList's own backing list, not a copy, so adding or removing entries changes
     * which players the server treats as online. Reflection failures become IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    private static List<ServerPlayer> onlinePlayers(ServerLevel level) {
        try {
            Field field = PlayerList.class.getDeclaredField("players");
            field.setAccessible(true);
            return (List<ServerPlayer>) field.get(level.getServer().getPlayerList());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void run(GameTestHelper h, int cx, int cz) {
        ServerLevel level = h.getLevel();
        ClaimManager manager = ClaimManager.get(level.getServer());
        // Claim data always comes from the overworld's storage, even if the test level is another
        // dimension.
        ClaimSavedData data = level.getServer().overworld().getDataStorage().computeIfAbsent(ClaimSavedData.TYPE);
        // The values saved here and below are written back in the finally block.
        ClaimServerRules oldRules = data.serverRules();
        ClaimSafetySettings oldSafety = ClaimSafetySettings.current();
        int oldLimit = TelreRenConfig.MAX_CLAIMS.get();
        int oldRadius = TelreRenConfig.CLAIM_RADIUS.get();
        boolean oldAdjacent = TelreRenConfig.REQUIRE_ADJACENT.get();
        ClaimPayment.Mode oldPayment = TelreRenConfig.CLAIM_PAYMENT.get();

        ServerPlayer owner = player(level, "ClaimOwner");
        ServerPlayer alex = player(level, "Alex");
        ServerPlayer steve = player(level, "Steve");
        ServerPlayer far = player(level, "FarAway");
        // This player is created in the Nether so the reservation phase can check that other
        // dimensions hear nothing.
        ServerPlayer nether = player(level.getServer().getLevel(Level.NETHER), "OtherDimension");
        List<ServerPlayer> fixtures = List.of(owner, alex, steve, far, nether);
        List<ServerPlayer> online = onlinePlayers(level);
        // Picks block (3, 3) inside chunk (cx, cz), at the height of the test structure's relative
        // (1, 1, 1). For example, cx = 2 gives x = 2 * 16 + 3 = 35.
        BlockPos pos = new BlockPos(cx * 16 + 3, h.absolutePos(new BlockPos(1, 1, 1)).getY(), cz * 16 + 3);
        BlockState oldFloor = level.getBlockState(pos);
        BlockState oldAbove = level.getBlockState(pos.above());
        ClaimEntry c = new ClaimEntry(level.dimension().identifier().toString(), cx, cz, owner.getUUID().toString(),
                "ClaimOwner", "Test", 0, ClaimPermission.defaultMemberRights(),
                UUID.randomUUID().toString(), List.of(), Map.of(), false, "", "");
        // Two chunks side by side, six chunks east and south of the claim, used for the batch
        // reservation.
        ChunkPos first = new ChunkPos(cx + 6, cz + 6);
        ChunkPos second = new ChunkPos(cx + 7, cz + 6);

        try {
            // Fixtures are added inside the try so that the finally block always removes them.
            online.addAll(fixtures);
            data.addClaim(c);
            data.serverRules(ClaimServerRules.factoryDefaults());
            // The owner stands two blocks east of the target above the stone, and Alex shares that
            // spot, so reach and position do not cause the denial.
            owner.setPos(pos.getX() + 2.5, pos.getY() + 1, pos.getZ() + 0.5);
            alex.setPos(owner.position());
            level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
            // Hits the centre of the stone's top face, so any placement would land in pos.above().
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);

            var connection = (RecordingListener) alex.connection;
            // Covers both hands with a full stack and a single item, the last-item case, and three
            // attempts each. That makes 12 denied attempts, each of which must leave the air block
            // and the stack count unchanged.
            for (InteractionHand hand : InteractionHand.values()) {
                for (int count : new int[]{64, 1}) {
                    ItemStack stack = new ItemStack(Items.COBBLESTONE, count);
                    stack.set(DataComponents.CUSTOM_NAME, Component.literal("Keep this stack"));
                    alex.setItemInHand(hand, stack);
                    for (int attempt = 0; attempt < 3; attempt++) {
                        // Cleared before each attempt so that exactly one inventory correction
                        // packet is expected per attempt.
                        connection.packets.clear();
                        InteractionResult result = alex.gameMode.useItemOn(alex, level, stack, hand, hit);
                        check(h, !result.consumesAction() && level.getBlockState(pos.above()).isAir()
                                        && stack.getCount() == count,
                                "Rejected placement must never consume items: " + hand + "/" + count);

                        List<ClientboundSetPlayerInventoryPacket> updates = connection.packets.stream()
                                .filter(ClientboundSetPlayerInventoryPacket.class::isInstance)
                                .map(ClientboundSetPlayerInventoryPacket.class::cast)
                                .toList();
                        // The main hand maps to the currently selected hotbar slot; the off hand
                        // maps to the fixed off-hand slot index.
                        int expectedSlot = hand == InteractionHand.MAIN_HAND
                                ? alex.getInventory().getSelectedSlot() : Inventory.SLOT_OFFHAND;
                        check(h, updates.size() == 1 && updates.getFirst().slot() == expectedSlot
                                        && updates.getFirst().contents().getCount() == count
                                        && ItemStack.isSameItemSameComponents(updates.getFirst().contents(), stack),
                                "Early denial must correct the predicted client slot, including the last item and components");
                    }
                }
            }

            // Visitors may interact but still not place, so placement must stay denied and the
            // client must still get a correction.
            manager.setRight(owner, c, ClaimRole.VISITOR, ClaimPermission.INTERACT, true);
            alex.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COBBLESTONE, 8));
            connection.packets.clear();
            alex.gameMode.useItemOn(alex, level, alex.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
            check(h, level.getBlockState(pos.above()).isAir() && alex.getMainHandItem().getCount() == 8
                            && connection.packets.stream().anyMatch(ClientboundSetPlayerInventoryPacket.class::isInstance),
                    "Denied placement with interaction allowed must preserve the stack and correct the client");
            // Once visitors may place, the same use succeeds and the 8-item stack drops to 7.
            manager.setRight(owner, c, ClaimRole.VISITOR, ClaimPermission.PLACE, true);

            check(h, alex.gameMode.useItemOn(alex, level, alex.getMainHandItem(), InteractionHand.MAIN_HAND, hit)
                            .consumesAction() && level.getBlockState(pos.above()).is(Blocks.COBBLESTONE)
                            && alex.getMainHandItem().getCount() == 7,
                    "Allowed placement consumes exactly one item");

            ClaimPolicySnapshotPayload create = send(owner, c,
                    ClaimPolicyActionPayload.Action.CREATE_GROUP, "", "", "Builders");
            // Takes the id of the first group in the returned policy snapshot as the new Builders
            // group.
            String group = create.policy().groups().getFirst().id();
            check(h, c.policy.person(alex.getUUID().toString()) == null,
                    "Direct assignment starts without personal rights or membership");

            check(h, send(owner, c, ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER,
                            group, "", "Alex").status().equals("updated"),
                    "Online players can be added directly to a group");
            String id = alex.getUUID().toString();
            check(h, c.policy.person(id).groups().equals(List.of(group))
                            && c.policy.person(id).rights().isEmpty()
                            && manager.role(alex, c) == ClaimRole.VISITOR,
                    "Direct assignment adds only the requested group, not Member or extra personal rights");

            send(owner, c, ClaimPolicyActionPayload.Action.PERSON_RIGHT, id, "break", "true");
            String extra = send(owner, c, ClaimPolicyActionPayload.Action.CREATE_GROUP,
                    "", "", "Friends").policy().groups().getLast().id();
            // Alex is taken offline so the next add must resolve the lowercase name "alex" as a
            // known offline player. Alex goes back online after the membership checks.
            online.remove(alex);
            check(h, send(owner, c, ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER,
                            extra, "", "alex").status().equals("updated"),
                    "A known offline player can join another group by name");
            // Repeating the add with the exact-case name must not duplicate the group, so Alex
            // stays in exactly two groups.
            send(owner, c, ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER, extra, "", "Alex");
            check(h, c.policy.person(id).groups().size() == 2
                            && c.policy.person(id).rights().get("break"),
                    "Repeated assignment is idempotent and preserves personal rights");

            // Keeps the current policy reference; each rejected name must leave a policy that
            // still compares equal to it.
            ClaimPolicy before = c.policy;
            for (String name : List.of("UnknownPlayer", "ClaimOwner")) {
                check(h, send(owner, c, ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER,
                                group, "", name).status().equals("invalid")
                                && c.policy.equals(before), "Invalid/owner names must not mutate membership");
            }
            check(h, send(steve, c, ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER,
                            group, "", "Steve").status().equals("not_owner"),
                    "A visitor cannot assign group privileges");
            // Even after being trusted as manager, Steve's request is rejected with not_owner.
            manager.trust(owner, c, steve, ClaimRole.MANAGER);
            check(h, send(steve, c, ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER,
                            group, "", "Steve").status().equals("not_owner"),
                    "Managers cannot escalate via direct assignment");
            // GROUP_MEMBER with "false" removes Alex from the Builders group only, leaving Friends
            // and the personal break right.
            send(owner, c, ClaimPolicyActionPayload.Action.GROUP_MEMBER, id, group, "false");
            check(h, c.policy.person(id).groups().equals(List.of(extra))
                            && c.policy.person(id).rights().get("break"),
                    "Removing one membership keeps other groups and personal rights");
            online.add(alex);

            // These settings make a two-chunk batch claim possible without payment, adjacency or
            // limit checks getting in the way. All of them are restored in finally.
            TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.FREE);
            TelreRenConfig.REQUIRE_ADJACENT.set(false);
            TelreRenConfig.MAX_CLAIMS.set(500);
            TelreRenConfig.CLAIM_RADIUS.set(10);
            // Applies safety settings with a first value of 12. The finally block first applies
            // all zeros, then reapplies the saved settings.
            new ClaimSafetySettings(12, 0, 0).apply();
            // Centres Alex in the first chunk and Steve in the second; with cx = cz = 0, Alex is
            // at x = z = 6 * 16 + 8 = 104. FarAway is 20 chunks off, and the Nether player shares
            // Alex's coordinates in another dimension.
            alex.setPos(first.x() * 16 + 8, 90, first.z() * 16 + 8);
            steve.setPos(second.x() * 16 + 8, 90, second.z() * 16 + 8);
            far.setPos((cx + 20) * 16 + 8, 90, (cz + 20) * 16 + 8);
            nether.setPos(alex.position());
            // Clears earlier traffic so that only reservation messages are counted.
            for (ServerPlayer p : fixtures) ((RecordingListener) p.connection).packets.clear();

            // The owner stands near the claim, outside both chunks, so the owner gets the summary
            // key, while players inside get the local key.
            check(h, manager.claimBatchStatus(owner, List.of(first, second)).equals("reserved"),
                    "Reservation fixture must start");
            check(h, ((RecordingListener) owner.connection).chatKeys()
                            .equals(List.of("better_claim.safety.reservation_start")),
                    "The requester outside the chunks receives a batch summary");
            for (ServerPlayer p : List.of(alex, steve)) {
                check(h, ((RecordingListener) p.connection).chatKeys()
                                .equals(List.of("better_claim.safety.reservation_start_here")),
                        "Only one local-this-chunk message per affected player");
            }
            // Drives the safety manager for 240 ticks. Each local player must then have exactly
            // one more start message followed by a completion message.
            for (int i = 0; i < 240; i++) manager.safety().tick();
            for (ServerPlayer p : List.of(alex, steve)) {
                check(h, ((RecordingListener) p.connection).chatKeys().equals(List.of(
                                "better_claim.safety.reservation_start_here",
                                "better_claim.safety.reservation_start_here",
                                "better_claim.safety.reservation_done_here")),
                        "Local countdown and completion keep their chunk-specific wording");
            }
            check(h, ((RecordingListener) far.connection).chatKeys().isEmpty()
                            && ((RecordingListener) nether.connection).chatKeys().isEmpty(),
                    "No announcements outside the reserved chunks or in other dimensions");

            LoggerFactory.getLogger(ClaimInteractionRegressionTests.class).info(
                    "BETTER_CLAIM_INTERACTION_REGRESSIONS_PASSED: actual placement/stack corrections in both hands, direct group assignment and local reservation recipients");
        } finally {
            // Cleanup order: cancel any pending reservation and zero the safety settings before
            // unclaiming the two chunks, then remove the test claim. After that, restore rules,
            // the online list, both blocks, and finally the saved safety and config values.
            manager.safety().cancel(owner, "reservation_cancel");
            new ClaimSafetySettings(0, 0, 0).apply();
            manager.unclaimBatchStatus(owner, List.of(first, second));
            data.removeClaim(c);
            data.serverRules(oldRules);
            online.removeAll(fixtures);
            level.setBlockAndUpdate(pos, oldFloor);
            level.setBlockAndUpdate(pos.above(), oldAbove);
            oldSafety.apply();
            TelreRenConfig.MAX_CLAIMS.set(oldLimit);
            TelreRenConfig.CLAIM_RADIUS.set(oldRadius);
            TelreRenConfig.REQUIRE_ADJACENT.set(oldAdjacent);
            TelreRenConfig.CLAIM_PAYMENT.set(oldPayment);
        }
    }
}

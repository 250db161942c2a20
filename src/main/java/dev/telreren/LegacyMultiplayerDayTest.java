/*
 * Runs a scripted multiplayer day as a game test. Twenty fake server players each claim a home
 * chunk. For the configured number of 24000-tick days they take turns building, breaking, opening
 * chests and opening doors in a neighbour's claim, while the visitor rights flip every 100 ticks.
 * One PvP check runs at tick 1000, and once per day every player logs out and returns from its
 * saved player file. run creates a Day, calls start once, then calls tick on every game-test tick
 * until finish writes a JSON report and restores the server and config settings.
 */
package dev.telreren;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimRule;
import dev.telreren.protection.ClaimCombatProtection;
import dev.telreren.testing.ClaimEnduranceTest;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.connection.ConnectionType;

public final class LegacyMultiplayerDayTest {
    private LegacyMultiplayerDayTest() {}

    /**
     * When the system property telreren.referenceEndurance is true, the endurance test runs
     * instead and none of the day scenario is set up.
     */
    public static void run(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceEndurance")) {
            ClaimEnduranceTest.run(helper);
            return;
        }

        Day day = new Day(helper);
        try {
            day.start();
            helper.onEachTick(() -> {
                // onEachTick keeps calling this lambda after the test ends, so once finish has set
                // closed, later ticks do nothing.
                if (day.closed) return;
                try {
                    day.tick();
                } catch (Throwable throwable) {
                    // The failure is recorded in the report and the settings are restored before
                    // rethrowing, so the game test still fails with the original throwable.
                    day.finish(false, throwable.toString());
                    throw throwable;
                }
            });
        } catch (Throwable throwable) {
            // Covers failures in the constructor's caller path and in start; finish returns early
            // if it already ran, so the report is written only once.
            day.finish(false, throwable.toString());
            throw throwable;
        }
    }

    private static final class RecordingConnection extends ServerGamePacketListenerImpl {
        // Hands the channel created in channel() over to the field initializer, which runs after super().
        private static final ThreadLocal<EmbeddedChannel> PENDING = new ThreadLocal<>();
        /**
         * channel() runs while the arguments to super(...) are evaluated, so the thread-local
         * already holds this constructor's channel when this initializer reads it on the same
         * thread.
         */
        final EmbeddedChannel embedded = PENDING.get();
        long packets;

        RecordingConnection(ServerPlayer player) {
            super(player.level().getServer(), channel(), player, new CommonListenerCookie(
                player.getGameProfile(), 0, ClientInformation.createDefault(), false, ConnectionType.NEOFORGE));
            // Clears the thread-local so it keeps no reference to the channel after this
            // constructor has taken it.
            PENDING.remove();
        }

        private static Connection channel() {
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            PENDING.set(new EmbeddedChannel(connection));
            return connection;
        }

        /**
         * Packets sent through this overload are only counted and never handed to the underlying
         * connection.
         */
        @Override public void send(Packet<?> packet) { packets++; }
        /**
         * Releases the embedded channel together with any messages still buffered in it; finish
         * calls it once for every connection that create made.
         */
        void close() { embedded.finishAndReleaseAll(); }
    }

    private static final class Day {
        static final int PLAYERS = 20;
        /**
         * Clamps the property to the range 1..20: a value of 50 gives 20, while 0 or a missing
         * property gives 1.
         */
        static final int DAYS = Math.max(1, Math.min(20, Integer.getInteger("telreren.fullScenarioDays", 1)));
        /**
         * With DAYS = 3 this gives 72000 script ticks, the point at which tick runs the final
         * checks.
         */
        static final int TICKS = 24000 * DAYS;
        final GameTestHelper helper;
        final ServerLevel level;
        final ClaimManager manager;
        /**
         * Holds the server's own timing array, not a copy, so tick reads fresh values from it on
         * every call.
         */
        final long[] serverTickTimes;
        final List<ServerPlayer> players = new ArrayList<>();
        final List<RecordingConnection> connections = new ArrayList<>();
        final List<ChunkPos> homes = new ArrayList<>();
        /**
         * Holds the indices of players who are logged out; round skips any host/guest pair that
         * includes one of them.
         */
        final Set<Integer> offline = new HashSet<>();
        /**
         * A TreeMap, so the counters appear in key order in the report.
         */
        final Map<String, Long> counts = new TreeMap<>();
        final List<Double> minecraftTickMillis = new ArrayList<>();
        /**
         * Holds the config and PvP values that were active before the test; finish puts them back
         * whether the test passed or failed.
         */
        final int oldCost = TelreRenConfig.XP_COST.get();
        final int oldDelay = TelreRenConfig.CLAIM_DELAY.get();
        final int oldPvpDelay = TelreRenConfig.PVP_DELAY.get();
        final boolean oldServerPvp;
        final int oldRadius = TelreRenConfig.CLAIM_RADIUS.get();
        final int oldMax = TelreRenConfig.MAX_CLAIMS.get();
        final boolean oldAdjacent = TelreRenConfig.REQUIRE_ADJACENT.get();
        /**
         * online and byUuid point to the PlayerList's own collections once start has run, so
         * adding to or removing from them changes the server's player list directly.
         */
        List<ServerPlayer> online;
        Map<UUID, ServerPlayer> byUuid;
        int tick;
        int minOnline = Integer.MAX_VALUE;
        int offlineTicks;
        /**
         * A value of -1 means no earlier server tick has been seen yet, so the first tick call
         * records no timing sample.
         */
        int lastServerTick = -1;
        long startGameTime;
        boolean closed;

        Day(GameTestHelper helper) {
            this.helper = helper;
            this.level = helper.getLevel();
            this.manager = ClaimManager.get(level.getServer());
            this.oldServerPvp = level.getServer().isPvpAllowed();
            try {
                // The field is read reflectively because it is not public; if it is missing,
                // construction fails before any setting is changed.
                Field field = MinecraftServer.class.getDeclaredField("tickTimesNanos");
                field.setAccessible(true);
                serverTickTimes = (long[]) field.get(level.getServer());
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot read Minecraft's server tick timer", error);
            }
        }

        /**
         * Counts every assertion, passing or not, and prefixes failures with the current script
         * tick.
         */
        void check(boolean condition, String message) {
            counts.merge("assertions", 1L, Long::sum);
            if (!condition) throw new IllegalStateException("Day tick " + tick + ": " + message);
        }

        void count(String key) { counts.merge(key, 1L, Long::sum); }

        void start() {
            // Direct access to the player list internals lets scripted players join and leave without a real login.
            try {
                Field players = PlayerList.class.getDeclaredField("players");
                players.setAccessible(true);
                online = (List<ServerPlayer>) players.get(level.getServer().getPlayerList());
                Field byId = PlayerList.class.getDeclaredField("playersByUUID");
                byId.setAccessible(true);
                byUuid = (Map<UUID, ServerPlayer>) byId.get(level.getServer().getPlayerList());
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
            // Zero XP cost and zero delays make grants and claims take effect immediately. A
            // radius of 0 and adjacency turned off let each player own one isolated chunk. A limit
            // of 30 leaves room for the initial claims.
            TelreRenConfig.XP_COST.set(0);
            TelreRenConfig.CLAIM_DELAY.set(0);
            TelreRenConfig.PVP_DELAY.set(0);
            // Turns on PvP for the whole server so that only the claim's PvP rule decides whether
            // damage lands.
            level.getServer().setPvpAllowed(true);
            TelreRenConfig.CLAIM_RADIUS.set(0);
            TelreRenConfig.MAX_CLAIMS.set(30);
            TelreRenConfig.REQUIRE_ADJACENT.set(false);

            BlockPos origin = helper.absolutePos(new BlockPos(1, 1, 1));
            // Converts the block origin to a chunk coordinate by shifting right by 4 and then
            // offsets it by 4 chunks. For example, origin x = 35 gives chunk 2, so baseX = 6, and
            // player 3's home is at chunk x = 6 + 36 = 42.
            int baseX = (origin.getX() >> 4) + 4;
            int baseZ = (origin.getZ() >> 4) + 4;
            for (int index = 0; index < PLAYERS; index++) {
                ChunkPos home = new ChunkPos(baseX + index * 12, baseZ);
                homes.add(home);
                ServerPlayer player = create(index);
                players.add(player);
                join(player, home);
                // create gives each index the same UUID on every run, so claims from an
                // interrupted earlier run can still belong to this player. Those claims in this
                // dimension are removed first, so the initial claim starts from a known state.
                List<ChunkPos> leftovers = manager.ownedAreas(player, false)
                    .filter(claim -> claim.dimension.equals(level.dimension().location().toString()))
                    .map(claim -> new ChunkPos(claim.x, claim.z)).toList();
                if (!leftovers.isEmpty()) {
                    check(manager.unclaimBatchStatus(player, leftovers).equals("removed"),
                        "Remove claims left by an interrupted test run " + index);
                    count("stale_fixture_claims_removed");
                }
                check(manager.claimBatchStatus(player, List.of(home)).equals("claimed"),
                    "Initial claim " + index);
            }
            // Recorded after setup; tick ignores any callback that arrives during this same game
            // tick.
            startGameTime = level.getGameTime();
            System.out.println("BETTER_CLAIM_LEGACY_DAY_STARTED: players=" + PLAYERS + ", ticks=" + TICKS);
        }

        ServerPlayer create(int index) {
            // A name-based UUID keeps each index's identity the same across runs and across
            // relogAll, which lets PlayerList.load find the saved file.
            UUID id = UUID.nameUUIDFromBytes(("better-claim-legacy-day-" + index).getBytes(StandardCharsets.UTF_8));
            ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new GameProfile(id, "Legacy" + index), ClientInformation.createDefault());
            // Every connection is kept, including those of entities later replaced by relogAll, so
            // finish can close them all.
            connections.add(new RecordingConnection(player));
            player.setGameMode(GameType.SURVIVAL);
            // Without gravity the player stays at the height that join or move sets instead of
            // falling between ticks.
            player.setNoGravity(true);
            return player;
        }

        void join(ServerPlayer player, ChunkPos home) {
            // Adds the player straight into the list and map, without a login handshake, before
            // adding the entity to the world.
            online.add(player); byUuid.put(player.getUUID(), player);
            player.setPos(home.getMinBlockX() + 8.5, 90, home.getMinBlockZ() + 8.5);
            level.addNewPlayer(player);
        }

        /**
         * Returns the block at (minX+4, 89, minZ+4) of the player's home chunk. The chest sits 4
         * blocks east of it and the door 6 blocks east, so all of them stay inside the chunk. For
         * example, with minX = 96 the floor is at x 100, the chest at x 104 and the door at x 106.
         */
        BlockPos floor(int player) { ChunkPos c = homes.get(player); return new BlockPos(c.getMinBlockX() + 4, 89, c.getMinBlockZ() + 4); }
        /**
         * Stands the player 2.5 blocks east of the target and one block above it, and heals the
         * player to 20 so earlier PvP damage does not carry over.
         */
        void move(ServerPlayer player, BlockPos pos) { player.setPos(pos.getX() + 2.5, pos.getY() + 1, pos.getZ() + 0.5); player.setHealth(20); }

        void tick() {
            if (level.getGameTime() == startGameTime) return;
            int serverTick = level.getServer().getTickCount();
            if (lastServerTick >= 0 && serverTick > lastServerTick) {
                // The array is a ring of 100 slots, and slot (serverTick-1) mod 100 holds the
                // previous complete tick. For example, serverTick 250 reads slot 49. Zero entries
                // are skipped.
                long nanos = serverTickTimes[Math.floorMod(serverTick - 1, 100)];
                if (nanos > 0) minecraftTickMillis.add(nanos / 1_000_000.0);
            }
            lastServerTick = serverTick;
            tick++;
            // Only players currently in the online list are ticked, so logged-out entities stay
            // frozen.
            for (ServerPlayer player : players) if (online.contains(player)) player.doTick();
            // A round runs every 100 ticks except on the final tick. The round at a day's 6100
            // does nothing, because every player is offline between the logout at 6000 and the
            // relog at 6200.
            if (tick % 100 == 0 && tick < TICKS) round();
            if (tick == 1000) pvp();
            if (tick % 24000 == 6000) logoutAll();
            if (tick % 24000 == 6200) relogAll();
            if (tick % 24000 == 0) System.out.println("BETTER_CLAIM_LEGACY_DAY_PROGRESS: " + (tick / 24000) + "/" + DAYS);
            minOnline = Math.min(minOnline, online.size());
            if (online.isEmpty()) offlineTicks++;
            if (tick == TICKS) {
                // The sample check allows up to two missing samples; the first call records none,
                // because lastServerTick is still -1.
                check(level.getGameTime() - startGameTime == TICKS, "All Minecraft days elapsed");
                check(online.size() == PLAYERS && offline.isEmpty(), "All players returned");
                check(minecraftTickMillis.size() >= TICKS - 2, "Minecraft tick timer covered the scenario");
                check(counts.getOrDefault("placements_denied", 0L) > 0 && counts.getOrDefault("placements_allowed", 0L) > 0
                    && counts.getOrDefault("breaks_denied", 0L) > 0 && counts.getOrDefault("breaks_allowed", 0L) > 0,
                    "Both permission outcomes were exercised");
                finish(true, "");
                helper.succeed();
            }
        }

        /**
         * Owner i hosts player i+1, wrapping around, so owner 19 hosts player 0. allowed is true
         * when tick/100 is even: tick 100 gives 1, so the rights are denied, and tick 200 gives 2,
         * so they are allowed.
         */
        void round() {
            for (int owner = 0; owner < PLAYERS; owner++) {
                if (offline.contains(owner) || offline.contains((owner + 1) % PLAYERS)) continue;
                ServerPlayer host = players.get(owner);
                ServerPlayer guest = players.get((owner + 1) % PLAYERS);
                ChunkPos home = homes.get(owner);
                ClaimEntry claim = manager.at(level, home.x, home.z);
                boolean allowed = tick / 100 % 2 == 0;
                manager.setRight(host, claim, ClaimRole.VISITOR, ClaimPermission.PLACE, allowed);
                manager.setRight(host, claim, ClaimRole.VISITOR, ClaimPermission.BREAK, allowed);
                // Every visitor right gets the same value, so the probe, chest and door
                // expectations all depend on the same allowed flag.
                for (ClaimPermission right : List.of(ClaimPermission.INTERACT, ClaimPermission.CONTAINERS,
                    ClaimPermission.CHESTS, ClaimPermission.DOORS)) {
                    manager.setRight(host, claim, ClaimRole.VISITOR, right, allowed);
                }
                // The host is probed with true on every round, to check that the owner is never
                // blocked by its own visitor rights.
                probe(host, owner, true);
                probe(guest, owner, allowed);
                chest(guest, floor(owner).east(4), allowed);
                door(guest, floor(owner).east(6).above(), allowed);
                check(manager.count(host.getUUID()) == 1, "Claim remains owned during activity");
            }
            count("rounds");
        }

        /**
         * Places cobblestone onto a freshly set stone floor, then breaks a cobblestone block with
         * a diamond pickaxe. An allowed place must consume the action, leave cobblestone above and
         * reduce the stack from 4 to 3; a denied place must leave air and 4 items.
         */
        void probe(ServerPlayer player, int owner, boolean allowed) {
            BlockPos pos = floor(owner);
            move(player, pos);
            level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
            ItemStack stack = new ItemStack(Items.COBBLESTONE, 4);
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
            InteractionResult result = player.gameMode.useItemOn(
                player, level, stack, InteractionHand.MAIN_HAND, hit);
            check(result.consumesAction() == allowed
                && level.getBlockState(pos.above()).is(allowed ? Blocks.COBBLESTONE : Blocks.AIR)
                && stack.getCount() == (allowed ? 3 : 4), "Block placement and inventory: " + player.getName().getString());
            count(allowed ? "placements_allowed" : "placements_denied");

            // The block above is reset to cobblestone, so the break test does not depend on
            // whether the placement succeeded.
            level.setBlockAndUpdate(pos.above(), Blocks.COBBLESTONE.defaultBlockState());
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
            boolean destroyed = player.gameMode.destroyBlock(pos.above());
            check(destroyed == allowed && level.getBlockState(pos.above()).isAir() == allowed,
                "Real block breaking: " + player.getName().getString());
            count(allowed ? "breaks_allowed" : "breaks_denied");
            level.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
        }

        /**
         * Uses an empty hand so useItemOn acts on the block, and clears the space above the chest
         * so that only the claim rights decide whether it opens.
         */
        void chest(ServerPlayer player, BlockPos pos, boolean allowed) {
            move(player, pos);
            player.closeContainer();
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
            level.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            // containerMenu differs from inventoryMenu only when the chest menu actually opened.
            check((player.containerMenu != player.inventoryMenu) == allowed, "Actual chest access");
            count(allowed ? "containers_allowed" : "containers_denied");
            player.closeContainer();
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }

        void door(ServerPlayer player, BlockPos pos, boolean allowed) {
            move(player, pos.below());
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
            BlockState closed = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.OPEN, false);
            // Flag 2 sends the change to clients without neighbour updates, so the lower half is
            // not removed while the upper half is still missing.
            level.setBlock(pos, closed.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 2);
            level.setBlock(pos.above(), closed.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2);
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
            // A denied visitor must leave the door closed; an allowed one must toggle it open.
            check(level.getBlockState(pos).getValue(DoorBlock.OPEN) == allowed, "Actual door access");
            count(allowed ? "doors_allowed" : "doors_denied");
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
        }

        /**
         * Runs once, at tick 1000, in player 0's claim with player 1 attacking. First the default
         * denial is checked in both the rule and real damage. Then the owner grants PvP, damage
         * must land, and the rule is finally revoked so that every later day starts from a deny.
         */
        void pvp() {
            ServerPlayer attacker = players.get(1), target = players.get(0);
            BlockPos pos = floor(0); move(attacker, pos); move(target, pos);
            ClaimEntry claim = manager.at(level, homes.get(0).x, homes.get(0).z);
            check(!manager.rule(level, pos, ClaimRule.PVP), "PvP defaults to denied");
            check(!ClaimCombatProtection.mayFight(attacker, target, attacker),
                "Combat protection rejects PvP by default");
            count("pvp_policy_denied");
            // The post-hit cooldown is cleared and health reset, so any change in health comes
            // only from this attack.
            target.invulnerableTime = 0; target.hurtTime = 0; target.setHealth(20);
            target.hurt(level.damageSources().playerAttack(attacker), 3.0F);
            check(target.getHealth() == 20, "Denied PvP prevents actual damage");
            count("pvp_damage_denied");
            manager.policy(claim, claim.policy.rule("pvp", true));
            check(manager.rule(level, pos, ClaimRule.PVP), "Owner PvP grant takes effect with zero test delay");
            check(manager.rule(level, attacker.blockPosition(), ClaimRule.PVP)
                && manager.rule(level, target.blockPosition(), ClaimRule.PVP), "Both combat positions allow PvP");
            check(ClaimCombatProtection.mayFight(attacker, target, attacker),
                "Combat protection permits PvP after owner grant");
            count("pvp_policy_allowed");
            target.invulnerableTime = 0; target.hurtTime = 0; target.setHealth(20);
            target.hurt(level.damageSources().playerAttack(attacker), 3.0F);
            check(target.getHealth() < 20, "Allowed PvP causes actual damage; serverPvp=" + level.getServer().isPvpAllowed());
            count("pvp_damage_allowed");
            target.setHealth(20);
            manager.policy(claim, claim.policy.rule("pvp", false));
        }

        void logoutAll() {
            for (int index = 0; index < PLAYERS; index++) {
                ServerPlayer player = players.get(index);
                // Puts index+1 emeralds (1 to 20) into slot 9 before logging out, giving each
                // player a distinct marker that relogAll checks after reloading from disk.
                player.getInventory().setItem(9, new ItemStack(Items.EMERALD, index + 1));
                // Going through PlayerList.remove follows the normal logout path, and the check
                // then confirms it also emptied the reflected list and map.
                level.getServer().getPlayerList().remove(player);
                check(!online.contains(player) && byUuid.get(player.getUUID()) == null, "Logout removes player " + index);
                offline.add(index); count("logouts");
            }
        }

        /**
         * Builds a new entity with the same UUID, loads its saved data, checks the emerald marker,
         * then replaces the old entity in players and joins the new one. The claim count and BREAK
         * permission are checked against the fresh entity, to show that claims are tied to the
         * UUID rather than the entity object.
         */
        void relogAll() {
            for (int index = 0; index < PLAYERS; index++) {
                ServerPlayer old = players.get(index);
                ServerPlayer fresh = create(index);
                var loaded = level.getServer().getPlayerList().load(fresh);
                check(loaded.isPresent(), "Player file exists for " + index);
                check(fresh.getInventory().getItem(9).getCount() == index + 1,
                    "Inventory survives offline disk reload " + index);
                players.set(index, fresh);
                join(fresh, homes.get(index));
                check(manager.count(fresh.getUUID()) == 1
                    && manager.may(fresh, level, homes.get(index).x, homes.get(index).z, ClaimPermission.BREAK),
                    "Claim and permissions survive fresh player entity " + index);
                check(old != fresh && old.isRemoved(), "Old entity is discarded");
                offline.remove(index); count("disk_rejoins");
            }
        }

        void finish(boolean success, String failure) {
            // Returns at once on a second call and sets closed before anything else, so the tick
            // lambda stops even if cleanup below throws.
            if (closed) return; closed = true;
            int elapsed = tick;
            try {
                for (int index = 0; index < players.size(); index++) {
                    ServerPlayer player = players.get(index);
                    ChunkPos home = homes.get(index);
                    // online is null if start failed before the reflection step; only players
                    // still online get their home unclaimed and are removed.
                    if (online != null && online.contains(player)) {
                        move(player, floor(index));
                        manager.unclaimBatchStatus(player, List.of(home));
                        level.getServer().getPlayerList().remove(player);
                    }
                }
            } finally {
                // Inside finally, so connections are closed and the settings are restored even if
                // unclaiming or removal throws.
                connections.forEach(RecordingConnection::close);
                TelreRenConfig.XP_COST.set(oldCost);
                TelreRenConfig.CLAIM_DELAY.set(oldDelay);
                TelreRenConfig.PVP_DELAY.set(oldPvpDelay);
                level.getServer().setPvpAllowed(oldServerPvp);
                TelreRenConfig.CLAIM_RADIUS.set(oldRadius);
                TelreRenConfig.MAX_CLAIMS.set(oldMax);
                TelreRenConfig.REQUIRE_ADJACENT.set(oldAdjacent);
            }

            // A LinkedHashMap keeps the report fields in the order they are inserted here.
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("success", success);
            result.put("failure", failure);
            result.put("players", PLAYERS);
            result.put("days", DAYS);
            result.put("script_ticks", elapsed);
            result.put("world_ticks", level.getGameTime() - startGameTime);
            result.put("minimum_online_players", minOnline);
            result.put("all_players_offline_ticks", offlineTicks);
            result.put("counts", counts);
            result.put("minecraft_tick_server_ms", tickSummary(minecraftTickMillis));
            // Drops the first 1000 samples; when there are fewer, the sublist is empty and
            // tickSummary reports samples 0.
            result.put("warm_minecraft_tick_server_ms", tickSummary(
                minecraftTickMillis.subList(Math.min(1_000, minecraftTickMillis.size()), minecraftTickMillis.size())));
            result.put("scope", PLAYERS + " scripted ServerPlayer entities, real world ticks and gameMode build/break/chest/door calls, " +
                "actual PvP damage with test-server PvP enabled, vanilla logout save and fresh player-file load. Embedded connections; " +
                "no real TCP clients. Tick timings are Minecraft's tickServer stopwatch from the preceding complete tick, excluding " +
                "later PostServerTick handlers and external test-process contention. Other rules are outside this test.");
            try {
                // Writes to the working directory, replacing any earlier report; an I/O failure is
                // rethrown unchecked, after the settings have already been restored.
                Files.writeString(Path.of("legacy-day-result.json"), new GsonBuilder().setPrettyPrinting().create().toJson(result));
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            System.out.println("BETTER_CLAIM_LEGACY_DAY_" + (success ? "PASSED" : "FAILED")
                + ": ticks=" + elapsed + ", assertions=" + counts.getOrDefault("assertions", 0L));
        }

        /**
         * Uses nearest-rank percentiles at index ceil(n·p)−1 of the sorted list. For n = 24000,
         * p50 is index 11999, p95 is 22799 and p99 is 23759; for n = 1, every percentile is the
         * single value. An empty list yields only a samples count of 0.
         */
        Map<String, Object> tickSummary(List<Double> values) {
            if (values.isEmpty()) return Map.of("samples", 0);
            List<Double> sorted = new ArrayList<>(values); sorted.sort(Double::compare);
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("samples", sorted.size());
            result.put("p50", sorted.get((int) Math.ceil(sorted.size() * 0.50) - 1));
            result.put("p95", sorted.get((int) Math.ceil(sorted.size() * 0.95) - 1));
            result.put("p99", sorted.get((int) Math.ceil(sorted.size() * 0.99) - 1));
            result.put("max", sorted.getLast());
            // Counts the samples above 50 ms.
            result.put("over_50ms", sorted.stream().filter(value -> value > 50.0).count());
            return result;
        }
    }
}

/*
 * Registers the mod's game tests under the "better_claim" namespace, all on the "empty" template.
 * Each test first reads JVM system properties and calls succeed() at once unless the current
 * launch mode selects it, so one launch runs one family: a single legacy reference suite, short
 * tests, the full scenario, endurance, cold loaders, restart phases, or the default claim tests.
 * Most tests hand off to runner classes. Three build unconnected ServerPlayers and drive the
 * per-server ClaimManager directly, claiming a chunk and then releasing it or the fake players in
 * finally blocks.
 */
package dev.telreren;

import com.mojang.authlib.GameProfile;

import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimSaveBenchmark;
import dev.telreren.protection.ClaimProtection;
import dev.telreren.testing.ClaimBlockEventTest;
import dev.telreren.testing.ClaimChunkAutosaveTest;
import dev.telreren.testing.ClaimEnchantmentLookupTest;
import dev.telreren.testing.ClaimInitialChunkSendTest;
import dev.telreren.testing.ClaimInventoryCriteriaTest;
import dev.telreren.testing.ClaimLoaderPerformanceTest;
import dev.telreren.testing.ClaimLoginProtocolTest;
import dev.telreren.testing.ClaimLoginSchedulingTest;
import dev.telreren.testing.ClaimRestartTest;
import dev.telreren.testing.ClaimServerPerformanceTest;
import dev.telreren.testing.ClaimUnloadRequeueTest;
import dev.telreren.testing.ReferenceOfflineGameTests;
import dev.telreren.testing.ReferenceShortTests;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.connection.ConnectionType;

/** Game tests that exercise the NeoForge port. */
@PrefixGameTestTemplate(false)
@GameTestHolder("better_claim")
public final class NeoPortGameTests {
    /**
     * Boolean.getBoolean is true only when the property exists and equals "true" ignoring case, so
     * an unset or misspelled flag makes this pass without running the initial chunk send suite.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void originalInitialChunks(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceLegacyJoinSystemsOnly")) {
            helper.succeed();
            return;
        }
        ClaimInitialChunkSendTest.run(helper);
    }

    /**
     * Uses the same join-systems flag as the initial chunk test, so both login suites run together
     * in that mode.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void originalQueuedLogins(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceLegacyJoinSystemsOnly")) {
            helper.succeed();
            return;
        }
        ClaimLoginSchedulingTest.run(helper);
    }

    /**
     * Gets the longest timeout of the legacy join suites, 2000 ticks, because the login protocol
     * suite runs in its own flag mode.
     */
    @GameTest(template = "empty", timeoutTicks = 2000)
    public static void originalLoginProtocol(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceLegacyLoginProtocolOnly")) {
            helper.succeed();
            return;
        }
        ClaimLoginProtocolTest.run(helper);
    }

    /**
     * Runs the chunk autosave suite only in the chunk-save mode, within 1300 ticks.
     */
    @GameTest(template = "empty", timeoutTicks = 1300)
    public static void originalChunkAutosave(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceLegacyChunkSaveOnly")) {
            helper.succeed();
            return;
        }
        ClaimChunkAutosaveTest.run(helper);
    }

    /**
     * Shares the legacy-systems flag with the enchantment lookup test, so both run in one launch.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void originalBlockEvents(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceLegacySystemsOnly")) {
            helper.succeed();
            return;
        }
        ClaimBlockEventTest.run(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void originalEnchantmentLookup(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceLegacySystemsOnly")) {
            helper.succeed();
            return;
        }
        ClaimEnchantmentLookupTest.run(helper);
    }

    /**
     * Has no gating check, so the offline idle suite runs in every launch mode, including the ones
     * that skip everything else.
     */
    @GameTest(template = "empty", timeoutTicks = 5000)
    public static void nativeOfflineIdle(GameTestHelper helper) {
        ReferenceOfflineGameTests.run(helper);
    }

    /**
     * Runs the save benchmark only when the save-only flag is true.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void originalSaveBenchmark(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceSaveOnly")) {
            helper.succeed();
            return;
        }
        ClaimSaveBenchmark.run(helper);
    }

    /**
     * Gated on the property being present rather than true, so any value of restartPhase,
     * including an empty one, runs the restart suite with a 500,000-tick budget.
     */
    @GameTest(template = "empty", timeoutTicks = 500_000)
    public static void originalRestart(GameTestHelper helper) {
        if (System.getProperty("telreren.restartPhase") == null) {
            helper.succeed();
            return;
        }
        ClaimRestartTest.run(helper);
    }

    /**
     * Runs the cold loader performance suite only in the cold-only mode, within 100,000 ticks.
     */
    @GameTest(template = "empty", timeoutTicks = 100_000)
    public static void referenceColdLoaders(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceColdOnly")) {
            helper.succeed();
            return;
        }
        ClaimLoaderPerformanceTest.run(helper);
    }

    /**
     * Works as the inverse of the exclusive modes: each single-suite flag checked below ends the
     * test at once, so short tests never run alongside a legacy suite.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void referenceShortTests(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceLegacyUnloadOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceLegacyServerPerformanceOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceLegacyInventoryOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceLegacyJoinSystemsOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceLegacyLoginProtocolOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceLegacyChunkSaveOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceLegacySystemsOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceOfflineOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceSaveOnly")) {
            helper.succeed();
            return;
        }
        // Uses the same presence test as the restart game test, so any restart phase suppresses
        // the short tests.
        if (System.getProperty("telreren.restartPhase") != null) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceColdOnly")) {
            helper.succeed();
            return;
        }
        // Runs the short suite only when referenceShortOnly is true and fullScenario is not. For
        // example, shortOnly=true with fullScenario unset runs it, and both true just succeeds.
        if (!Boolean.getBoolean("telreren.referenceShortOnly") || Boolean.getBoolean("telreren.fullScenario"))
            helper.succeed();
        else
            ReferenceShortTests.run(helper);
    }

    /**
     * Builds a game packet listener for a player that has no real client, using a bare serverbound
     * Connection and a cookie with zero latency, default client settings, no transfer and the
     * NeoForge connection type. The vanilla superclass constructor installs itself as the player's
     * connection, which is why callers can discard the instance.
     */
    private static final class DroppingListener extends ServerGamePacketListenerImpl {
        DroppingListener(ServerPlayer player) {
            super(player.level().getServer(), new Connection(PacketFlow.SERVERBOUND), player,
                    new CommonListenerCookie(
                            player.getGameProfile(), 0, ClientInformation.createDefault(), false,
                            ConnectionType.NEOFORGE));
        }

        /**
         * Overriding send keeps the game-mode code from writing block or inventory updates into a
         * connection with no channel.
         */
        @Override
        public void send(Packet<?> packet) {
            // Outgoing packets are dropped; no client is attached.
        }
    }

    /**
     * Runs the legacy multiplayer day only when fullScenario is true and neither cold-only nor
     * short-only is set. Its timeout sits 100 ticks above the soak tests.
     */
    @GameTest(template = "empty", timeoutTicks = 490_100)
    public static void fullMultiplayerDay(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceColdOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceShortOnly")) {
            helper.succeed();
            return;
        }
        if (!Boolean.getBoolean("telreren.fullScenario")) {
            helper.succeed();
            return;
        }
        LegacyMultiplayerDayTest.run(helper);
    }

    /**
     * This is the default heavy test: it runs the stress scenario only when none of cold-only,
     * short-only, fullScenario or endurance is set.
     */
    @GameTest(template = "empty", timeoutTicks = 490_000)
    public static void twentyPlayerSoak(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceColdOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceShortOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.fullScenario")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.endurance")) {
            helper.succeed();
            return;
        }
        ClaimPortStress.run(helper);
    }

    /**
     * Runs the endurance variant only under the endurance flag. Because the soak test skips on
     * that same flag, the two never run in one launch.
     */
    @GameTest(template = "empty", timeoutTicks = 490_000)
    public static void twentyDayEndurance(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceColdOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceShortOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.fullScenario")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.endurance")) ClaimPortStress.runEndurance(helper);
        else helper.succeed();
    }

    /**
     * Default-mode check that a claim lets its owner break blocks and stops a stranger. It tests
     * first through ClaimManager.may and then through the break-event handler.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void claimProtectsVisitorBlocks(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceColdOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceShortOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.fullScenario")) {
            helper.succeed();
            return;
        }
        // Both players get random UUIDs and are never added to the level. They exist only as
        // identities for permission checks and event sources.
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.randomUUID(), "ClaimOwner"), ClientInformation.createDefault());
        ServerPlayer visitor = new ServerPlayer(
                level.getServer(), level, new GameProfile(UUID.randomUUID(), "ClaimVisitor"),
                ClientInformation.createDefault());
        // absolutePos maps the structure-relative (1,1,1) to world coordinates, and the claimed
        // chunk comes from that. For example, absolute x 37 and z -5 give chunk (2, -1) by
        // shifting right by 4 bits.
        BlockPos blockPos = helper.absolutePos(new BlockPos(1, 1, 1));
        owner.setPos(blockPos.getX() + 0.5, blockPos.getY() + 1, blockPos.getZ() + 0.5);
        ChunkPos chunk = new ChunkPos(blockPos);
        ClaimManager manager = ClaimManager.get(level.getServer());
        // claimBatchStatus reports its outcome as a string. Anything other than "claimed" throws
        // before the try block, so no unclaim is attempted for a claim that was never made.
        if (!"claimed".equals(manager.claimBatchStatus(owner, List.of(chunk))))
            throw new GameTestAssertException("Could not claim the test chunk");
        // The finally block releases the chunk even when an assertion throws, so later tests that
        // share the server-wide ClaimManager start without this claim.
        try {
            if (!manager.may(owner, level, chunk.x, chunk.z, ClaimPermission.BREAK))
                throw new GameTestAssertException("Owner should be able to break");
            if (manager.may(visitor, level, chunk.x, chunk.z, ClaimPermission.BREAK))
                throw new GameTestAssertException("Visitor should not be able to break");
            // Puts real stone in place so the final assertBlockPresent has something to confirm
            // after both events.
            helper.setBlock(new BlockPos(1, 1, 1), Blocks.STONE);
            BlockEvent.BreakEvent denied = new BlockEvent.BreakEvent(level, blockPos, Blocks.STONE.defaultBlockState(),
                    visitor);
            // Calls the handler directly instead of posting to the event bus, so the only
            // observable result is the event's cancelled flag.
            new ClaimProtection().breakBlock(denied);
            if (!denied.isCanceled()) throw new GameTestAssertException("Visitor block break was not cancelled");
            BlockEvent.BreakEvent allowed = new BlockEvent.BreakEvent(level, blockPos, Blocks.STONE.defaultBlockState(),
                    owner);
            new ClaimProtection().breakBlock(allowed);
            if (allowed.isCanceled()) throw new GameTestAssertException("Owner block break was cancelled");
            // Constructing and handling a BreakEvent does not remove the block itself. This
            // confirms that neither the denied nor the allowed event changed the world.
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(1, 1, 1));
            helper.succeed();
        } finally {
            manager.unclaimBatchStatus(owner, List.of(chunk));
        }
    }

    /**
     * Drives real placement and breaking through the server game mode. It checks that a denied
     * placement leaves the item stack and world untouched, and that owner-granted rights then
     * allow exactly one placement and one break.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void deniedPlacementKeepsStack(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceColdOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceShortOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.fullScenario")) {
            helper.succeed();
            return;
        }
        ServerLevel world = helper.getLevel();
        ServerPlayer owner = new ServerPlayer(world.getServer(), world,
                new GameProfile(UUID.randomUUID(), "PlacementOwner"), ClientInformation.createDefault());
        ServerPlayer visitor = new ServerPlayer(
                world.getServer(), world, new GameProfile(UUID.randomUUID(), "PlacementVisitor"),
                ClientInformation.createDefault());
        // Gives the visitor a connection that drops outgoing packets.
        new DroppingListener(visitor);
        // Survival mode matters because creative placement does not shrink stacks, which would
        // hide the count checks below.
        owner.setGameMode(GameType.SURVIVAL);
        visitor.setGameMode(GameType.SURVIVAL);
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        // Place both players beside the target block, then drive the server game-mode
        // placement path directly.
        owner.setPos(pos.getX() + 3.5, pos.getY() + 1, pos.getZ() + 0.5);
        visitor.setPos(pos.getX() + 2.5, pos.getY() + 1, pos.getZ() + 0.5);
        List<ChunkPos> chunks = List.of(new ChunkPos(pos));
        ClaimManager manager = ClaimManager.get(world.getServer());
        // Both config values and both block states are captured before the try, so the finally
        // block can restore them after the fixture zeroes the claim cost and delay.
        int oldCost = TelreRenConfig.XP_COST.get(), oldDelay = TelreRenConfig.CLAIM_DELAY.get();
        BlockState oldFloor = world.getBlockState(pos), oldAbove = world.getBlockState(pos.above());
        try {
            TelreRenConfig.XP_COST.set(0);
            TelreRenConfig.CLAIM_DELAY.set(0);
            // The claim happens inside the try here, so the cleanup must tolerate a claim that
            // failed.
            if (!"claimed".equals(manager.claimBatchStatus(owner, chunks)))
                throw new GameTestAssertException("Placement fixture claim must succeed");
            world.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            world.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
            // Aims at the top face of the stone so any placement lands at pos.above(). For
            // example, pos (10,64,5) gives a hit vector of (10.5,65.0,5.5).
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
            // Covers both hands and both a full stack of 64 and a single item, with three attempts
            // each, for 12 denied calls. With a count of 1, a successful placement would empty the
            // stack, and the count check would catch it.
            for (InteractionHand hand : InteractionHand.values())
                for (int amount : new int[] {64, 1}) {
                    ItemStack stack = new ItemStack(Items.COBBLESTONE, amount);
                    stack.set(DataComponents.CUSTOM_NAME, Component.literal("Preserve me"));
                    // The same stack object is put in hand and passed to useItemOn, so the
                    // identity check below catches any code that swaps in a copy.
                    visitor.setItemInHand(hand, stack);
                    for (int attempt = 0; attempt < 3; attempt++) {
                        // Server-side handler for using an item on a block.
                        InteractionResult result = visitor.gameMode.useItemOn(visitor, world, stack, hand, hit);
                        // A denied attempt fails the test if it reports a consumed action, leaves
                        // a block above, changes the count or replaces the held stack.
                        if (result.consumesAction() || !world.getBlockState(pos.above()).isAir()
                                || stack.getCount() != amount || visitor.getItemInHand(hand) != stack)
                            throw new GameTestAssertException("Denied placement changed stack or block: "
                                    + hand + "/" + amount);
                    }
                }
            // The loop leaves a one-item stack in the off hand. Clearing it means only the fresh
            // main-hand stack takes part in the allowed steps.
            visitor.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            ClaimEntry claim = manager.at(world, chunks.getFirst().x, chunks.getFirst().z);
            // The owner acts as the granting player. The right goes to the VISITOR role of the
            // claim found by chunk coordinates, not to this player by name.
            manager.setRight(owner, claim, ClaimRole.VISITOR, ClaimPermission.PLACE, true);
            ItemStack allowed = new ItemStack(Items.COBBLESTONE, 8);
            visitor.setItemInHand(InteractionHand.MAIN_HAND, allowed);
            InteractionResult result = visitor.gameMode.useItemOn(
                    visitor, world, allowed, InteractionHand.MAIN_HAND, hit);
            // Starting from 8, a correct placement leaves exactly 7 and cobblestone above the
            // stone.
            if (!result.consumesAction() || !world.getBlockState(pos.above()).is(Blocks.COBBLESTONE)
                    || allowed.getCount() != 7)
                throw new GameTestAssertException("Allowed placement must consume exactly one block: " + result);
            // Break through the server game mode, first without and then with the break right.
            visitor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
            // A denied destroyBlock must return false and leave the cobblestone. The pickaxe rules
            // out a failure caused by the tool.
            if (visitor.gameMode.destroyBlock(pos.above())
                    || !world.getBlockState(pos.above()).is(Blocks.COBBLESTONE))
                throw new GameTestAssertException("Actual denied break removed a protected block");
            // After the owner grants BREAK, the same call must succeed and leave air.
            manager.setRight(owner, claim, ClaimRole.VISITOR, ClaimPermission.BREAK, true);
            if (!visitor.gameMode.destroyBlock(pos.above()) || !world.getBlockState(pos.above()).isAir())
                throw new GameTestAssertException("Actual allowed break failed after owner grant");
            helper.succeed();
        } finally {
            // Unclaims only if a claim still exists at the chunk. This covers a claim that failed
            // at the start of the try.
            if (manager.at(world, chunks.getFirst().x, chunks.getFirst().z) != null)
                manager.unclaimBatchStatus(owner, chunks);
            // The world and config are restored after the unclaim, in every outcome, so other
            // tests see the original floor and settings.
            world.setBlockAndUpdate(pos, oldFloor);
            world.setBlockAndUpdate(pos.above(), oldAbove);
            TelreRenConfig.XP_COST.set(oldCost);
            TelreRenConfig.CLAIM_DELAY.set(oldDelay);
        }
    }

    /**
     * Both players are built with random identities and the owner is positioned at the base, but
     * only the visitor and base position go to the policy probe. The finally block discards both
     * players whether or not the probe throws.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void policyAndSeparatedBases(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceColdOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceShortOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.fullScenario")) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.randomUUID(), "ClaimPolicyOwner"), ClientInformation.createDefault());
        ServerPlayer visitor = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.randomUUID(), "ClaimPolicyGuest"), ClientInformation.createDefault());
        BlockPos base = helper.absolutePos(new BlockPos(1, 1, 1));
        owner.setPos(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5);
        try {
            ClaimPortPolicyProbe.run(helper.getLevel(), visitor, base);
            helper.succeed();
        } finally {
            owner.discard();
            visitor.discard();
        }
    }

    /**
     * Succeeds only if the reservation probe returns without throwing. There is no tick
     * scheduling, so the check completes on the first tick.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void reservationPayment(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceColdOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.referenceShortOnly")) {
            helper.succeed();
            return;
        }
        if (Boolean.getBoolean("telreren.fullScenario")) {
            helper.succeed();
            return;
        }
        ClaimPortPolicyProbe.runReservation(
                helper.getLevel(), helper.absolutePos(new BlockPos(1, 1, 1)));
        helper.succeed();
    }

    /**
     * Runs the inventory criteria suite only in its own legacy mode, within 3000 ticks.
     */
    @GameTest(template = "empty", timeoutTicks = 3000)
    public static void originalInventoryCriteria(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceLegacyInventoryOnly")) {
            helper.succeed();
            return;
        }
        ClaimInventoryCriteriaTest.run(helper);
    }

    /**
     * Runs the legacy server performance suite only in its own mode, within 100,000 ticks.
     */
    @GameTest(template = "empty", timeoutTicks = 100_000)
    public static void originalServerPerformance(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceLegacyServerPerformanceOnly")) {
            helper.succeed();
            return;
        }
        ClaimServerPerformanceTest.run(helper);
    }

    /**
     * Runs the unload requeue suite only in the legacy unload mode, within 200 ticks.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void nativeUnloadRequeue(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceLegacyUnloadOnly")) {
            helper.succeed();
            return;
        }
        ClaimUnloadRequeueTest.run(helper);
    }
}

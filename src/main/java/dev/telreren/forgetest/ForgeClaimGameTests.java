/*
 * Registers the Forge GameTest entry points for the claim mod and uses JVM system properties to
 * decide which of them do real work in a launch. Most entry points read one or more boolean
 * properties first, then call helper.succeed() and return when the run is not theirs, so one
 * launch exercises only the selected suite while the rest pass at once. The remaining tests create
 * mock players in the test structure and temporarily change TelreRenConfig values. They then claim
 * the chunk under relative position (1,1,1) and check permission and protection outcomes. Their
 * finally blocks restore config, blocks and claims so later tests find the server as it was.
 */
package dev.telreren.forgetest;

import dev.telreren.TelreRenConfig;
import dev.telreren.ClaimPortPolicyProbe;
import dev.telreren.ClaimPortStress;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimSaveBenchmark;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimResultPayload;
import dev.telreren.protection.ClaimProtection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTest;
import net.minecraftforge.gametest.GameTestNamespace;

/**
 * All tests in this class are registered under the better_claim namespace.
 */
@GameTestNamespace("better_claim")
public final class ForgeClaimGameTests {
    /**
     * Runs the server performance suite only when telreren.referenceServerPerformanceOnly is true.
     * Boolean.getBoolean reads an absent property, or any value other than "true", as false, so in
     * a default launch this test passes immediately.
     */
    @GameTest(maxTicks = 100000)
    public static void originalServerPerformance(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceServerPerformanceOnly")) { helper.succeed(); return; }
        ClaimServerPerformanceTest.run(helper);
    }

    /**
     * Gated by telreren.referenceLoginProtocolOnly in the same way as the performance test above.
     */
    @GameTest(maxTicks = 5000)
    public static void originalLoginProtocol(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceLoginProtocolOnly")) { helper.succeed(); return; }
        ClaimLoginProtocolTest.run(helper);
    }

    /**
     * Gated by telreren.referenceChunkSaveOnly.
     */
    @GameTest(maxTicks = 2000)
    public static void originalChunkAutosave(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceChunkSaveOnly")) { helper.succeed(); return; }
        ClaimChunkAutosaveTest.run(helper);
    }

    /**
     * Has no property check of its own here, so ReferenceOfflineGameTests.run is entered in every
     * launch.
     */
    @GameTest(maxTicks = 5000)
    public static void originalOffline(GameTestHelper helper) { ReferenceOfflineGameTests.run(helper); }

    /**
     * Tests only whether telreren.restartPhase is present, not its value, so any setting, even
     * "false", runs the restart test.
     */
    @GameTest(maxTicks = 500000)
    public static void originalRestart(GameTestHelper helper) {
        if (System.getProperty("telreren.restartPhase") == null) { helper.succeed(); return; }
        ClaimRestartTest.run(helper);
    }

    /**
     * Gated by telreren.referenceInventoryOnly.
     */
    @GameTest(maxTicks = 4000)
    public static void originalInventoryCriteria(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceInventoryOnly")) { helper.succeed(); return; }
        ClaimInventoryCriteriaTest.run(helper);
    }

    /**
     * Uses the same telreren.referenceInventoryOnly switch as the inventory criteria test, so the
     * save benchmark and that test always run in the same launch.
     */
    @GameTest(maxTicks = 4000)
    public static void originalClaimSave(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceInventoryOnly")) { helper.succeed(); return; }
        ClaimSaveBenchmark.run(helper);
    }

    /**
     * Gated by telreren.referenceColdOnly.
     */
    @GameTest(maxTicks = 500000)
    public static void originalColdLoaders(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceColdOnly")) { helper.succeed(); return; }
        ClaimLoaderPerformanceTest.run(helper);
    }

    /**
     * The five tests from here through referenceinitialChunkSend all share the
     * telreren.referenceSystemsOnly switch, so enabling it runs all of them together.
     */
    @GameTest(maxTicks = 4000)
    public static void referenceblockEvents(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceSystemsOnly")) { helper.succeed(); return; }
        ClaimBlockEventTest.run(helper);
    }

    @GameTest(maxTicks = 4000)
    public static void referenceworldMetadata(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceSystemsOnly")) { helper.succeed(); return; }
        ClaimWorldMetadataTest.run(helper);
    }

    @GameTest(maxTicks = 4000)
    public static void referencespawnTicketExpiry(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceSystemsOnly")) { helper.succeed(); return; }
        ClaimSpawnTicketTest.run(helper);
    }

    @GameTest(maxTicks = 4000)
    public static void referenceloginScheduling(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceSystemsOnly")) { helper.succeed(); return; }
        ClaimLoginSchedulingTest.run(helper);
    }

    @GameTest(maxTicks = 4000)
    public static void referenceinitialChunkSend(GameTestHelper helper) {
        if (!Boolean.getBoolean("telreren.referenceSystemsOnly")) { helper.succeed(); return; }
        ClaimInitialChunkSendTest.run(helper);
    }

    /**
     * Skips whenever another exclusive mode is active, including referenceOfflineOnly and a
     * present restartPhase, and otherwise runs only if telreren.referenceCommonOnly is true.
     * Setting referenceCommonOnly together with, for example, referenceSystemsOnly therefore runs
     * neither common suite here.
     */
    @GameTest(maxTicks = 200)
    public static void referenceCommonTests(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceServerPerformanceOnly")) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.referenceLoginProtocolOnly")) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.referenceChunkSaveOnly")) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.referenceOfflineOnly")) { helper.succeed(); return; }
        if (System.getProperty("telreren.restartPhase") != null) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.referenceSystemsOnly")) { helper.succeed(); return; }
        if (!Boolean.getBoolean("telreren.referenceCommonOnly")) {
            helper.succeed(); return;
        }
        ReferenceCommonTests.run(helper);
    }

    private ForgeClaimGameTests() {
    }

    /**
     * Stands down in the systems and common modes. Otherwise it prints a marker line to standard
     * output before choosing a path. With telreren.fullScenario it passes at once and leaves the
     * work to fullMultiplayerDay. Otherwise telreren.portEndurance selects the endurance run over
     * the normal stress run.
     */
    @GameTest(maxTicks = 490000)
    public static void twentyPlayerSoak(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceSystemsOnly")) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.referenceCommonOnly")) { helper.succeed(); return; }
        System.out.println("BETTER_CLAIM_FORGE_SOAK_ENTRY");
        if (Boolean.getBoolean("telreren.fullScenario")) {
            helper.succeed(); // fullMultiplayerDay runs this scenario.
            return;
        }
        if (Boolean.getBoolean("telreren.portEndurance")) ClaimPortStress.runEndurance(helper);
        else ClaimPortStress.run(helper);
    }

    /**
     * Claims one chunk through the network handler, as a client request would, then checks that
     * the claim is stored and that the protection hook denies the visitor's block break and allows
     * the owner's.
     */
    @GameTest(maxTicks = 100)
    public static void claimAndProtect(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceSystemsOnly")) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.referenceCommonOnly")) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.fullScenario")) { helper.succeed(); return; }
        // Both config values are read before the try so the finally block can put them back even
        // if an assertion throws.
        int oldCost = TelreRenConfig.XP_COST.get();
        boolean oldAdjacent = TelreRenConfig.REQUIRE_ADJACENT.get();
        ServerPlayer owner = helper.makeMockServerPlayer(GameType.SURVIVAL);
        ServerPlayer visitor = helper.makeMockServerPlayerInLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        owner.setPos(Vec3.atCenterOf(pos));
        visitor.setPos(Vec3.atCenterOf(pos));
        // The arithmetic shift turns block coordinates into chunk coordinates and floors
        // negatives. For example, x = 17 gives chunk 1 and x = -1 gives chunk -1.
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        ClaimManager manager = ClaimManager.get(helper.getLevel().getServer());
        try {
            // XP cost and the adjacency requirement are switched off so that claiming this single
            // chunk does not depend on the owner's experience or on neighbouring claims.
            TelreRenConfig.XP_COST.set(0);
            TelreRenConfig.REQUIRE_ADJACENT.set(false);
            // A CLAIM action naming the same single chunk as its target and as its only list
            // entry, tagged with the owner's current dimension identifier.
            ClaimActionPayload claim = new ClaimActionPayload(
                    ClaimActionPayload.Action.CLAIM, cx, cz,
                    List.of(new ClaimActionPayload.Chunk(cx, cz)), 1)
                    .inDimension(owner.level().dimension().identifier().toString());
            List<CustomPacketPayload> replies = new ArrayList<>();
            // Replies are collected into a list instead of being sent, so the test can inspect
            // them.
            ClaimNetwork.process(owner, claim, replies::add);
            // Takes the first ClaimResultPayload among the replies. If the handler sent none,
            // orElseThrow raises NoSuchElementException and the test fails.
            ClaimResultPayload result = replies.stream()
                    .filter(ClaimResultPayload.class::isInstance)
                    .map(ClaimResultPayload.class::cast)
                    .findFirst()
                    .orElseThrow();
            helper.assertTrue("claimed".equals(result.status()), Component.literal("Claim request must succeed"));
            helper.assertTrue(manager.count(owner.getUUID()) == 1, Component.literal("Claim must be stored"));

            // The permission check and the break event below use the visitor as an online player,
            // so the fixture must have a connection.
            helper.assertTrue(visitor.connection != null, Component.literal("Visitor fixture needs a network connection"));
            helper.assertTrue(!manager.may(visitor, owner.level(), cx, cz, ClaimPermission.BREAK), Component.literal("Visitor must not break blocks"));
            // The protection hook is expected to return true and mark the event's result as denied
            // for the visitor.
            BlockEvent.BreakEvent blocked = new BlockEvent.BreakEvent(owner.level(), pos, Blocks.STONE.defaultBlockState(), visitor, Result.DEFAULT);
            helper.assertTrue(new ClaimProtection().breakBlock(blocked) && blocked.getResult().isDenied(), Component.literal("Protection hook must stop visitor block breaking"));
            // The same event for the owner must not be handled, meaning breakBlock returns false.
            BlockEvent.BreakEvent allowed = new BlockEvent.BreakEvent(owner.level(), pos, Blocks.STONE.defaultBlockState(), owner, Result.DEFAULT);
            helper.assertTrue(!new ClaimProtection().breakBlock(allowed), Component.literal("Protection hook must allow owner block breaking"));
            helper.succeed();
        } finally {
            // Restores the config changed above whether the assertions passed or threw.
            TelreRenConfig.XP_COST.set(oldCost);
            TelreRenConfig.REQUIRE_ADJACENT.set(oldAdjacent);
            // Unclaims only if a claim is still recorded at the chunk. If the claim step failed,
            // there is nothing to remove. Replies from this cleanup are discarded.
            if (manager.at(owner.level(), cx, cz) != null) {
                ClaimActionPayload remove = new ClaimActionPayload(
                        ClaimActionPayload.Action.UNCLAIM, cx, cz,
                        List.of(new ClaimActionPayload.Chunk(cx, cz)), 2)
                        .inDimension(owner.level().dimension().identifier().toString());
                ClaimNetwork.process(owner, remove, ignored -> {
                });
            }
        }
    }

    /**
     * Checks that a denied block placement leaves the block space empty and the stack untouched
     * for both hands and for full and single-item stacks. It then grants PLACE to visitors and
     * checks that one placement consumes exactly one item.
     */
    @GameTest(maxTicks = 100)
    public static void deniedPlacementKeepsStack(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceSystemsOnly")) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.referenceCommonOnly")) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.fullScenario")) { helper.succeed(); return; }
        ServerLevel world = helper.getLevel();
        ServerPlayer owner = helper.makeMockServerPlayer(GameType.SURVIVAL);
        ServerPlayer visitor = helper.makeMockServerPlayerInLevel();
        visitor.setGameMode(GameType.SURVIVAL);
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        // Owner and visitor are offset along x so that neither occupies the space above pos where
        // placement is attempted.
        owner.setPos(pos.getX() + 3.5, pos.getY() + 1, pos.getZ() + 0.5);
        visitor.setPos(pos.getX() + 2.5, pos.getY() + 1, pos.getZ() + 0.5);
        List<ChunkPos> chunks = List.of(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        ClaimManager manager = ClaimManager.get(world.getServer());
        int oldCost = TelreRenConfig.XP_COST.get();
        int oldDelay = TelreRenConfig.CLAIM_DELAY.get();
        // The original floor and the block above are saved so the finally block can restore the
        // structure.
        BlockState oldFloor = world.getBlockState(pos);
        BlockState oldAbove = world.getBlockState(pos.above());
        try {
            // Cost and claim delay are zeroed for the fixture claim and restored in finally.
            TelreRenConfig.XP_COST.set(0);
            TelreRenConfig.CLAIM_DELAY.set(0);
            helper.assertTrue("claimed".equals(manager.claimBatchStatus(owner, chunks)),
                    Component.literal("Placement fixture claim must succeed"));
            // Stone gives a solid face to click on, and air above it makes any placement directly
            // visible.
            world.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            world.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
            // Hits the top face of pos at its centre, so a successful placement would land in
            // pos.above().
            BlockHitResult hit = new BlockHitResult(
                    Vec3.atCenterOf(pos).add(0.0D, 0.5D, 0.0D), Direction.UP, pos, false);
            // Two hands, two sizes and three attempts give 12 denied tries. Each must not consume
            // the action, must leave air above, must keep the count, and must leave the very same
            // stack object in hand (reference comparison). The one-item stack covers the case
            // where a consumed placement would empty the stack.
            for (InteractionHand hand : InteractionHand.values()) {
                for (int amount : new int[] {64, 1}) {
                    ItemStack stack = new ItemStack(Items.COBBLESTONE, amount);
                    stack.set(DataComponents.CUSTOM_NAME, Component.literal("Preserve me"));
                    visitor.setItemInHand(hand, stack);
                    for (int attempt = 0; attempt < 3; attempt++) {
                        InteractionResult result = visitor.gameMode.useItemOn(visitor, world, stack, hand, hit);
                        helper.assertTrue(!result.consumesAction()
                                        && world.getBlockState(pos.above()).isAir()
                                        && stack.getCount() == amount
                                        && visitor.getItemInHand(hand) == stack,
                                Component.literal("Denied placement must keep stack and block: " + hand + "/" + amount));
                    }
                }
            }
            // Clear the off-hand stack left over from the denied attempts.
            visitor.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            // Grants the PLACE right to the VISITOR role on the fixture claim, which should turn
            // the same click into an allowed placement.
            ClaimEntry claim = manager.at(world, chunks.getFirst().x(), chunks.getFirst().z());
            manager.setRight(owner, claim, ClaimRole.VISITOR, ClaimPermission.PLACE, true);
            ItemStack allowed = new ItemStack(Items.COBBLESTONE, 8);
            visitor.setItemInHand(InteractionHand.MAIN_HAND, allowed);
            InteractionResult result = visitor.gameMode.useItemOn(visitor, world, allowed, InteractionHand.MAIN_HAND, hit);
            // Starting from 8 cobblestone, one placed block must leave 7, with cobblestone now
            // above pos.
            helper.assertTrue(result.consumesAction()
                            && world.getBlockState(pos.above()).is(Blocks.COBBLESTONE)
                            && allowed.getCount() == 7,
                    Component.literal("Allowed placement consumes one block"));
            helper.succeed();
        } finally {
            // Cleanup runs in order: unclaim if still claimed, restore both blocks, then restore
            // config.
            if (manager.at(world, chunks.getFirst().x(), chunks.getFirst().z()) != null) {
                manager.unclaimBatchStatus(owner, chunks);
            }
            world.setBlockAndUpdate(pos, oldFloor);
            world.setBlockAndUpdate(pos.above(), oldAbove);
            TelreRenConfig.XP_COST.set(oldCost);
            TelreRenConfig.CLAIM_DELAY.set(oldDelay);
        }
    }

    /**
     * The owner is positioned at the fixture but only the visitor is handed to the policy probe.
     * Both players are discarded in finally so they do not linger after the test.
     */
    @GameTest(maxTicks = 100)
    public static void policyAndSeparatedBases(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceSystemsOnly")) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.referenceCommonOnly")) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.fullScenario")) { helper.succeed(); return; }
        ServerPlayer owner = helper.makeMockServerPlayer(GameType.SURVIVAL);
        ServerPlayer visitor = helper.makeMockServerPlayerInLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        owner.setPos(Vec3.atCenterOf(pos));
        try { ClaimPortPolicyProbe.run(helper.getLevel(), visitor, pos); helper.succeed(); }
        finally { owner.discard(); visitor.discard(); }
    }

    /**
     * Delegates the reservation and payment checks to the probe at the fixture position and passes
     * once the probe returns without throwing.
     */
    @GameTest(maxTicks = 100) 
    public static void reservationPayment(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceSystemsOnly")) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.referenceCommonOnly")) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.fullScenario")) { helper.succeed(); return; }
        ClaimPortPolicyProbe.runReservation(helper.getLevel(), helper.absolutePos(new BlockPos(1, 1, 1)));
        helper.succeed();
    }

    /**
     * Runs only in fullScenario mode. telreren.referenceEndurance selects the endurance run.
     * Otherwise the player count comes from telreren.fullScenarioPlayers, and Integer.getInteger
     * falls back to 20 when that property is absent or not a number.
     */
    @GameTest(maxTicks = 2410000)
    public static void fullMultiplayerDay(GameTestHelper helper) {
        if (Boolean.getBoolean("telreren.referenceSystemsOnly")) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.referenceCommonOnly")) { helper.succeed(); return; }
        if (!Boolean.getBoolean("telreren.fullScenario")) { helper.succeed(); return; }
        if (Boolean.getBoolean("telreren.referenceEndurance")) ClaimEnduranceTest.run(helper);
        else ClaimMultiplayerStressTest.run(helper, Integer.getInteger("telreren.fullScenarioPlayers", 20));
    }
}

/*
 * Runs ClaimManager scenarios end to end on a StandInServer. It covers XP, item and free payment,
 * reservations with waiting times and refunds, combat locks, chunk loaders, and rent with grace
 * and recovery. It also covers area policies, invitations, server rule modes and the addon API.
 * Each test gets a fresh world folder and server with Alex joined at block 8,8 of chunk 0,0.
 * stop() shuts the server down and reloads config defaults, because TelreRenConfig values are
 * static. Helpers use reflection to age the rent clock and to open the addon registry.
 */
package dev.telreren.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.TelreRenConfig;
import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.api.v1.ClaimAccessResult;
import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimReservationPayload;
import dev.telreren.server.ClaimOperations;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.standin.StandInServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimManagerTest {
    private static final String OVERWORLD = "minecraft:overworld";

    @TempDir
    Path world;
    /**
     * Every line the server prints, in order. run and confirmed clear it first, so each test sees
     * only its own command's output.
     */
    private final List<String> lines = new ArrayList<>();
    private StandInServer standIn;
    private ClaimManager manager;
    private ServerLevel level;
    private ServerPlayer alex;

    @BeforeEach
    void start() {
        startServer();
        alex = standIn.join("Alex", 8, 8);
    }

    @AfterEach
    void stop(@TempDir Path fresh) {
        // standIn is null when a test has already stopped the server itself, as the refund test
        // does.
        if (standIn != null) standIn.stop();
        // Loading from an empty folder undoes every config value a test changed through set.
        TelreRenConfig.SPEC.load(new MinecraftServer(fresh));
    }

    /**
     * Kept apart from start so the restart tests can build a new server over the same world folder
     * and pick up its manager and overworld afresh.
     */
    private void startServer() {
        standIn = new StandInServer(world, lines::add);
        manager = ClaimManager.get(standIn.server());
        level = standIn.server().overworld();
    }

    /** Instant, free claims unless a test says otherwise. */
    private static void freeInstantClaims() {
        TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.FREE);
        // The three values are the claim waiting time, the combat lock and the PvP change delay,
        // in seconds, as the tests that vary each one show. A waiting time of 0 claims at once.
        new ClaimSafetySettings(0, 30, 60).apply();
    }

    private List<String> run(String player, String command) {
        lines.clear();
        standIn.command(player, command);
        // An immutable copy, so output from later commands cannot change what the test holds.
        return List.copyOf(lines);
    }

    /** A /telreren action around the player, confirmed through the link the quote offers. */
    private List<String> confirmed(String player, String words) {
        lines.clear();
        standIn.command(player, "/telreren " + words);
        // If the command left a quote, its token is confirmed at once. A command that acts
        // directly leaves nothing pending and skips the second step.
        var pending = ClaimOperations.pending(standIn.player(player));
        if (pending != null) standIn.command(player, "/telreren confirm " + pending.token());
        return List.copyOf(lines);
    }

    private static void moveTo(ServerPlayer player, int cx, int cz) {
        // Centres the player in the chunk's column at y 64. Chunk 1 spans blocks 16 to 31, so 1 *
        // 16 + 8.5 = 24.5.
        player.setPos(cx * 16 + 8.5, 64, cz * 16 + 8.5);
    }

    private static List<ChunkPos> chunk(int cx, int cz) {
        return List.of(new ChunkPos(cx, cz));
    }

    private void op(ServerPlayer player) {
        standIn.server().getPlayerList().op(new NameAndId(player.getUUID(), player.getGameProfile().name()));
    }

    private static BlockPos in(int cx, int cz) {
        // The centre block of a chunk at y 64; chunk 1,0 gives 24, 64, 8.
        return new BlockPos(cx * 16 + 8, 64, cz * 16 + 8);
    }

    private static InteractionResult attack(ServerPlayer attacker, ServerPlayer victim) {
        // Fires the attack event as a real hit would, with no hit result. PASS lets the hit go on
        // and FAIL means a claim stopped it.
        return AttackEntityCallback.EVENT.invoker().interact(attacker, attacker.level(), InteractionHand.MAIN_HAND, victim, null);
    }

    /** Lets wall-clock time pass for the rent, which measures it between ticks. */
    private static void elapse(ClaimRent rent, long millis) throws ReflectiveOperationException {
        Field last = ClaimRent.class.getDeclaredField("lastNanos");
        last.setAccessible(true);
        // Moves the rent's last measured time back by the given milliseconds (1 ms = 1_000_000
        // ns), so the next tick sees that much time as passed without the test sleeping.
        last.setLong(rent, last.getLong(rent) - millis * 1_000_000L);
    }

    private ClaimRentLedger ledger() {
        // The rent ledger lives in the overworld's saved data; computeIfAbsent returns the stored
        // instance.
        return level.getDataStorage().computeIfAbsent(ClaimSavedData.TYPE).rent();
    }

    /**
     * Walks the message and all its siblings depth first, yielding the command of every
     * run-command click action.
     */
    private static Stream<String> clickCommands(Component message) {
        return Stream.concat(
                Stream.of(message.getStyle().getClickEvent()).filter(ClickEvent.RunCommand.class::isInstance)
                        .map(event -> ((ClickEvent.RunCommand) event).command()),
                message.getSiblings().stream().flatMap(ClaimManagerTest::clickCommands));
    }

    private static void enableRent(int recoverySeconds) {
        // Sets rent of 5 per interval of one second, with one second of grace. recoverySeconds is
        // how long a released chunk stays held for its owner; 0 means not at all.
        TelreRenConfig.RENT_ENABLED.set(true);
        TelreRenConfig.RENT_COST.set(5);
        TelreRenConfig.RENT_INTERVAL.set(1);
        TelreRenConfig.RENT_GRACE.set(1);
        TelreRenConfig.RENT_RECOVERY.set(recoverySeconds);
    }

    /**
     * Test addon settings. HAND is a right that visitors lack and members hold by default. AREA is
     * an area rule that is off by default, as the tests below check.
     */
    private static final ClaimAddonSetting HAND = ClaimAddonSetting.permission(
            Identifier.fromNamespaceAndPath("claimtest", "hand"), ClaimAddonSetting.Category.ADDONS,
            ClaimAddonSetting.Text.english("Hand"), ClaimAddonSetting.Text.english("Use the hand"), false, true);
    private static final ClaimAddonSetting AREA = ClaimAddonSetting.rule(
            Identifier.fromNamespaceAndPath("claimtest", "area"), ClaimAddonSetting.Category.ADDONS,
            ClaimAddonSetting.Text.english("Area"), ClaimAddonSetting.Text.english("An area rule"), false);

    private interface Body {
        void run() throws Exception;
    }
    /** Addons register before the JVM's first server start freezes the registry: lift the freeze, then restore all. */
    private static void withAddons(Body body) throws Exception {
        Field frozen = ClaimAddonRegistry.class.getDeclaredField("frozen");
        Field settings = ClaimAddonRegistry.class.getDeclaredField("settings");
        Field definitions = ClaimAddonRegistry.class.getDeclaredField("definitions");
        for (Field field : List.of(frozen, settings, definitions)) field.setAccessible(true);
        // The registry's collections are kept by reference and put back in finally, so settings
        // registered here vanish for later tests.
        Object oldSettings = settings.get(null);
        Object oldDefinitions = definitions.get(null);
        boolean wasFrozen = frozen.getBoolean(null);
        frozen.setBoolean(null, false);
        try {
            ClaimAddonRegistry.register(HAND);
            ClaimAddonRegistry.register(AREA);
            // Freezes again after registering, as the first server start would, so the body sees
            // the registry in its normal frozen state.
            ClaimAddonRegistry.freeze();
            body.run();
        } finally {
            settings.set(null, oldSettings);
            definitions.set(null, oldDefinitions);
            frozen.setBoolean(null, wasFrozen);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<ClaimAccessApi.PermissionProvider> providers() throws ReflectiveOperationException {
        // PROVIDERS is the live list the API consults, so adding to it takes effect at once and
        // must be undone by the caller.
        Field providers = ClaimAccessApi.class.getDeclaredField("PROVIDERS");
        providers.setAccessible(true);
        return (List<ClaimAccessApi.PermissionProvider>) providers.get(null);
    }

    private ClaimEntry groupFor(ClaimEntry claim, String name) {
        // Sends a CREATE_GROUP action as if from Alex's client. It names the claim's dimension,
        // chunk and area, and carries the group's name last.
        ServerPlayNetworking.receive(alex, new ClaimPolicyActionPayload(1, ClaimPolicyActionPayload.Action.CREATE_GROUP,
                claim.dimension, claim.x, claim.z, claim.area, "", "", name));
        return claim;
    }

    /** Alex invites the player into the groups; the link the player is offered to accept. */
    private String invitation(ClaimEntry claim, ServerPlayer to, List<String> groups) {
        // Clears the recipient's messages first, so only this invitation's link is found.
        // orElseThrow fails the test if the offer carried no accept command.
        to.messages.clear();
        assertEquals("invite_sent", manager.sharing().invite(alex, claim, to, ClaimRole.MEMBER, groups));
        return to.messages.stream().flatMap(ClaimManagerTest::clickCommands)
                .filter(command -> command.startsWith("/telreren accept ")).findFirst().orElseThrow();
    }

    // The jobs

    @Test
    void claimingTakesTheConfiguredPriceAndUnclaimingFreesTheChunk() {
        new ClaimSafetySettings(0, 30, 60).apply();
        ClaimXp.credit(alex, 25);
        assertTrue(confirmed("Alex", "claim").contains("Alex < Chunks claimed."));
        assertEquals(alex.getStringUUID(), manager.at(OVERWORLD, 0, 0).owner);
        // The 25 XP credited less one chunk at 10 leaves 15.
        assertEquals(15, ClaimXp.balance(alex), "10 XP a chunk");

        TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.ITEM);
        alex.getInventory().setItem(3, new ItemStack(Items.EMERALD, 5));
        moveTo(alex, 1, 0);
        assertTrue(confirmed("Alex", "claim").contains("Alex < Chunks claimed."));
        // Five emeralds less one chunk leaves four.
        assertEquals(4, alex.getInventory().getItem(3).getCount());

        TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.FREE);
        moveTo(alex, 2, 0);
        assertTrue(confirmed("Alex", "claim").contains("Alex < Chunks claimed."));
        assertEquals(4, alex.getInventory().getItem(3).getCount());
        assertEquals(15, ClaimXp.balance(alex));
        // Three chunks, one paid in each mode.
        assertEquals(3, manager.count(alex.getUUID()));

        // Alex stands in chunk 2,0, so that chunk is the one unclaimed, and its price is not
        // returned.
        assertTrue(confirmed("Alex", "unclaim").contains("Alex < Chunks unclaimed."));
        assertNull(manager.at(OVERWORLD, 2, 0));
        assertEquals(15, ClaimXp.balance(alex), "unclaiming returns nothing");
    }

    @Test
    void anOperatorClaimsForTheServerWithoutPaying() {
        new ClaimSafetySettings(30, 30, 60).apply();
        op(alex);
        assertTrue(confirmed("Alex", "claim server").contains("Alex < Chunks claimed."), "no XP and no delay");
        assertTrue(manager.at(OVERWORLD, 0, 0).isServerClaim());
        // A server claim does not count against the operator's own chunks.
        assertEquals(0, manager.count(alex.getUUID()));

        standIn.join("Bob", 8, 8);
        // Bob is no operator, so server unclaiming is refused, and a plain unclaim over a server
        // chunk is refused too.
        assertTrue(confirmed("Bob", "unclaim server").contains("Bob < Only administrators can do that."));
        assertTrue(confirmed("Bob", "unclaim").contains("Bob < Player claims and server claims cannot be changed together."));
        assertTrue(confirmed("Alex", "unclaim server").contains("Alex < Chunks unclaimed."));
    }

    @Test
    void aChunkLoaderHoldsItsChunkUntilSwitchedOff() {
        freeInstantClaims();
        confirmed("Alex", "claim");
        ClaimXp.credit(alex, 100);
        assertTrue(confirmed("Alex", "load").contains("Alex < Chunk loading started."));
        // The 100 credited exactly covers one loader.
        assertEquals(0, ClaimXp.balance(alex), "100 XP a loader");
        standIn.tick(20); // past the spawn chunks' join ticket
        assertTrue(ClaimAccessApi.chunkLoadingAt(level, in(0, 0)).active());
        // getChunkNow gives the chunk only while it is loaded. Non-null shows that the loader
        // holds it, and null after unloading shows it was let go.
        assertNotNull(level.getChunkSource().getChunkNow(0, 0));

        assertTrue(confirmed("Alex", "unload").contains("Alex < Chunk loading stopped."));
        assertFalse(ClaimAccessApi.chunkLoadingAt(level, in(0, 0)).requested());
        assertNull(level.getChunkSource().getChunkNow(0, 0));
    }

    @Test
    void aReservationClaimsItsChunkOnceTheDelayIsOver() {
        new ClaimSafetySettings(1, 30, 60).apply();
        ClaimXp.credit(alex, 10);
        assertTrue(confirmed("Alex", "claim").contains("Alex < Chunks reserved. The claim completes after the waiting time."));
        assertEquals(0, ClaimXp.balance(alex), "paid when reserving");
        assertTrue(manager.safety().reserved(OVERWORLD, 0, 0));
        // A one-second wait is 20 ticks, so after 19 ticks the chunk is still unclaimed and the
        // 20th completes the claim.
        standIn.tick(19);
        assertNull(manager.at(OVERWORLD, 0, 0));
        standIn.tick(1);
        assertEquals(alex.getStringUUID(), manager.at(OVERWORLD, 0, 0).owner);
        assertFalse(manager.safety().reserved(OVERWORLD, 0, 0));
    }

    @Test
    void aCancelledReservationReturnsItsPayment() {
        // No safety settings are applied, so the default waiting time keeps the claim reserved
        // long enough for the cancel to withdraw it.
        TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.ITEM);
        alex.getInventory().setItem(0, new ItemStack(Items.EMERALD, 2));
        confirmed("Alex", "claim");
        // One of the two emeralds is taken on reserving.
        assertEquals(1, alex.getInventory().getItem(0).getCount());
        List<String> said = run("Alex", "/telreren cancel");
        assertTrue(said.contains("Alex < Pending claims cancelled."), said::toString);
        assertTrue(said.contains("Alex < Your payment was refunded."), said::toString);
        assertEquals(2, alex.getInventory().getItem(0).getCount());
        assertFalse(manager.safety().reserved(OVERWORLD, 0, 0));
    }

    @Test
    void aFightLocksClaimingForTheCombatDelay() {
        TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.FREE);
        new ClaimSafetySettings(0, 1, 60).apply();
        ServerPlayer bob = standIn.join("Bob", 8, 8);
        // The hit lands on unclaimed land at 8,8 before any claim, so it passes and puts the
        // attacker Alex under the one-second lock.
        assertEquals(InteractionResult.PASS, attack(alex, bob));
        assertTrue(confirmed("Alex", "claim").contains("Alex < You cannot claim or unclaim while in combat."));
        assertNull(manager.at(OVERWORLD, 0, 0));
        // Twenty ticks let the one-second lock run out.
        standIn.tick(20);
        assertTrue(confirmed("Alex", "claim").contains("Alex < Chunks claimed."));
    }

    @Test
    void anAcceptedInvitationGivesTheMemberAndGroupRights() {
        freeInstantClaims();
        confirmed("Alex", "claim");
        ClaimEntry claim = groupFor(manager.at(OVERWORLD, 0, 0), "Friends");
        // The Friends group gets chests set to false, which overrides the members' default for
        // anyone in the group.
        assertTrue(run("Alex", "/telreren policy group Friends chests false").contains("Alex < Saved."));
        ServerPlayer bob = standIn.join("Bob", 8, 8);
        assertFalse(manager.may(bob, level, 0, 0, ClaimPermission.BREAK));

        // The invitation names the Friends group id, so accepting makes Bob a member inside that
        // group.
        String accept = invitation(claim, bob, List.of(claim.policy.groups().getFirst().id()));
        assertFalse(manager.may(bob, level, 0, 0, ClaimPermission.BREAK), "not before accepting");
        assertTrue(run("Bob", accept).contains("Bob < Invitation accepted."));
        assertEquals(ClaimRole.MEMBER, manager.role(bob, claim));
        assertTrue(manager.may(bob, level, 0, 0, ClaimPermission.BREAK), "the members' rights");
        assertTrue(manager.may(bob, level, 0, 0, ClaimPermission.FURNACES));
        // Furnaces still follow the member default, while chests take the group's false.
        assertFalse(manager.may(bob, level, 0, 0, ClaimPermission.CHESTS), "the group's right");
        assertFalse(manager.mayManage(bob, claim));
    }

    @Test
    void anAreaPolicyChangeCoversTheWholeArea() {
        freeInstantClaims();
        confirmed("Alex", "claim");
        moveTo(alex, 1, 0);
        // Chunk 1,0 touches chunk 0,0, so both claims form one area.
        confirmed("Alex", "claim");
        ServerPlayer bob = standIn.join("Bob", 8, 8);
        assertFalse(manager.rule(level, in(1, 0), ClaimRule.FIRE_SPREAD));
        assertFalse(manager.may(bob, level, 1, 0, ClaimPermission.BREAK));
        // Alex still stands in chunk 1,0, yet the rule and the visitor right reach chunk 0,0 as
        // well, because policies belong to the area.
        assertTrue(run("Alex", "/telreren policy rule fire_spread true").contains("Alex < Saved."));
        assertTrue(run("Alex", "/telreren policy visitor break true").contains("Alex < Saved."));
        assertTrue(manager.rule(level, in(0, 0), ClaimRule.FIRE_SPREAD));
        assertTrue(manager.rule(level, in(1, 0), ClaimRule.FIRE_SPREAD), "set standing in the other chunk");
        assertTrue(manager.may(bob, level, 0, 0, ClaimPermission.BREAK));
        assertTrue(manager.may(bob, level, 1, 0, ClaimPermission.BREAK));
    }

    @Test
    void aPolicyResetGivesTheAreaANewClaimsRights() {
        freeInstantClaims();
        confirmed("Alex", "claim");
        ServerPlayer bob = standIn.join("Bob", 8, 8);
        run("Alex", "/telreren policy visitor break true");
        run("Alex", "/telreren policy member break false");
        ClaimEntry claim = manager.at(OVERWORLD, 0, 0);
        // A confirmed RESET gives the area a new claim's policy, dropping both the visitor break
        // right and the member break denial.
        ServerPlayNetworking.receive(alex, new ClaimPolicyActionPayload(1, ClaimPolicyActionPayload.Action.RESET,
                claim.dimension, 0, 0, claim.area, "true", "true", "confirm"));
        assertFalse(manager.may(bob, level, 0, 0, ClaimPermission.BREAK));
        manager.updateSharing(claim, bob.getStringUUID(), "Bob", ClaimRole.MEMBER, claim.policy);
        // As a member Bob then breaks again, which shows the earlier member denial was reset too.
        assertTrue(manager.may(bob, level, 0, 0, ClaimPermission.BREAK));
    }

    @Test
    void rentIsDepositedChargedOnTickAndAnUnpaidClaimIsReleasedAfterGrace() throws ReflectiveOperationException {
        freeInstantClaims();
        enableRent(0);
        confirmed("Alex", "claim");
        String owner = alex.getStringUUID();
        ClaimXp.credit(alex, 5);
        assertTrue(run("Alex", "/telreren rent deposit 5").contains("Alex < Deposit received."));
        assertEquals(0, ClaimXp.balance(alex));
        assertEquals(5, ledger().account(owner).balance("xp"));
        // The first tick starts the rent clock; elapse then ages it from there.
        standIn.tick(1);

        // 1.5 seconds covers one full interval, so the 5 due is taken from the deposit of 5.
        elapse(manager.rent(), 1_500);
        standIn.tick(1);
        assertEquals(0, ledger().account(owner).balance("xp"), "the first interval is paid from the deposit");
        assertEquals(0, ledger().account(owner).debt());
        // The next interval finds no deposit, so 5 becomes debt while the one-second grace keeps
        // the claim.
        elapse(manager.rent(), 1_000);
        standIn.tick(1);
        assertEquals(5, ledger().account(owner).debt());
        assertNotNull(manager.at(OVERWORLD, 0, 0), "still within the grace period");
        // Another second passes the grace, so the claim is released.
        elapse(manager.rent(), 1_000);
        standIn.tick(1);
        assertNull(manager.at(OVERWORLD, 0, 0));
        assertNull(manager.protectionAt(level, 0, 0), "no recovery window configured");
    }

    @Test
    void claimsAreReadBackAfterARestart() {
        freeInstantClaims();
        TelreRenConfig.LOADER_PAYMENT.set(ClaimPayment.Mode.FREE);
        confirmed("Alex", "claim");
        confirmed("Alex", "load");
        manager.setName(alex, 0, 0, "Home");
        run("Alex", "/telreren policy rule fire_spread true");
        var mapId = manager.mapId();
        // Stopping saves the world; startServer then reads the same folder back into a new server.
        standIn.stop();
        startServer();

        ClaimEntry claim = manager.at(OVERWORLD, 0, 0);
        assertEquals(alex.getStringUUID(), claim.owner);
        assertEquals("Home", claim.name);
        assertTrue(claim.forceLoaded());
        assertEquals(true, claim.policy.rules().get(ClaimRule.FIRE_SPREAD.key()));
        assertEquals(mapId, manager.mapId());
        // Two ticks let the restored loader take hold again.
        standIn.tick(2);
        assertTrue(manager.chunkLoading().active(claim), "the loader resumes");
    }

    @Test
    void aPlayersXpAndUndeliveredRefundAreReadBackAfterARestart() {
        // A one-second wait keeps the claim reserved; the reservation takes 10 of the 25 XP.
        new ClaimSafetySettings(1, 30, 60).apply();
        ClaimXp.credit(alex, 25);
        assertEquals("reserved", manager.claimBatchStatus(alex, chunk(0, 0)));
        // Alex dies while the reservation waits: its refund waits in his receipts until he is back
        alex.hurtServer(level, new DamageSource(Holder.direct(new DamageType()), null, null), 20);
        standIn.stop();
        startServer();
        alex = standIn.join("Alex", 8, 8);
        assertEquals(25, ClaimXp.balance(alex), "the 15 XP left and the 10 XP refund that waited in the player's receipts");
    }

    @Test
    void theAddonApiAnswersForARegisteredSetting() throws Exception {
        // All three API answers below come from the defaults HAND and AREA were registered with.
        withAddons(() -> {
            freeInstantClaims();
            confirmed("Alex", "claim");
            ServerPlayer bob = standIn.join("Bob", 8, 8);
            assertEquals(new ClaimAccessResult(false, ClaimAccessResult.Reason.ROLE),
                    ClaimAccessApi.check(bob, level, in(0, 0), HAND.id()), "the visitors' default");
            assertEquals(new ClaimAccessResult(true, ClaimAccessResult.Reason.OWNER_OR_ADMIN),
                    ClaimAccessApi.check(alex, level, in(0, 0), HAND.id()));
            assertEquals(new ClaimAccessResult(true, ClaimAccessResult.Reason.OUTSIDE_CLAIM),
                    ClaimAccessApi.check(bob, level, in(5, 5), HAND.id()));
            assertFalse(ClaimAccessApi.allowsRule(level, in(0, 0), AREA.id()));

            // Addon settings are set through the same policy commands, named by their id.
            assertTrue(run("Alex", "/telreren policy visitor claimtest:hand true").contains("Alex < Saved."));
            assertTrue(run("Alex", "/telreren policy rule claimtest:area true").contains("Alex < Saved."));
            assertTrue(ClaimAccessApi.may(bob, level, in(0, 0), HAND.id()));
            assertTrue(ClaimAccessApi.allowsRule(level, in(0, 0), AREA.id()));
        });
    }

    // The rules and error paths they rest on

    @Test
    void claimsAreRefusedWhenTakenUnaffordableOverTheLimitFarOrApart() {
        new ClaimSafetySettings(0, 30, 60).apply();
        // 15 XP pays for one chunk at 10 and leaves 5, too little for a second.
        ClaimXp.credit(alex, 15);
        assertEquals("claimed", manager.claimBatchStatus(alex, chunk(0, 0)));
        ServerPlayer bob = standIn.join("Bob", 8, 8);
        assertEquals("already_claimed", manager.claimBatchStatus(bob, chunk(0, 0)));
        assertEquals("xp", manager.claimBatchStatus(alex, chunk(1, 0)));
        assertEquals(5, ClaimXp.balance(alex), "a refused claim takes nothing");
        TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.ITEM);
        // In item mode Alex holds no emeralds, so the refusal names items instead of XP.
        assertEquals("items", manager.claimBatchStatus(alex, chunk(1, 0)));

        TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.FREE);
        // Chunk 2,0 does not touch chunk 0,0 and is refused alone. Claimed together with 1,0, it
        // reaches the owner's claim through 1,0.
        assertEquals("adjacent", manager.claimBatchStatus(alex, chunk(2, 0)));
        assertEquals("claimed", manager.claimBatchStatus(alex, List.of(new ChunkPos(2, 0), new ChunkPos(1, 0))),
                "a batch may reach the owner's claims through itself");
        TelreRenConfig.CLAIM_RADIUS.set(2);
        // Alex stands in chunk 0,0, and chunk 3,0 lies beyond a radius of 2.
        assertEquals("too_far", manager.claimBatchStatus(alex, chunk(3, 0)));
        TelreRenConfig.MAX_CLAIMS.set(3);
        // Alex owns three chunks (0,0, 1,0 and 2,0), so a limit of 3 refuses a fourth.
        assertEquals("limit", manager.claimBatchStatus(alex, chunk(0, 1)));
        assertEquals(3, manager.count(alex.getUUID()));
        TelreRenConfig.MAX_CLAIMS.set(0);
        assertEquals("claimed", manager.claimBatchStatus(alex, chunk(0, 1)), "a limit of 0 leaves ownership unlimited");
    }

    @Test
    void aClaimedSelectionBecomesOneAreaJoiningTheAreaItTouches() {
        freeInstantClaims();
        manager.claimBatchStatus(alex, chunk(2, 0));
        manager.setName(alex, 2, 0, "Home");
        // Radius 1 around Alex selects the 3 by 3 chunks from -1,-1 to 1,1. That makes 9 chunks,
        // and 2,0 touches them through 1,0, giving one area of 10 that keeps the name Home.
        assertTrue(confirmed("Alex", "claim 1").contains("Alex < Chunks claimed."));
        assertEquals(10, manager.areaSize(manager.at(OVERWORLD, 2, 0)));
        assertEquals("Home", manager.at(OVERWORLD, -1, -1).name);

        TelreRenConfig.REQUIRE_ADJACENT.set(false);
        // With adjacency off, the three chunks 7,0 to 9,0 touch only each other and form a new
        // unnamed area of 3.
        manager.claimBatchStatus(alex, List.of(new ChunkPos(9, 0), new ChunkPos(7, 0), new ChunkPos(8, 0)));
        ClaimEntry farm = manager.at(OVERWORLD, 9, 0);
        assertEquals(3, manager.areaSize(farm));
        assertEquals("", farm.name, "a new area");
    }

    @Test
    void onlyOwnersUnclaimAndOnlyOperatorsUnclaimServerChunks() {
        freeInstantClaims();
        manager.claimBatchStatus(alex, chunk(0, 0));
        ServerPlayer bob = standIn.join("Bob", 8, 8);
        assertEquals("not_owner", manager.unclaimBatchStatus(bob, chunk(0, 0)));
        // Chunk 1,0 is unclaimed, so the whole batch is refused with that status.
        assertEquals("unclaimed", manager.unclaimBatchStatus(alex, List.of(new ChunkPos(0, 0), new ChunkPos(1, 0))));
        assertNotNull(manager.at(OVERWORLD, 0, 0), "a refused batch removes nothing");

        op(bob);
        // The trailing true claims for the server, so only an operator removes it and Alex is not
        // its owner.
        assertEquals("claimed", manager.claimBatchStatus(bob, chunk(5, 5), true));
        assertEquals("not_owner", manager.unclaimBatchStatus(alex, chunk(5, 5)));
        assertEquals("removed", manager.unclaimBatchStatus(bob, chunk(5, 5)));

        // Chunk 9,9 is unclaimed, so the hit passes, and Alex, the one hit, is then locked out of
        // unclaiming.
        moveTo(alex, 9, 9);
        moveTo(bob, 9, 9);
        assertEquals(InteractionResult.PASS, attack(bob, alex), "no PvP inside claims, so outside");
        assertEquals("combat_locked", manager.unclaimBatchStatus(alex, chunk(0, 0)));
    }

    @Test
    void reservedChunksAreHeldAndCountAgainstTheOwnersLimit() {
        ClaimXp.credit(alex, 30);
        // The reservation takes 10 of the 30 XP at once.
        assertEquals("reserved", manager.claimBatchStatus(alex, chunk(0, 0)));
        ServerPlayer bob = standIn.join("Bob", 8, 8);
        assertEquals("chunk_reserved", manager.claimBatchStatus(bob, chunk(0, 0)));
        assertEquals("chunk_reserved", manager.claimBatchStatus(alex, chunk(0, 0)), "not twice");
        TelreRenConfig.MAX_CLAIMS.set(1);
        // The reserved chunk already counts against a limit of 1, so chunk 1,0 is refused and 20
        // XP remain.
        assertEquals("limit", manager.claimBatchStatus(alex, chunk(1, 0)));
        assertEquals(20, ClaimXp.balance(alex));

        // Bob's view shows Alex's reserved cell but no batches of his own, while Alex's view
        // counts his one pending chunk.
        var view = manager.safety().snapshot(bob, 0, 0, 1);
        assertEquals(List.of(new ClaimReservationPayload.Cell(0, 0, "Alex", 30)), view.cells());
        assertEquals(0, view.ownBatches());
        assertEquals(1, manager.safety().snapshot(alex, 0, 0, 1).ownChunks());

        TelreRenConfig.MAX_CLAIMS.set(64);
        TelreRenConfig.CLAIM_DELAY.set(0);
        TelreRenConfig.CLAIM_PRICE_DOUBLES.set(true);
        // With one claim still pending the price doubles from 10 to 20, which takes the remaining
        // 20.
        assertEquals("claimed", manager.claimBatchStatus(alex, chunk(1, 0)));
        assertEquals(0, ClaimXp.balance(alex), "an immediate claim after a pending one costs the doubled price, as quoted");
    }

    @Test
    void reservationsThatFailOrAreInterruptedAreRefunded() {
        new ClaimSafetySettings(1, 30, 60).apply();
        // 20 XP pays for two reservations of 10 each.
        ClaimXp.credit(alex, 20);
        assertEquals("reserved", manager.claimBatchStatus(alex, chunk(0, 0)));
        assertEquals("reserved", manager.claimBatchStatus(alex, chunk(1, 0)));
        // The limit drops to 1 before either completes, so when the waits end the older
        // reservation claims and the other fails and gets its 10 back.
        TelreRenConfig.MAX_CLAIMS.set(1);
        standIn.tick(20);
        assertNotNull(manager.at(OVERWORLD, 0, 0), "the older reservation first");
        assertNull(manager.at(OVERWORLD, 1, 0));
        assertEquals(10, ClaimXp.balance(alex), "the claim over the lowered limit failed and was refunded");
        TelreRenConfig.MAX_CLAIMS.set(64);

        assertEquals("reserved", manager.claimBatchStatus(alex, chunk(1, 0)));
        // Bob and Carl join at block 24,8, inside the reserved chunk 1,0.
        ServerPlayer bob = standIn.join("Bob", 24, 8);
        // That fight cancels Alex's reservation and refunds its 10. Only the attacker Bob is
        // marked with 30 combat seconds, and Alex, who was not fighting, has none.
        assertEquals(InteractionResult.PASS, attack(bob, standIn.join("Carl", 24, 8)));
        assertFalse(manager.safety().reserved(OVERWORLD, 1, 0), "a fight in the reserved chunk");
        assertEquals(10, ClaimXp.balance(alex));
        assertEquals(0, manager.safety().combatSeconds(alex));
        assertEquals(30, manager.safety().combatSeconds(bob));

        // A new reservation takes the last 10 XP.
        assertEquals("reserved", manager.claimBatchStatus(alex, chunk(1, 0)));
        assertEquals(0, ClaimXp.balance(alex));
        // Stopping the server refunds the pending reservation. Setting standIn to null keeps the
        // after-each step from stopping it twice.
        standIn.stop();
        standIn = null;
        assertEquals(10, ClaimXp.balance(alex), "the server stopped");
    }

    @Test
    void aPvpChangeWaitsForItsDelayThenHoldsForEveryoneInTheArea() {
        freeInstantClaims();
        // The third value gives PvP changes a one-second delay.
        new ClaimSafetySettings(0, 30, 1).apply();
        manager.claimBatchStatus(alex, chunk(0, 0));
        ClaimEntry claim = manager.at(OVERWORLD, 0, 0);
        ServerPlayer bob = standIn.join("Bob", 8, 8);
        ServerPlayer carl = standIn.join("Carl", 8, 8);
        assertTrue(run("Alex", "/telreren policy rule pvp true")
                .contains("Alex < Saved. The PvP change takes effect after the delay."));
        assertEquals(1, manager.safety().pvpSeconds(claim));
        // While the change waits, PvP is still off and the hit fails; 20 ticks later the area
        // allows it.
        assertEquals(InteractionResult.FAIL, attack(bob, carl));
        standIn.tick(20);
        assertEquals(InteractionResult.PASS, attack(bob, carl), "visitors fight where the area allows PvP");
        assertTrue(manager.may(carl, level, 0, 0, ClaimPermission.PVP));

        // Switching to false and back to true, the value already in force, leaves no change
        // pending.
        run("Alex", "/telreren policy rule pvp false");
        run("Alex", "/telreren policy rule pvp true");
        assertEquals(0, manager.safety().pvpSeconds(claim), "setting the current value withdraws the change");
        // The reset would turn PvP off, but it waits out the same delay. Until then the rule still
        // reads true, and 20 ticks later it is off for everyone.
        assertTrue(manager.resetPolicy(alex, claim, false, false));
        assertEquals(1, manager.safety().pvpSeconds(claim), "a reset waits for the delay too");
        assertTrue(manager.rule(level, in(0, 0), ClaimRule.PVP));
        standIn.tick(20);
        assertFalse(manager.rule(level, in(0, 0), ClaimRule.PVP));
        assertFalse(manager.may(alex, level, 0, 0, ClaimPermission.PVP), "off for the owner too");
    }

    @Test
    void loadersNeedAnOwnedClaimAFreeSlotAndTheFeature() {
        freeInstantClaims();
        TelreRenConfig.LOADER_PAYMENT.set(ClaimPayment.Mode.FREE);
        // One loader slot per player, with loader rent switched on so the unclaim below can show
        // that its rent stops.
        TelreRenConfig.MAX_LOADERS.set(1);
        TelreRenConfig.LOADER_RENT_ENABLED.set(true);
        manager.claimBatchStatus(alex, List.of(new ChunkPos(0, 0), new ChunkPos(1, 0)));
        ServerPlayer bob = standIn.join("Bob", 8, 8);
        assertEquals("unclaimed", manager.setLoading(alex, chunk(5, 5), true));
        assertEquals("not_owner", manager.setLoading(bob, chunk(0, 0), true));
        assertEquals("loading_started", manager.setLoading(alex, chunk(0, 0), true));
        assertEquals("already_loaded", manager.setLoading(alex, chunk(0, 0), true));
        // The only slot is taken by chunk 0,0.
        assertEquals("limit", manager.setLoading(alex, chunk(1, 0), true));
        standIn.tick(20); // past the spawn chunks' join tickets
        assertNotNull(level.getChunkSource().getChunkNow(0, 0));
        // Unclaiming the loaded chunk drops its loader, unloads the chunk, frees the slot and
        // leaves no loader chunks on the rent account.
        assertEquals("removed", manager.unclaimBatchStatus(alex, chunk(0, 0)));
        assertNull(level.getChunkSource().getChunkNow(0, 0), "unclaiming releases the loader");
        assertEquals(0, manager.loaderCount(alex.getUUID()));
        assertEquals(0, level.getDataStorage().computeIfAbsent(ClaimSavedData.TYPE).rent(ClaimRentType.LOADERS)
                .account(alex.getStringUUID()).chunks(), "nor is its rent charged");

        assertEquals("loading_started", manager.setLoading(alex, chunk(1, 0), true));
        standIn.tick(2);
        // With the feature off, the request is refused as invalid, and within 20 ticks chunk 1,0
        // is unloaded anyway.
        TelreRenConfig.CHUNK_LOADING.set(false);
        assertEquals("invalid", manager.setLoading(alex, chunk(1, 0), false));
        standIn.tick(20);
        assertNull(level.getChunkSource().getChunkNow(1, 0), "switching the feature off releases the loaders");
    }

    @Test
    void aLoaderQuoteHoldsOnlyChunksThatChange() {
        freeInstantClaims();
        TelreRenConfig.LOADER_PAYMENT.set(ClaimPayment.Mode.FREE);
        TelreRenConfig.MAX_LOADERS.set(20);
        // A radius-1 claim around chunk 0,0, then one loader at its centre.
        confirmed("Alex", "claim 1");
        confirmed("Alex", "load");
        assertTrue(confirmed("Alex", "load 1").contains("Alex < These chunks are already loaded."));
        assertTrue(confirmed("Alex", "unload 1").contains("Alex < That request is not valid."));
        // Neither radius command changed anything, so the single loader remains.
        assertEquals(1, manager.loaderCount(alex.getUUID()));
    }

    @Test
    void overdueRentBlocksClaimsAndReleasedChunksWaitForTheirOwner() throws ReflectiveOperationException {
        freeInstantClaims();
        // A 60-second recovery keeps released chunks held for their owner.
        enableRent(60);
        manager.claimBatchStatus(alex, chunk(0, 0));
        manager.setName(alex, 0, 0, "Home");
        standIn.tick(1);
        // With no deposit, 2.5 seconds covers an unpaid interval and then the end of the grace, so
        // the chunk is released but kept under protection with its name.
        elapse(manager.rent(), 2_500);
        standIn.tick(1);
        assertNull(manager.at(OVERWORLD, 0, 0));
        assertEquals("Home", manager.protectionAt(level, 0, 0).name, "protected until the recovery deadline");
        // While rent is overdue, Alex cannot claim anywhere, and Bob sees the held chunk as
        // reserved.
        assertEquals("rent_overdue", manager.claimBatchStatus(alex, chunk(3, 3)));
        ServerPlayer bob = standIn.join("Bob", 8, 8);
        assertEquals("chunk_reserved", manager.claimBatchStatus(bob, chunk(0, 0)));

        ClaimXp.credit(alex, 50);
        // Once the 50 XP is deposited, Alex may reclaim chunk 0,0, which returns with the name it
        // had.
        assertEquals("rent_deposited", manager.rent().deposit(alex, 50));
        assertEquals("claimed", manager.claimBatchStatus(alex, chunk(0, 0)));
        assertEquals("Home", manager.at(OVERWORLD, 0, 0).name, "the chunk comes back as it was");
    }

    @Test
    void permissionsFollowServerModesRolesAndTheOperatorBypass() throws ReflectiveOperationException {
        freeInstantClaims();
        manager.claimBatchStatus(alex, chunk(0, 0));
        ServerPlayer bob = standIn.join("Bob", 8, 8);
        ServerPlayer carl = standIn.join("Carl", 8, 8);
        assertFalse(manager.may(bob, level, 0, 0, ClaimPermission.BREAK));

        // Bob is no operator, so his change is ignored and Bob, a visitor, still may not break.
        manager.setServerPermission(bob, ClaimPermission.BREAK, ClaimServerRules.Mode.ALLOW);
        assertFalse(manager.may(bob, level, 0, 0, ClaimPermission.BREAK), "only operators set server rules");
        op(carl);
        // With Carl as operator, ALLOW opens breaking for visitors, and DENY then closes it even
        // for the owner.
        manager.setServerPermission(carl, ClaimPermission.BREAK, ClaimServerRules.Mode.ALLOW);
        assertTrue(manager.may(bob, level, 0, 0, ClaimPermission.BREAK));
        manager.setServerPermission(carl, ClaimPermission.BREAK, ClaimServerRules.Mode.DENY);
        assertFalse(manager.may(alex, level, 0, 0, ClaimPermission.BREAK), "the server denies even the owner");
        List<ClaimAccessApi.PermissionProvider> providers = providers();
        ClaimAccessApi.PermissionProvider allowAll = (actor, view, right) -> ClaimAccessApi.Decision.ALLOW;
        // The allow-all provider is removed in finally so it cannot leak into later tests. A
        // server DENY outranks it.
        providers.add(allowAll);
        try {
            assertFalse(manager.may(bob, level, 0, 0, ClaimPermission.BREAK), "nor does an addon's allow");
        } finally {
            providers.remove(allowAll);
        }
        assertEquals("better_claim.message.rule_locked", ((TranslatableContents) manager.setRight(alex,
                manager.at(OVERWORLD, 0, 0), ClaimRole.VISITOR, ClaimPermission.BREAK, true).getContents()).getKey(),
                "nor may an owner edit a right the server decides");
        // Carl passes only because operators bypass claims; with ADMIN_BYPASS off, he is held to
        // the DENY too.
        assertTrue(manager.may(carl, level, 0, 0, ClaimPermission.BREAK), "operators bypass");
        TelreRenConfig.ADMIN_BYPASS.set(false);
        assertFalse(manager.may(carl, level, 0, 0, ClaimPermission.BREAK));
    }

    @Test
    void invitationsComeFromManagersArePendingOnceAndAnsweredOnlyByTheirRecipient() {
        freeInstantClaims();
        manager.claimBatchStatus(alex, chunk(0, 0));
        ClaimEntry claim = groupFor(manager.at(OVERWORLD, 0, 0), "Friends");
        List<String> friends = List.of(claim.policy.groups().getFirst().id());
        ServerPlayer bob = standIn.join("Bob", 8, 8);
        ServerPlayer carl = standIn.join("Carl", 8, 8);
        // Carl is only a visitor here, so his invitation is refused.
        assertEquals("not_owner", manager.sharing().invite(carl, claim, bob, ClaimRole.MEMBER, friends), "a visitor");
        // As a manager Carl may share the claim, but offering the manager role is left to the
        // owner.
        manager.trust(alex, claim, carl, ClaimRole.MANAGER);
        assertEquals("not_owner", manager.sharing().invite(carl, claim, bob, ClaimRole.MANAGER, friends),
                "only the owner offers the manager role");

        String accept = invitation(claim, bob, friends);
        // Bob already has an open offer, so a second one is refused as pending.
        assertEquals("invite_pending", manager.sharing().invite(alex, claim, bob, ClaimRole.MEMBER, friends));
        // Carl's attempt with Bob's link is refused and leaves the offer open, so Bob can still
        // accept it afterwards.
        assertTrue(run("Carl", accept).contains("Carl < This invitation is no longer valid."));
        assertTrue(run("Bob", accept).contains("Bob < Invitation accepted."), "another player's try left it open");
        assertEquals("already_has_role", manager.sharing().invite(alex, claim, bob, ClaimRole.MEMBER, friends));

        ServerPlayer dee = standIn.join("Dee", 8, 8);
        accept = invitation(claim, dee, friends);
        // Granting Dee the role directly withdraws her open offer, so her link no longer works.
        manager.trust(alex, claim, dee, ClaimRole.MEMBER);
        assertTrue(run("Dee", accept).contains("Dee < This invitation is no longer valid."), "a direct grant withdraws the offer");
    }

    @Test
    void addonAnswersFailClosedForUnknownOrMisusedSettingsAndFollowServerOverrides() throws Exception {
        withAddons(() -> {
            freeInstantClaims();
            manager.claimBatchStatus(alex, chunk(0, 0));
            ClaimEntry claim = manager.at(OVERWORLD, 0, 0);
            ServerPlayer bob = standIn.join("Bob", 8, 8);
            Identifier unknown = Identifier.fromNamespaceAndPath("claimtest", "unknown");
            // An id that was never registered is refused even on unclaimed land.
            assertEquals(new ClaimAccessResult(false, ClaimAccessResult.Reason.UNKNOWN_SETTING),
                    ClaimAccessApi.check(alex, level, in(5, 5), unknown), "even outside claims");
            // A rule asked for as a right, or a right asked for as a rule, is refused.
            assertEquals(new ClaimAccessResult(false, ClaimAccessResult.Reason.WRONG_KIND),
                    ClaimAccessApi.check(alex, level, in(0, 0), AREA.id()));
            assertFalse(ClaimAccessApi.allowsRule(level, in(0, 0), HAND.id()));

            manager.trust(alex, claim, bob, ClaimRole.MEMBER);
            assertTrue(ClaimAccessApi.may(bob, level, in(0, 0), HAND.id()), "the members' default");
            // As an operator Bob sets HAND to a server DENY, which then refuses even the owner
            // Alex.
            op(bob);
            manager.setAddonServerRule(bob, HAND, new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY));
            assertEquals(new ClaimAccessResult(false, ClaimAccessResult.Reason.SERVER_DENY),
                    ClaimAccessApi.check(alex, level, in(0, 0), HAND.id()));
            // No claim at chunk 5,5, so nothing is stored there, and an unknown id is refused too.
            // Only the AREA value reaches the claim's addon settings.
            assertFalse(manager.setAddonSetting(bob, 5, 5, HAND.id(), "x"), "no claim there");
            assertTrue(manager.setAddonSetting(alex, 0, 0, AREA.id(), "x"));
            assertFalse(manager.setAddonSetting(alex, 0, 0, unknown, "x"));
            assertEquals(Map.of(AREA.key(), "x"), claim.addonSettings);
        });
    }
}

/*
 * Sends claim map, area, welcome, policy, sharing, rent and admin payloads to the server's
 * receivers on a StandInServer with two joined players, and checks the replies each action sends
 * back. Each test builds payloads with the small factory helpers and passes them to send, which
 * runs the registered receiver and collects what was written to that player's connection. The
 * tests then read status strings and snapshot contents from those replies. Config values a test
 * sets are reloaded after each test, and the last test checks how one shared request budget defers
 * or drops requests across ticks.
 */
package dev.telreren.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimTextStyle;
import dev.telreren.network.ClaimActionPayload.Action;
import dev.telreren.network.ClaimActionPayload.Chunk;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.standin.StandInServer;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimNetworkTest {
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * The one chunk at chunk 0,0, which holds both players because they join at block 8,8.
     */
    private static final List<Chunk> HERE = List.of(new Chunk(0, 0));

    @TempDir
    Path world;
    /**
     * Every log line the StandInServer emits; snapshotLines picks the outgoing snapshot packets
     * out of it.
     */
    private final List<String> lines = new ArrayList<>();
    private StandInServer standIn;
    private ClaimManager manager;
    private ServerPlayer alex;
    private ServerPlayer bo;

    @BeforeEach
    void start() {
        standIn = new StandInServer(world, lines::add);
        alex = standIn.join("Alex", 8, 8);
        bo = standIn.join("Bo", 8, 8);
        bo.connection.clientChannels.addAll(alex.connection.clientChannels); // Bo's client has the mod too
        // Alex pays for every claim and for the rent deposit of 5 later on, so Alex gets levels
        // before any action; Bo never pays for anything.
        alex.setExperienceLevels(100);
        manager = ClaimManager.get(standIn.server());
    }

    @AfterEach
    void stop(@TempDir Path fresh) {
        standIn.stop();
        TelreRenConfig.SPEC.load(new MinecraftServer(fresh));
    }

    @Test
    void mapActionsAnswerWithPreviewsResultsAndSnapshots() {
        // With the default claim delay a claim is only reserved, so the reply reads reserved and
        // the reservation payload counts one own chunk.
        var replies = send(alex, action(Action.CLAIM, HERE, 8, ""));
        // The option argument also serves as a request id: each ClaimResultPayload echoes it, here
        // 8 and then 9.
        assertEquals(new ClaimResultPayload(8, "reserved"), replies.getFirst());
        assertEquals(1, reply(replies, ClaimReservationPayload.class).ownChunks());
        replies = send(alex, action(Action.CANCEL_RESERVATION, List.of(), 9, ""));
        assertEquals(new ClaimResultPayload(9, "reservation_cancelled"), replies.getFirst());
        assertEquals(0, reply(replies, ClaimReservationPayload.class).ownChunks());

        // With no delay a claim completes at once instead of being reserved.
        TelreRenConfig.CLAIM_DELAY.set(0);
        var two = List.of(new Chunk(0, 0), new Chunk(1, 0));
        var preview = (ClaimPreviewPayload) send(alex, action(Action.PREVIEW_CLAIM, two, 7, "")).getFirst();
        // The quote for two chunks is a cost of 20 and a resulting count of 2, and its nonce is
        // the option 7 that was sent.
        assertEquals(List.of(7, "ok", 20, 2), List.of(preview.nonce(), preview.status(), preview.cost(), preview.resultingCount()));
        // A value of "7" ties the claim to preview 7. HERE is not the previewed pair, so the claim
        // is refused, and the next assertion shows the same nonce is then refused even for the
        // right chunks.
        assertEquals(new ClaimResultPayload(10, "preview_changed"), send(alex, action(Action.CLAIM, HERE, 10, "7")).getFirst(),
                "the quote was for other chunks, and is used up");
        assertEquals(new ClaimResultPayload(11, "preview_changed"), send(alex, action(Action.CLAIM, two, 11, "7")).getFirst());
        // An empty value claims without naming a preview, and the snapshot then counts both chunks
        // as owned.
        replies = send(alex, action(Action.CLAIM, two, 12, ""));
        assertEquals(new ClaimResultPayload(12, "claimed"), replies.getFirst());
        assertEquals(2, reply(replies, ClaimSnapshotPayload.class).owned());
        assertEquals(new ClaimResultPayload(13, "removed"), send(alex, action(Action.UNCLAIM, List.of(new Chunk(1, 0)), 13, "")).getFirst());
        assertEquals(new ClaimResultPayload(14, "loading_started"), send(alex, action(Action.LOAD, HERE, 14, "")).getFirst());
        assertEquals(new ClaimResultPayload(15, "loading_stopped"), send(alex, action(Action.UNLOAD, HERE, 15, "")).getFirst());

        // The request is built directly to set the map centre to 2,3. The snapshot echoes that
        // centre and lists the single claim left after the unclaim.
        var snapshot = (ClaimSnapshotPayload) send(alex, new ClaimActionPayload(Action.REQUEST, 2, 3, List.of(), 20, "", OVERWORLD)).getFirst();
        assertEquals(List.of(2, 3, 1), List.of(snapshot.centerX(), snapshot.centerZ(), snapshot.claims().size()));
        assertEquals(ClaimRole.OWNER, snapshot.claims().getFirst().role());

        // Ten requests have gone out so far. The four below would pass the twelve actions that the
        // limiter test allows before 20 ticks have passed, so the window is let run out first.
        standIn.tick(20);
        assertEquals(List.of(new ClaimResultPayload(16, "wrong_dimension")),
                send(alex, action(Action.CLAIM, HERE, 16, "").inDimension("minecraft:the_nether")));
        // A server claim is refused for Alex, who is not an operator at this point.
        assertEquals("admin_only", ((ClaimPreviewPayload) send(alex, action(Action.PREVIEW_CLAIM, HERE, 17, "").forServer(true))
                .getFirst()).status());
        assertEquals(List.of(new ClaimResultPayload(18, "too_far")),
                send(alex, new ClaimActionPayload(Action.CLAIM, 300, 0, HERE, 18, "", OVERWORLD)));
        assertEquals(List.of(new ClaimResultPayload(19, "invalid")),
                send(alex, action(Action.CLAIM, List.of(new Chunk(2, 0), new Chunk(2, 0)), 19, "")));
    }

    @Test
    void areaAndWelcomeActionsAnswerWithTheArea() {
        ClaimEntry claim = claimHere();
        // LIST answers with two payloads: the server rules first and the area snapshot last.
        var replies = send(alex, area(1, ClaimAreaActionPayload.Action.LIST, "", 0, ""));
        assertInstanceOf(ClaimServerRulesPayload.class, replies.getFirst());
        var list = (ClaimAreaSnapshotPayload) replies.getLast();
        // One claim gives one area, whose id is the claim's area field.
        assertEquals(List.of(claim.area), list.areas().stream().map(ClaimAreaSnapshotPayload.Area::id).toList());
        var renamed = (ClaimAreaSnapshotPayload) send(alex, area(2, ClaimAreaActionPayload.Action.RENAME, claim.area, 0, "Home")).getLast();
        assertEquals("updated", renamed.status());
        assertEquals("Home", renamed.areas().getFirst().claim().name());
        // status casts the last reply, so each refusal here must still arrive as an area snapshot.
        assertEquals("invalid", status(send(alex, area(3, ClaimAreaActionPayload.Action.SET_RIGHT, claim.area, 16, "maybe"))));
        // An area id that matches no area is reported as area_changed.
        assertEquals("area_changed", status(send(alex, area(4, ClaimAreaActionPayload.Action.GET, "elsewhere", 0, ""))));
        assertEquals("not_owner", status(send(bo, area(5, ClaimAreaActionPayload.Action.RENAME, claim.area, 0, "Mine"))));
        assertEquals("admin_only", status(send(alex, area(6, ClaimAreaActionPayload.Action.LIST_SERVER, "", 0, ""))));

        // The welcome action answers with the updated area snapshot as its first reply.
        var welcome = (ClaimAreaSnapshotPayload) send(alex, new ClaimWelcomeActionPayload(7, OVERWORLD, 0, 0, claim.area,
                false, "Welcome", ClaimTextStyle.DEFAULT)).getFirst();
        assertEquals("updated", welcome.status());
        assertEquals("Welcome", welcome.areas().getFirst().claim().entryTitle());
        assertEquals("not_owner", status(send(bo, new ClaimWelcomeActionPayload(8, OVERWORLD, 0, 0, claim.area,
                false, "Mine", ClaimTextStyle.DEFAULT))));
        // Bo's refused edit leaves the title on the ClaimEntry itself unchanged, and it is read
        // here straight from the entry.
        assertEquals("Welcome", claim.entryTitle);
        assertEquals("invalid", status(send(alex, area(9, ClaimAreaActionPayload.Action.SET_ENTRY_TITLE, claim.area, 0,
                "x".repeat(65)))), "a title travels in at most 64 characters");
    }

    @Test
    void policyAndSharingActionsAnswerWithSnapshots() {
        ClaimEntry claim = claimHere();
        // The group id is taken from this reply because the sharing request below must name the
        // group by id.
        var policy = (ClaimPolicySnapshotPayload) send(alex, policy(1, ClaimPolicyActionPayload.Action.CREATE_GROUP,
                claim.area, "", "", "Friends")).getFirst();
        assertEquals("updated", policy.status());
        String friends = policy.policy().groups().getFirst().id();
        policy = (ClaimPolicySnapshotPayload) send(alex, policy(2, ClaimPolicyActionPayload.Action.RULE,
                claim.area, "", "fire_spread", "true")).getFirst();
        assertEquals(Boolean.TRUE, policy.policy().rules().get("fire_spread"));
        // ADMIN_SET with an empty area is refused as admin_only because Alex is not an operator.
        assertEquals("admin_only", ((ClaimPolicySnapshotPayload) send(alex, policy(3, ClaimPolicyActionPayload.Action.ADMIN_SET,
                "", "DENY", "fire_spread", "false")).getFirst()).status());
        policy = (ClaimPolicySnapshotPayload) send(bo, policy(4, ClaimPolicyActionPayload.Action.GET, claim.area, "", "", "")).getFirst();
        // A non-owner still gets a snapshot, marked not_owner and not editable.
        assertEquals(List.of("not_owner", false), List.of(policy.status(), policy.editable()));

        // Saving Bo as a MEMBER sends an invitation instead of granting the role, so the status is
        // invite_sent.
        var sharing = (ClaimSharingPayload.Snapshot) send(alex, sharing(5, ClaimSharingPayload.Action.SAVE, claim.area,
                List.of(bo.getUUID()), ClaimRole.MEMBER, List.of(friends))).getFirst();
        assertEquals("invite_sent", sharing.status());
        // The offer goes to Bo's connection, which send never clears, so the latest packet there
        // is the invitation.
        var offer = (ClaimInvitationUpdate.Show) ((ClientboundCustomPayloadPacket) bo.connection.sent.getLast()).payload();
        // The offer lists the group by its name, Friends, not by the id that was sent.
        assertEquals("Friends", offer.details().groups());
        sharing = (ClaimSharingPayload.Snapshot) send(alex, sharing(6, ClaimSharingPayload.Action.ROSTER, claim.area,
                List.of(), ClaimRole.VISITOR, List.of())).getFirst();
        // Until Bo answers, the roster shows the pending role as offeredRole.
        assertEquals(ClaimRole.MEMBER, sharing.players().getFirst().offeredRole());
        assertEquals("not_owner", ((ClaimSharingPayload.Snapshot) send(bo, sharing(7, ClaimSharingPayload.Action.ROSTER,
                claim.area, List.of(), ClaimRole.VISITOR, List.of())).getFirst()).status());
    }

    @Test
    void rentActionsReportBothAccountsAndTakeDeposits() {
        // A rent action answers with both rent snapshots, the other type first and the requested
        // type last. An amount of 0 deposits nothing and reports ok.
        var replies = send(alex, new ClaimRentActionPayload(4, 0, ClaimRentType.CLAIMS));
        var other = (ClaimRentSnapshotPayload) replies.getFirst();
        var state = (ClaimRentSnapshotPayload) replies.getLast();
        assertEquals(List.of(ClaimRentType.LOADERS, ClaimRentType.CLAIMS, 4, "ok"),
                List.of(other.rentType(), state.rentType(), state.requestId(), state.status()));
        // A deposit of 5 is refused while rent is disabled.
        state = (ClaimRentSnapshotPayload) send(alex, new ClaimRentActionPayload(5, 5, ClaimRentType.CLAIMS)).getLast();
        assertEquals("rent_disabled", state.status());

        TelreRenConfig.RENT_ENABLED.set(true);
        replies = send(alex, new ClaimRentActionPayload(6, 5, ClaimRentType.CLAIMS));
        state = (ClaimRentSnapshotPayload) replies.getLast();
        // With rent enabled the same deposit of 5 goes through, and the balance becomes 5.
        assertEquals(List.of("rent_deposited", 5L), List.of(state.status(), state.balance()));
        assertEquals(5L, ((ClaimRentSnapshotPayload) replies.getFirst()).balance(), "both rents share the XP balance");
    }

    @Test
    void adminActionsApplyForOperatorsOnly() {
        // The first value, 70, is the claim limit reported back, and the false is the explosion
        // protection setting.
        var settings = new AdminActionPayload(70, 10, 0, true, false, true);
        // A non-operator gets no reply at all, and MAX_CLAIMS keeps its value of 64.
        assertEquals(List.of(), send(alex, settings));
        assertEquals(64, TelreRenConfig.MAX_CLAIMS.get());

        standIn.server().getPlayerList().op(new NameAndId(alex.getUUID(), "Alex"));
        var snapshot = (AdminSnapshotPayload) send(alex, settings).getFirst();
        // Once Alex is an operator the settings are accepted, and the explosion setting reaches
        // the config as well.
        assertEquals(List.of(true, 70, false), List.of(snapshot.accepted(), snapshot.limit(), snapshot.explosions()));
        assertEquals(false, TelreRenConfig.PROTECT_EXPLOSIONS.get());
        // A limit of -1 is refused, and the limit stays at the 70 set before.
        snapshot = (AdminSnapshotPayload) send(alex, new AdminActionPayload(-1, 10, 0, true, true, true)).getFirst();
        assertEquals(List.of(false, 70), List.of(snapshot.accepted(), snapshot.limit()));
    }

    @Test
    void theRequestLimiterDefersTheLatestMapRequestAndDropsExcessActions() {
        var request = new ClaimActionPayload(Action.REQUEST, 0, 0, List.of(), 16, "", OVERWORLD);
        // The first two map requests are answered at once. The third is held back without a reply,
        // and the fourth, centred at 3,3, replaces it.
        assertInstanceOf(ClaimSnapshotPayload.class, send(alex, request).getFirst());
        assertInstanceOf(ClaimSnapshotPayload.class, send(alex, request).getFirst());
        assertEquals(List.of(), send(alex, request));
        assertEquals(List.of(), send(alex, new ClaimActionPayload(Action.REQUEST, 3, 3, List.of(), 16, "", OVERWORLD)));
        // The log is cleared so that only snapshots sent after the deferral are counted.
        lines.clear();
        // Nine ticks are still inside the window, so nothing has been sent. The tenth tick sends a
        // single snapshot, for the newer centre.
        standIn.tick(9);
        assertEquals(List.of(), snapshotLines());
        standIn.tick(1);
        var answered = snapshotLines();
        assertEquals(1, answered.size(), "only the latest waiting request is answered");
        assertTrue(answered.getFirst().contains("centerX=3, centerZ=3"), answered.getFirst());

        var rent = new ClaimRentActionPayload(1, 0, ClaimRentType.CLAIMS);
        // Each rent action replies with two snapshots, and twelve actions pass before the next one
        // is dropped.
        for (int i = 0; i < 12; i++) assertEquals(2, send(alex, rent).size());
        assertEquals(List.of(), send(alex, rent));
        assertEquals(List.of(), send(alex, area(1, ClaimAreaActionPayload.Action.LIST, "", 0, "")), "the budget is shared");
        // After 20 ticks the action budget is open again.
        standIn.tick(20);
        assertEquals(2, send(alex, rent).size());
    }

    /**
     * CLAIM_DELAY is set to 0 so the claim completes instead of being reserved, then the
     * ClaimEntry at chunk 0,0 of Alex's level is read back from the manager.
     */
    private ClaimEntry claimHere() {
        TelreRenConfig.CLAIM_DELAY.set(0);
        send(alex, action(Action.CLAIM, HERE, 0, ""));
        return manager.at(alex.level(), 0, 0);
    }

    /**
     * Returns the snapshot packets logged for Alex and clears the log, so each call sees only
     * lines logged since the previous clear.
     */
    private List<String> snapshotLines() {
        var found = lines.stream().filter(line -> line.startsWith("Alex << better_claim:snapshot ")).toList();
        lines.clear();
        return found;
    }

    /**
     * Fixes the centre at 0,0 and the dimension to the overworld. The option travels as the id
     * that result payloads echo.
     */
    private static ClaimActionPayload action(Action action, List<Chunk> chunks, int option, String value) {
        return new ClaimActionPayload(action, 0, 0, chunks, option, value, OVERWORLD);
    }

    private static ClaimAreaActionPayload area(int id, ClaimAreaActionPayload.Action action, String area, int option, String value) {
        return new ClaimAreaActionPayload(id, action, OVERWORLD, 0, 0, area, option, value);
    }

    private static ClaimPolicyActionPayload policy(int id, ClaimPolicyActionPayload.Action action, String area,
            String subject, String key, String value) {
        return new ClaimPolicyActionPayload(id, action, OVERWORLD, 0, 0, area, subject, key, value);
    }

    /**
     * Fills the trailing fields the tests do not use with empty values, VISITOR and null.
     */
    private static ClaimSharingPayload sharing(int id, ClaimSharingPayload.Action action, String area,
            List<java.util.UUID> players, ClaimRole role, List<String> groups) {
        return new ClaimSharingPayload(id, action, OVERWORLD, 0, 0, area, players, "", 0, role, groups,
                ClaimRole.VISITOR, List.of(), null);
    }

    /**
     * Throws NoSuchElementException on an empty reply list, and ClassCastException if the last
     * reply is not an area snapshot.
     */
    private static String status(List<CustomPacketPayload> replies) {
        return ((ClaimAreaSnapshotPayload) replies.getLast()).status();
    }

    /**
     * Finds the first reply of the given type; orElseThrow fails the test if there is none.
     */
    private static <T> T reply(List<CustomPacketPayload> replies, Class<T> type) {
        return replies.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** Runs the receiver registered for the payload, as the player's client would, and returns what it sent back. */
    private static List<CustomPacketPayload> send(ServerPlayer player, CustomPacketPayload payload) {
        // Clearing first keeps packets sent earlier, such as those from joining, out of the
        // returned replies.
        player.connection.sent.clear();
        ServerPlayNetworking.receive(player, payload);
        // Each sent packet is cast to a custom payload packet, so any other packet type fails the
        // test here.
        var replies = player.connection.sent.stream()
                .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload()).toList();
        player.connection.sent.clear();
        return replies;
    }
}

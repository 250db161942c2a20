/*
 * Runs /telreren commands through the server's registered dispatcher as two players: Alex, an
 * operator with 100 levels, and Bo, who is not. Replies are collected from the player's messages.
 * Confirm, accept and decline links are followed by walking a message's components for run-command
 * click events and running that command. Completions come from the same dispatcher. After each
 * test, the configuration is loaded again from a fresh directory, so changes to the claim delay,
 * rent or maxClaims do not carry over.
 */
package dev.telreren.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimRole;
import dev.telreren.network.AdminSnapshotPayload;
import dev.telreren.network.ClaimOpenMapPayload;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.server.ClaimAdminConfig;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.standin.StandInServer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimCommandsTest {
    /**
     * The reply every malformed or unknown request is expected to get.
     */
    private static final String INVALID = "That request is not valid.";

    @TempDir
    Path world;
    private StandInServer standIn;
    private ClaimManager manager;
    private ServerPlayer alex;
    private ServerPlayer bo;

    @BeforeEach
    void start() {
        standIn = new StandInServer(world, line -> { });
        alex = standIn.join("Alex", 8, 8);
        bo = standIn.join("Bo", 8, 8);
        standIn.server().getPlayerList().op(new NameAndId(alex.getUUID(), "Alex"));
        // Levels to pay for claims, such as 90 XP for nine chunks.
        alex.setExperienceLevels(100);
        manager = ClaimManager.get(standIn.server());
    }

    @AfterEach
    void stop(@TempDir Path fresh) {
        standIn.stop();
        // Loading from a new, empty temporary directory resets every setting a test changed.
        TelreRenConfig.SPEC.load(new MinecraftServer(fresh));
    }

    // The good paths of unclaim, load, unload and cancel are ClaimManagerTest's (through these roots).
    @Test
    void chunkRootsQuoteAndRunThroughTheirConfirmLink() {
        run(alex, "/telreren map");
        // The map command answers Alex by sending a ClaimOpenMapPayload, which is the last packet
        // on his connection.
        assertInstanceOf(ClaimOpenMapPayload.class,
                ((ClientboundCustomPayloadPacket) alex.connection.sent.getLast()).payload());
        assertEquals(List.of(INVALID), run(bo, "/telreren map"), "a client without the mod has no map");

        TelreRenConfig.CLAIM_DELAY.set(0);
        // A radius of 4 is refused; 3 is the largest the command accepts.
        assertEquals(List.of(INVALID), run(alex, "/telreren claim 4"), "the radius is at most 3");
        Component quote = replies(alex, "/telreren claim 1").getFirst();
        // Alex at block 8, 8 stands in chunk 0, 0; a radius of 1 spans 3 × 3 = 9 chunks, and at 10
        // XP each that comes to 90.
        assertEquals("Preview: claim 9 chunks for 90 XP. You will have 9 afterwards. [Confirm]", quote.getString());
        assertEquals(List.of("Chunks claimed."), run(alex, click(quote, 0)));
        // Chunk -1, 1 is a corner of that 3 by 3 square, so it now belongs to Alex.
        assertEquals(alex.getStringUUID(), manager.at(alex.level(), -1, 1).owner);
        assertEquals(9, manager.count(alex.getUUID()));
        // The same link used a second time is refused, so a confirmation works only once.
        assertEquals(List.of("This confirmation has expired. Start again."), run(alex, click(quote, 0)));
        // A bare confirm with nothing pending is invalid.
        assertEquals(List.of(INVALID), run(alex, "/telreren confirm"));
    }

    @Test
    void rentReportsAndTakesADeposit() {
        // The status is printed even while rent is off, followed by the line saying it is
        // disabled.
        assertEquals(List.of("Claim rent: balance 0, debt 0, 0 chunks cost 0 every 1 day (paid in XP)."
                + " Next charge: no claimed chunks. Grace period: 3 days.", "Claim rent is disabled on this server."),
                run(alex, "/telreren rent"));
        TelreRenConfig.RENT_ENABLED.set(true);
        TelreRenConfig.LOADER_RENT_ENABLED.set(true);
        // Once rent is on, a deposit of 5 is reported as the claim rent balance, and the loader
        // status below reports a balance of 5 as well.
        assertEquals(List.of("Deposit received.", "Claim rent: balance 5, debt 0, 0 chunks cost 0 every 1 day"
                + " (paid in XP). Next charge: no claimed chunks. Grace period: 3 days."),
                run(alex, "/telreren rent deposit 5"));
        assertEquals(List.of("Loader rent: balance 5, debt 0, 0 loaders cost 0 every 1 day (paid in XP)."
                + " Next charge: no active loaders. Grace period: 3 days."), run(alex, "/telreren rent loader status"));
        // A word where a number is expected fails at parsing, and the player sees the dispatcher's
        // own message.
        assertEquals(List.of("Invalid integer 'abc'"), run(alex, "/telreren rent deposit abc"));
        // The loader branch has no pay word, so the dispatcher reports the command as unknown.
        assertEquals(List.of("Unknown or incomplete command: telreren rent loader pay 5"),
                run(alex, "/telreren rent loader pay 5"));
        assertEquals(List.of("0 chunks can be recovered:"), run(alex, "/telreren recovery"));
    }

    @Test
    void invitationsAreSentAndAnsweredThroughTheirLinks() {
        TelreRenConfig.CLAIM_DELAY.set(0);
        // Alex's chunk has no claim yet, so he cannot invite anyone to it.
        assertEquals(List.of("This chunk is not claimed."), run(alex, "/telreren invite Bo member"));
        confirm(alex, "/telreren claim");
        ClaimEntry claim = manager.at(alex.level(), 0, 0);
        // Creates the group "Friends" on the claim's area as if Alex's client had sent the
        // request.
        ServerPlayNetworking.receive(alex, new ClaimPolicyActionPayload(1, ClaimPolicyActionPayload.Action.CREATE_GROUP,
                claim.dimension, 0, 0, claim.area, "", "", "Friends"));

        assertEquals(List.of(INVALID), run(alex, "/telreren invite Bo"), "the role is missing");
        // "Strangers" names no group, while "friends" on the next lines matches "Friends", so
        // group names are matched without regard to case.
        assertEquals(List.of(INVALID), run(alex, "/telreren invite Bo member Strangers"), "no such group");
        assertEquals(List.of("Choose at least one group for the invitation."), run(alex, "/telreren invite Bo member"));
        assertEquals(List.of("Invitation sent."), run(alex, "/telreren invite Bo member friends"));
        Component offer = bo.messages.getLast();
        assertTrue(offer.getString().startsWith("Alex invites you to"), offer.getString());
        // Link 0 of an invitation accepts it, and link 1 declines it.
        assertEquals(List.of("Invitation accepted."), run(bo, click(offer, 0)));
        assertEquals(ClaimRole.MEMBER, manager.role(bo, claim));

        ServerPlayer cy = standIn.join("Cy", 8, 8);
        assertEquals(List.of("Invitation sent."), run(alex, "/telreren invite Cy manager Friends"));
        assertEquals(List.of("Invitation declined."), run(cy, click(cy.messages.getLast(), 1)));
        // Declining leaves Cy with no role beyond visitor.
        assertEquals(ClaimRole.VISITOR, manager.role(cy, claim));
    }

    @Test
    void policyRootListsStoredAndEffectiveValues() {
        TelreRenConfig.CLAIM_DELAY.set(0);
        confirm(alex, "/telreren claim");
        // Each rule line gives the stored value and then the value in force; inherit falls back to
        // an effective value.
        assertTrue(run(alex, "/telreren policy rule").contains("fire_spread: inherit (effective: false)"));
        run(alex, "/telreren policy visitor doors true");
        List<String> visitor = run(alex, "/telreren policy visitor");
        assertTrue(visitor.contains("doors: true (effective: true)"), visitor::toString);
        assertTrue(visitor.contains("item_drop: inherit (effective: true)"), visitor::toString);
        // "maybe" is not a boolean, and "crowd" is not a policy group.
        assertEquals(List.of(INVALID), run(alex, "/telreren policy visitor doors maybe"));
        assertEquals(List.of(INVALID), run(alex, "/telreren policy crowd"));
        assertEquals(List.of("You are not allowed to manage this area."), run(bo, "/telreren policy rule"));
    }

    @Test
    void adminRootsAreForOperators() {
        // Bo's listing has no admin or server entries.
        assertEquals(List.of("/telreren commands: map, claim, unclaim, load, unload, confirm, cancel, recovery, invite,"
                + " policy, rent"), run(bo, "/telreren"));
        // Operator roots are not registered for Bo at all, so the dispatcher treats them as
        // unknown commands.
        assertEquals(List.of("Unknown or incomplete command: telreren server maxClaims 70"),
                run(bo, "/telreren server maxClaims 70"));
        assertTrue(run(alex, "/telreren").getFirst().endsWith("policy, admin, server, rent"));

        run(alex, "/telreren admin");
        // The admin root sends Alex an AdminSnapshotPayload with its open flag set.
        var snapshot = (AdminSnapshotPayload) ((ClientboundCustomPayloadPacket) alex.connection.sent.getLast()).payload();
        assertTrue(snapshot.open());
        // The server root prints one line per admin setting.
        assertEquals(ClaimAdminConfig.settings().size(), run(alex, "/telreren server").size());
        assertEquals(List.of("maxClaims = 64"), run(alex, "/telreren server maxClaims"));
        assertEquals(List.of("Saved."), run(alex, "/telreren server maxClaims 70"));
        assertEquals(70, TelreRenConfig.MAX_CLAIMS.get());
        assertEquals(List.of(INVALID), run(alex, "/telreren server maxClaims lots"));
        assertEquals(List.of(INVALID), run(alex, "/telreren server noSuchSetting"));
        // The refused values left maxClaims at the 70 saved earlier.
        assertEquals(70, TelreRenConfig.MAX_CLAIMS.get());
    }

    /** Runs the command through the registered dispatcher and returns the messages the player got. */
    private List<Component> replies(ServerPlayer player, String command) {
        // Clearing first leaves only this command's replies; the copy is taken before the second
        // clear empties the list.
        player.messages.clear();
        standIn.server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        var replies = List.copyOf(player.messages);
        player.messages.clear();
        return replies;
    }

    private List<String> run(ServerPlayer player, String command) {
        return replies(player, command).stream().map(Component::getString).toList();
    }

    /** Quotes the chunk operation and follows its confirm link. */
    private List<String> confirm(ServerPlayer player, String command) {
        // The first reply is the quote, and its first link confirms it.
        return run(player, click(replies(player, command).getFirst(), 0));
    }

    /** The command behind the index-th link in the message. */
    private static String click(Component message, int index) {
        List<String> commands = new ArrayList<>();
        links(message, commands);
        // Links are numbered depth first, a component before its siblings and the siblings in
        // order, so index 0 is the first link in reading order.
        return commands.get(index);
    }

    @Test
    void completionsOfferTheConsoleWordsThePlayerMayUse() {
        assertEquals(List.of("recovery", "rent"), complete(alex, "telreren re"));
        assertEquals(List.of("status", "deposit", "loader"), complete(alex, "telreren rent "));
        assertEquals(List.of("deposit"), complete(alex, "telreren rent loader de"));
        assertTrue(complete(alex, "telreren server ").contains("maxClaims"));
        // For Bo the server root offers nothing, because it is an operator root.
        assertEquals(List.of(), complete(bo, "telreren server "), "operator roots are not offered to others");
    }

    private List<String> complete(ServerPlayer player, String line) {
        var dispatcher = standIn.server().getCommands().getDispatcher();
        // join blocks until the suggestions have been computed.
        return dispatcher.getCompletionSuggestions(dispatcher.parse(line, player.createCommandSourceStack())).join()
                .getList().stream().map(suggestion -> suggestion.getText()).toList();
    }

    private static void links(Component message, List<String> commands) {
        // The record pattern takes the command out of a RunCommand click event; any other kind of
        // click event is skipped.
        if (message.getStyle().getClickEvent() instanceof ClickEvent.RunCommand(String command)) commands.add(command);
        message.getSiblings().forEach(sibling -> links(sibling, commands));
    }
}

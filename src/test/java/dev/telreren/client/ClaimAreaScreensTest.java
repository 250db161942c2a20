/*
 * Drives the claim client screens end to end through ClaimClientHarness: tests click and type into
 * widgets found by their translation keys, tick standIn between steps, then check ClaimManager
 * state and the text shown. Each test starts with chunk 0,0 claimed by alex with CLAIM_DELAY at 0,
 * and teardown resets the config values the tests change. The paths covered are area settings,
 * welcome titles, sharing and invitations, area and server policies, the operator admin screen,
 * rent deposits, list paging and the welcome HUD overlay.
 */
package dev.telreren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.claim.ClaimXp;
import dev.telreren.server.ClaimOperations;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClaimAreaScreensTest extends ClaimClientHarness {
    /**
     * Server-side claim store that assertions read after screen actions, to see what the server
     * actually saved.
     */
    private ClaimManager manager;

    @BeforeEach
    void claimHome() {
        manager = ClaimManager.get(standIn.server());
        // Zeroed before the setup claim; the admin test later expects it still at 0 after a
        // refused save.
        TelreRenConfig.CLAIM_DELAY.set(0);
        claim(0, 0);
    }

    @AfterEach
    void restoreSettings() {
        TelreRenConfig.CLAIM_DELAY.set(30);
        TelreRenConfig.REQUIRE_ADJACENT.set(true);
        TelreRenConfig.RENT_ENABLED.set(false);
        TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.XP);
    }

    private void claim(int cx, int cz) {
        // Fails the test unless the server replies exactly "claimed", so every later step can rely
        // on the chunk being owned by alex.
        assertEquals("claimed", ClaimOperations.execute(alex, ClaimOperations.Action.CLAIM, List.of(new ChunkPos(cx, cz)), false));
    }

    private ClaimEntry home() {
        // Looked up afresh on each call, so assertions see the claim as the manager holds it after
        // each change.
        return manager.at(alex.level(), 0, 0);
    }

    private ServerPlayer op(ServerPlayer player) {
        // Grants operator status through the server's player list and returns the same player.
        standIn.server().getPlayerList().op(new NameAndId(player.getUUID(), player.getGameProfile().name()));
        return player;
    }

    /** Key U, the map's areas button, the first area's row. */
    private ClaimSettingsScreen settings() {
        openMap();
        click(button("better_claim.map.areas"));
        standIn.tick(1);
        // The home area has no name yet, so its row carries the unnamed key.
        click(button("better_claim.map.unnamed"));
        standIn.tick(1);
        // assertInstanceOf returns the screen already cast, so callers can keep it and compare it
        // with screen() later.
        return assertInstanceOf(ClaimSettingsScreen.class, screen());
    }

    private void typeAndClick(String field, String text, String buttonLabel) {
        // Always fills the first EditBox carrying that key (index 0), and ticks once after the
        // click.
        type(widget(EditBox.class, field, 0), text);
        click(button(buttonLabel));
        standIn.tick(1);
    }

    @Test
    void areaRenamedFromItsSettings() {
        settings();
        typeAndClick("better_claim.settings.name", "Home", "better_claim.settings.rename");
        assertEquals("Home", home().name);
        // shown(0, 0) must now include the new name beside the dimension.
        assertTrue(shown(0, 0).contains("Home · Overworld"), "the header follows the reply");
    }

    @Test
    void welcomeLineSaved() {
        settings();
        click(button("better_claim.settings.welcome"));
        var welcome = assertInstanceOf(ClaimWelcomeScreen.class, screen());
        typeAndClick("better_claim.welcome.main", "Welcome home", "better_claim.welcome.save");
        // Index 1 is the second colour field, which the assertion below ties to the subtitle
        // style.
        type(widget(EditBox.class, "better_claim.welcome.color", 1), "#55DDFF");
        type(widget(EditBox.class, "better_claim.welcome.sub", 0), "Mind the creepers");
        // The second save button stores the subtitle and its colour; the first one, above, stored
        // the main line.
        click(widget(AbstractWidget.class, "better_claim.welcome.save", 1));
        standIn.tick(1);
        assertEquals("Welcome home", home().entryTitle);
        assertEquals("Mind the creepers", home().entrySubtitle);
        // "#55DDFF" is read as the RGB value 0x55DDFF.
        assertEquals(0x55DDFF, home().welcomeStyle.subtitle().color());
        // Saving leaves the same welcome screen instance open.
        assertEquals(welcome, screen());
    }

    @Test
    void playerInvitedFromSharingAcceptsFromTheInvitationScreen() {
        standIn.join("Bob", 100, 100);
        settings();
        typeAndClick("better_claim.settings.player", "Bob", "better_claim.settings.share");
        assertInstanceOf(ClaimSharingScreen.class, screen());
        standIn.tick(6);
        click(button("Bob"));
        typeAndClick("better_claim.sharing.group_name", "Builders", "better_claim.sharing.create");
        // The group's id is read from the server so the final check can match Bob's membership
        // against it.
        String builders = home().policy.groups().getFirst().id();
        click(button("better_claim.sharing.invite"));
        standIn.tick(1);
        assertTrue(shown(0, 0).contains("Invitation sent."));

        // Once both leave and Bob rejoins, the client's screens are Bob's, which is why the
        // invitation screen appears.
        standIn.leave("Alex");
        standIn.leave("Bob");
        ServerPlayer bob = standIn.join("Bob", 100, 100);
        standIn.tick(1);
        assertInstanceOf(ClaimInvitationScreen.class, screen(), "the pending invitation waits for the invitee");
        // Accepting closes the screen and, on the server, makes Bob a MEMBER in the Builders group
        // chosen at invitation time.
        click(button("better_claim.sharing.accept"));
        assertNull(screen());
        var member = home().members.stream().filter(m -> m.name().equals("Bob")).findFirst().orElseThrow();
        assertEquals(ClaimRole.MEMBER, member.role());
        assertEquals(List.of(builders), home().policy.person(bob.getStringUUID()).groups());
    }

    @Test
    void policyRightToggledAndGroupMemberAdded() {
        ServerPlayer bob = standIn.join("Bob", 100, 100);
        // Bob is shared as a member directly through the manager, so the later group step can add
        // him by name.
        manager.updateSharing(home(), bob.getStringUUID(), "Bob", ClaimRole.MEMBER, home().policy);
        var settings = settings();
        click(button("better_claim.policy.rights"));
        standIn.tick(1);
        // The first right's toggle is found by its fixed position 236,178; its label key, minus
        // the permission prefix, names the right.
        var row = screen().children().stream().filter(c -> c instanceof AbstractWidget w && w.getX() == 236 && w.getY() == 178)
                .map(AbstractWidget.class::cast).findFirst().orElseThrow();
        String right = flat(row.getMessage()).replace("better_claim.permission.", "");
        assertFalse(home().policy.visitors().containsKey(right));
        // Unset before the click, the visitors' right becomes TRUE after one click.
        click(row);
        standIn.tick(1);
        assertEquals(Boolean.TRUE, home().policy.visitors().get(right), "visitors may now " + right);

        click(button("better_claim.settings.back"));
        // Back returns to the very settings screen instance opened above.
        assertEquals(settings, screen());
        click(button("better_claim.policy.groups"));
        standIn.tick(1);
        typeAndClick("better_claim.policy.group_name", "Builders", "better_claim.policy.create");
        String builders = home().policy.groups().getFirst().id();
        click(button("better_claim.policy.members"));
        // In the members view the same group_name field takes the player's name.
        typeAndClick("better_claim.policy.group_name", "Bob", "better_claim.policy.add_member");
        assertEquals(List.of(builders), home().policy.person(bob.getStringUUID()).groups());
        assertTrue(shows("Bob"), "the member list shows the new member");
    }

    @Test
    void serverRulesEditedOnlyByAnOperator() {
        // The first pass runs as a plain player and the second as an operator, with the same
        // clicks in both.
        for (boolean operator : new boolean[]{false, true}) {
            if (operator) op(alex);
            Minecraft.getInstance().gui.setScreen(new ClaimPolicyScreen(null, null));
            standIn.tick(1);
            click(button("better_claim.policy.category.animals"));
            click(button("better_claim.rule.pvp"));
            standIn.tick(1);
            // The plain player's click leaves PvP at (false, OWNER); the operator's same click
            // stores (true, ALLOW).
            assertEquals(operator ? new ClaimServerRules.Setting(true, ClaimServerRules.Mode.ALLOW)
                    : new ClaimServerRules.Setting(false, ClaimServerRules.Mode.OWNER), manager.serverRules().setting(ClaimRule.PVP));
        }
        // After the operator's click the screen labels PvP with the allow mode.
        assertTrue(shown(0, 0).contains("better_claim.policy.mode.allow"));
    }

    @Test
    void adminScreenSavesThePaymentModeAndRefusesAnOutOfRangeDelay() {
        standIn.command("Alex", "/telreren admin");
        // Before op is granted, the command opens no screen at all.
        assertNull(screen(), "only operators get the admin screen");
        op(alex);
        standIn.command("Alex", "/telreren admin");
        assertInstanceOf(ClaimAdminScreen.class, screen());
        // One click on the XP mode button is enough for the save to store ITEM.
        click(button("better_claim.admin.mode.xp"));
        click(button("better_claim.admin.save"));
        standIn.tick(1);
        assertEquals(ClaimPayment.Mode.ITEM, TelreRenConfig.CLAIM_PAYMENT.get());
        assertTrue(shown(0, 0).contains("Settings saved."));

        click(button("better_claim.admin.safety"));
        // 3601 is outside the accepted delay range, so Save turns inactive.
        type(widget(EditBox.class, "better_claim.admin.claim_delay", 0), "3601");
        AbstractWidget save = button("better_claim.admin.save");
        assertFalse(save.active);
        // Clicking the inactive button anyway stores nothing: the delay stays at the 0 set in
        // setup and the invalid-values message shows.
        click(save);
        standIn.tick(1);
        assertEquals(0, TelreRenConfig.CLAIM_DELAY.get());
        assertTrue(shown(0, 0).contains("Some values are invalid."));
    }

    @Test
    void adminScreenOpensTheServerRules() {
        op(alex);
        standIn.command("Alex", "/telreren admin");
        // From the admin screen the policy screen opens in its server-rules form, marked by the
        // admin subtitle, and Back leads to an admin screen again.
        click(button("better_claim.policy.admin_title"));
        standIn.tick(1);
        assertInstanceOf(ClaimPolicyScreen.class, screen());
        assertTrue(shown(0, 0).contains("better_claim.policy.admin_subtitle"));
        click(button("better_claim.settings.back"));
        assertInstanceOf(ClaimAdminScreen.class, screen());
    }

    @Test
    void rentDepositFromTheRentScreen() {
        TelreRenConfig.RENT_ENABLED.set(true);
        openMap();
        standIn.tick(1);
        click(button("better_claim.map.rent"));
        assertInstanceOf(ClaimRentScreen.class, screen());
        standIn.tick(1);
        // The XP balance is taken before the deposit so the exact 250 moved can be checked.
        long xp = ClaimXp.balance(alex);
        typeAndClick("better_claim.rent.amount", "250", "better_claim.rent.deposit");
        // The 250 now sits in the rent balance and has left alex's XP.
        assertEquals(250, manager.rent().snapshot(alex, 0, "ok").balance());
        assertEquals(xp - 250, ClaimXp.balance(alex));
        assertTrue(shown(0, 0).contains("Deposit received."));
    }

    @Test
    void areasListPages() {
        // Areas need not border each other, so claims can sit at chunks 4 to 16 in steps of 2 with
        // gaps between them.
        TelreRenConfig.REQUIRE_ADJACENT.set(false);
        manager.setName(alex, 0, 0, "Area 1");
        // Areas 2 to 8 are claimed at chunk x = area * 2, giving eight named areas with home as
        // Area 1.
        for (int area = 2; area <= 8; area++) {
            claim(area * 2, 0);
            manager.setName(alex, area * 2, 0, "Area " + area);
        }
        openMap();
        click(button("better_claim.map.areas"));
        standIn.tick(1);
        // Page one ends at Area 6, and the previous-page button is off.
        assertTrue(shows("Area 6") && !shows("Area 7"));
        assertFalse(button("‹").active);
        click(button("›"));
        standIn.tick(1);
        // Page two holds only Areas 7 and 8, is the last page, and reports itself as page(2, 2).
        assertTrue(shows("Area 7") && shows("Area 8") && !shows("Area 1"));
        assertFalse(button("›").active, "the last page");
        assertTrue(shown(0, 0).contains("better_claim.areas.page(2, 2)"));
        click(button("‹"));
        standIn.tick(1);
        assertTrue(shows("Area 1"));
    }

    @Test
    void overlayShowsTheEntryTitleWhenThePlayerWalksIn() {
        manager.setEntryTitle(alex, 0, 0, true, "Welcome home", "");
        // The HUD element registered as better_claim:welcome is the one that draws the entry
        // title.
        var overlay = HudElementRegistry.ELEMENTS.get(Identifier.fromNamespaceAndPath("better_claim", "welcome"));
        // Block 100,100 lies outside the claimed home chunk.
        alex.setPos(100, 64, 100);
        standIn.tick(5);
        assertEquals("", drawn(g -> overlay.extractRenderState(g, ignored -> 0)), "nothing while outside");
        // Block 8,8 lies in chunk 0,0, since chunk 0 spans blocks 0 to 15 on each axis.
        alex.setPos(8, 64, 8);
        standIn.tick(5);
        assertEquals("Welcome home", drawn(g -> overlay.extractRenderState(g, ignored -> 0)));
    }
}

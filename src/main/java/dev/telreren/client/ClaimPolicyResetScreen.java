/*
 * Shows a confirmation page for resetting a claim area's policy rules, or the server-wide admin
 * rules when the area is null. init asks the server for the current policy snapshot, and apply
 * accepts only the answer to the latest request id, stores it, applies its server rules and
 * updates the buttons. The owner of an editable area can also choose, with two toggles, whether
 * groups and people are reset. Confirm sends the reset, a "rules_reset" answer to it returns to
 * the parent screen, and tick gives up on an unanswered request after 100 ticks.
 */
package dev.telreren.client;

import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicySnapshotPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class ClaimPolicyResetScreen extends ScaledClaimScreen {
    private final ClaimPolicyScreen parent;
    private final ClaimAreaSnapshotPayload.Area area;
    private final boolean admin;
    /**
     * The two reset options, sent as "true" or "false" only with a RESET; apply clears both when
     * the answer says the player is not the owner.
     */
    private boolean groups;
    private boolean people;
    /**
     * Set from each send until a matching answer or the timeout; it locks the toggles and confirm
     * and stops init from asking again.
     */
    private boolean waiting;
    /**
     * Id of the latest request; apply ignores answers with any other id.
     */
    private int requestId;
    private int ticks;
    private ClaimPolicySnapshotPayload snapshot;
    /**
     * Last payload built; apply reads its action to decide whether to close.
     */
    private ClaimPolicyActionPayload pendingRequest;
    private Component status = Component.empty();
    private Button groupButton;
    private Button personButton;
    private Button confirm;

    ClaimPolicyResetScreen(ClaimPolicyScreen parent,
            ClaimAreaSnapshotPayload.Area area) {
        // A null area selects admin mode and the admin title.
        super(tr(area == null ? "reset_admin_title"
                : "reset_title"), 800, 560);
        this.parent = parent;
        this.area = area;
        admin = area == null;
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("better_claim.policy." + key,
                args);
    }

    @Override
    protected void init() {
        int x = 44;
        int width = canvasWidth() - 88;
        groupButton = addRenderableWidget(ClaimUi.mapButton(
                Component.empty(), b -> {
                    if (canChooseExtras()) {
                        groups = !groups;
                        updateButtons();
                    }
                }, x, 222, width, 30,
                () -> groups));
        personButton = addRenderableWidget(ClaimUi.mapButton(
                Component.empty(), b -> {
                    if (canChooseExtras()) {
                        people = !people;
                        updateButtons();
                    }
                }, x, 300, width, 30,
                () -> people));
        // The two bottom buttons split the width minus a 12-pixel gap; e.g. 712 gives 350 each,
        // with confirm starting at x + 362.
        int buttonWidth = (width - 12) / 2;
        addRenderableWidget(ClaimUi.mapButton(tr("reset_cancel"),
                b -> onClose(), x, canvasHeight() - 94,
                buttonWidth, 30, () -> false));
        confirm = addRenderableWidget(ClaimUi.mapButton(tr("reset_confirm"),
                b -> confirmReset(), x + buttonWidth + 12,
                canvasHeight() - 94, buttonWidth, 30, () -> false));
        // If init runs again while a request is open, no new request is sent, so the pending id
        // stays valid and its answer is still accepted.
        if (!waiting) {
            send(admin ? ClaimPolicyActionPayload.Action.ADMIN_GET
                    : ClaimPolicyActionPayload.Action.GET);
        }
        updateButtons();
    }

    /**
     * Only the owner of a loaded, editable area outside admin mode may toggle, and only while no
     * request is open.
     */
    private boolean canChooseExtras() {
        return !admin && !waiting && snapshot != null
                && snapshot.editable() && snapshot.owner();
    }

    /**
     * Repeats the confirm button's enable check, so a click with no loaded, editable snapshot
     * sends nothing.
     */
    private void confirmReset() {
        if (!waiting && snapshot != null && snapshot.editable()) {
            send(admin ? ClaimPolicyActionPayload.Action.ADMIN_RESET
                    : ClaimPolicyActionPayload.Action.RESET);
        }
        updateButtons();
    }

    private void send(ClaimPolicyActionPayload.Action action) {
        requestId = ClaimClientState.nextRequestId();
        waiting = true;
        ticks = 0;
        // Only a plain RESET carries the two flags; RESET and ADMIN_RESET both carry the "confirm"
        // token, and the GET actions send empty strings. Admin mode sends empty dimension and id
        // strings and zero coordinates.
        boolean reset = action == ClaimPolicyActionPayload.Action.RESET;
        pendingRequest = new ClaimPolicyActionPayload(requestId, action,
                area == null ? "" : area.dimension(),
                area == null ? 0 : area.claim().x(),
                area == null ? 0 : area.claim().z(),
                area == null ? "" : area.id(),
                reset ? Boolean.toString(groups) : "",
                reset ? Boolean.toString(people) : "",
                !reset && action != ClaimPolicyActionPayload.Action.ADMIN_RESET
                        ? "" : "confirm");
        // Without a level nothing is sent, but waiting stays set, so tick later reports it as a
        // timeout.
        if (minecraft.level != null) {
            ClaimNetwork.sendToServer(pendingRequest);
        }
        status = Component.translatable("better_claim.map.saving");
    }

    /**
     * Answers to older requests are ignored, including a GET's answer arriving after a reset was
     * sent.
     */
    void apply(ClaimPolicySnapshotPayload value) {
        if (value.requestId() != requestId) {
            return;
        }
        snapshot = value;
        waiting = false;
        ClaimClientState.applyServerRules(value.serverRules());
        // Clearing the toggles keeps a non-owner's reset from carrying options they cannot change.
        if (!value.owner()) {
            groups = false;
            people = false;
        }
        status = value.status().equals("ok")
                ? Component.empty()
                : Component.translatable("better_claim.message."
                        + value.status());
        updateButtons();
        // Checking the pending action means only an answer to a reset, not to a GET, closes the
        // screen.
        if (value.status().equals("rules_reset")
                && pendingRequest != null
                && (pendingRequest.action() == ClaimPolicyActionPayload
                        .Action.RESET
                        || pendingRequest.action() == ClaimPolicyActionPayload
                                .Action.ADMIN_RESET)) {
            onClose();
        }
    }

    private void updateButtons() {
        groupButton.visible = personButton.visible = !admin;
        // Labels are refreshed on every call so they always show the current yes or no choice.
        groupButton.active = personButton.active = canChooseExtras();
        groupButton.setMessage(tr("reset_groups",
                tr(groups ? "reset_yes" : "reset_no")));
        personButton.setMessage(tr("reset_people",
                tr(people ? "reset_yes" : "reset_no")));
        confirm.active = !waiting && snapshot != null
                && snapshot.editable();
    }

    @Override
    public void tick() {
        // Counts only while waiting; on the 101st tick the snapshot is dropped, so confirm and the
        // toggles stay disabled until a later answer arrives.
        if (waiting && ++ticks > 100) {
            waiting = false;
            snapshot = null;
            status = Component.translatable(
                    "better_claim.message.timeout");
            updateButtons();
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mx, int my,
            float tick) {
        g.fill(0, 0, canvasWidth(), canvasHeight(), -15853534);
        ClaimUi.mapFrame(g, 12, 18, canvasWidth() - 24,
                canvasHeight() - 32);
        // Admin mode shows a fixed subtitle; otherwise the claim name, or the unnamed text when
        // the name is blank.
        Component subtitle = admin ? tr("reset_admin_subtitle")
                : Component.literal(area.claim().name().isBlank()
                        ? Component.translatable(
                                "better_claim.map.unnamed").getString()
                        : area.claim().name());
        ClaimUi.header(g, this.font, title, subtitle, 27, 34,
                canvasWidth() - 38);
        ClaimUi.card(g, 26, 90, canvasWidth() - 52,
                canvasHeight() - 142);
        // Each text block gets a bottom limit so it stops above the next block or the buttons.
        wrapped(g, tr(admin ? "reset_admin_question"
                : "reset_question"), 44, 110, ClaimUi.TEXT, 172);
        ClaimUi.rule(g, 44, 180, canvasWidth() - 88);
        if (admin) {
            wrapped(g, tr("reset_admin_scope"), 44, 202,
                    ClaimUi.GOLD, 276);
            wrapped(g, tr("reset_admin_effect"), 44, 302,
                    ClaimUi.MUTED, canvasHeight() - 126);
        } else {
            g.text(this.font, tr("reset_optional"), 44, 202,
                    ClaimUi.GOLD, true);
            wrapped(g, tr("reset_groups_hint"), 44, 260,
                    ClaimUi.MUTED, 293);
            wrapped(g, tr("reset_people_hint"), 44, 338,
                    ClaimUi.MUTED, 374);
            // The manager hint appears only once a snapshot says the player is not the owner;
            // before any snapshot arrives the locked hint is shown.
            wrapped(g, tr(snapshot != null && !snapshot.owner()
                    ? "reset_manager_hint"
                    : "reset_locked_hint"), 44, 390,
                    ClaimUi.MUTED, canvasHeight() - 126);
        }
        ClaimUi.rule(g, 26, canvasHeight() - 38,
                canvasWidth() - 52);
        // Shows the status, or the default footer when the status is empty, cut to the canvas
        // width minus 54.
        g.text(this.font, Component.literal(this.font.plainSubstrByWidth(
                status.getString().isEmpty()
                        ? tr("reset_footer").getString()
                        : status.getString(),
                canvasWidth() - 54)),
                27, ClaimUi.footerContentY(canvasHeight(),
                        this.font.lineHeight),
                ClaimUi.GOLD, true);
        renderChildren(g, mx, my, tick);
    }

    /**
     * Wraps to the canvas width minus 88 and stops before a line would pass bottom. With 9-pixel
     * lines from y 110 to bottom 172, lines draw at 110, 123, 136, 149 and 162, and the sixth is
     * dropped.
     */
    private void wrapped(GuiGraphicsExtractor g, Component text, int x,
            int y, int color, int bottom) {
        for (FormattedCharSequence line : font.split(text,
                canvasWidth() - 88)) {
            if (y + font.lineHeight > bottom) {
                break;
            }
            g.text(font, line, x, y, color);
            y += font.lineHeight + 4;
        }
    }
}

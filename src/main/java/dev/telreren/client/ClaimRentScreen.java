/*
 * Shows the player's rent account for claims or loaders, lets them deposit an amount, and keeps
 * the numbers current by polling. init builds the widgets and sends a first refresh. tick takes
 * new snapshots from ClaimClientState and matches them by request id to the pending deposit or
 * poll, gives up on either after 200 ticks, and polls again every 20 ticks. updateControls
 * recomputes button activity and tab layout after each change, and renderScaled draws the current
 * snapshot inside a single card.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimDuration;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRentText;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.network.ClaimRentActionPayload;
import dev.telreren.network.ClaimRentSnapshotPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ClaimRentScreen extends ScaledClaimScreen {
    private final Screen parent;
    private EditBox amount;
    private Button deposit, claimsTab, loadersTab;
    private ClaimRentType rentType = ClaimRentType.CLAIMS;
    /**
     * state is the snapshot being drawn; lastIncoming is the last object read from
     * ClaimClientState, compared by identity so each arrival is handled once.
     */
    private ClaimRentSnapshotPayload state, lastIncoming;
    /**
     * A snapshot whose requestId equals one of these ids ends that wait.
     */
    private int requestId, pollId;
    /**
     * waitTicks and pollTicks count toward the 200-tick timeouts; refreshTicks counts toward the
     * next poll at 20.
     */
    private int waitTicks, pollTicks, refreshTicks;
    private boolean depositing, refreshing;
    private Component status = Component.empty();

    public ClaimRentScreen(Screen parent) {
        super(Component.translatable("better_claim.rent.bank_title"), 800, 560);
        this.parent = parent;
    }

    @Override protected void init() {
        addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.settings.back"), b -> onClose(),
                canvasWidth() - 122, 29, 84, 24));
        int x = (canvasWidth() - 480) / 2;
        claimsTab = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.claims_tab"),
                b -> choose(ClaimRentType.CLAIMS), x, 78, 234, 24, () -> !rentType.loaders()));
        loadersTab = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.loaders_tab"),
                b -> choose(ClaimRentType.LOADERS), x + 246, 78, 234, 24, () -> rentType.loaders()));
        // init runs again on resize, so the typed amount is kept; on first open the field starts
        // at 100.
        String draft = amount == null ? "100" : amount.getValue();
        amount = addRenderableWidget(new EditBox(font, x + 18, 386, 260, 24,
                Component.translatable("better_claim.rent.amount")));
        amount.setMaxLength(6);
        amount.setValue(draft);
        deposit = addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.rent.deposit"),
                b -> request(value()), x + 300, 386, 162, 24));
        // Only on first init, where state is still null, the screen opens on loaders if the claims
        // account is missing or disabled and the loaders account is enabled.
        if (state == null
                && (ClaimClientState.rent() == null || !ClaimClientState.rent().enabled())
                && ClaimClientState.rent(ClaimRentType.LOADERS) != null
                && ClaimClientState.rent(ClaimRentType.LOADERS).enabled())
            rentType = ClaimRentType.LOADERS;
        state = ClaimClientState.rent(rentType);
        request(0);
        updateControls();
    }

    private void choose(ClaimRentType type) {
        var target = ClaimClientState.rent(type);
        // Refused while a deposit is pending, because tick only watches the current type's
        // snapshot, and also for the same tab or an absent or disabled account.
        if (depositing || type == rentType || target == null || !target.enabled()) return;
        rentType = type;
        state = ClaimClientState.rent(type);
        // Clearing lastIncoming makes the next tick accept the new type's cached snapshot, and
        // clearing refreshing stops the old poll from blocking the request below.
        lastIncoming = null;
        refreshing = false;
        status = Component.empty();
        refreshTicks = 0;
        request(0);
        updateControls();
    }

    /**
     * Empty or non-numeric text such as "12a" gives 0, which leaves the deposit button inactive.
     */
    private int value() {
        try {
            return Integer.parseInt(amount.getValue());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private void request(int depositAmount) {
        // An amount of 0 means a refresh poll. Nothing is sent during a deposit, and a poll is
        // skipped while another is pending.
        if (depositing || (depositAmount == 0 && refreshing)) return;
        int id = ClaimClientState.nextRequestId();
        if (depositAmount == 0) {
            pollId = id;
            refreshing = true;
            pollTicks = 0;
        } else {
            // A deposit needs an enabled, usable account and an amount from 1 to 100000. For
            // example, 150000 is dropped without sending, though an id was already drawn.
            if (state == null || !state.enabled() || !state.usable()
                    || depositAmount < 1 || depositAmount > 100000) return;
            requestId = id;
            depositing = true;
            waitTicks = 0;
        }
        TelreRenClient.send(new ClaimRentActionPayload(id, depositAmount, rentType));
        updateControls();
    }

    @Override public void tick() {
        var incoming = ClaimClientState.rent(rentType);
        // Identity check, so a snapshot that is still cached is not processed again.
        if (incoming != null && incoming != lastIncoming) {
            state = incoming;
            lastIncoming = incoming;
            if (depositing && incoming.requestId() == requestId) {
                depositing = false;
                // The key comes from the reply's status, which is appended to
                // "better_claim.message.".
                status = Component.translatable("better_claim.message." + incoming.status());
            }
            if (incoming.requestId() == pollId) refreshing = false;
        }
        // At the usual 20 ticks per second, 200 ticks is ten seconds without a matching reply.
        if (depositing && ++waitTicks >= 200) {
            depositing = false;
            status = Component.translatable("better_claim.message.timeout");
        }
        if (refreshing && ++pollTicks >= 200) refreshing = false;
        // If the shown account becomes disabled, this tries the other type; choose ignores the
        // switch when that type is disabled too.
        if (!depositing && state != null && !state.enabled())
            choose(rentType.loaders() ? ClaimRentType.CLAIMS : ClaimRentType.LOADERS);
        // Closes the screen when rent becomes unavailable, but only when there is a parent to
        // return to.
        if (!ClaimClientState.rentAvailable() && parent != null) {
            onClose();
            return;
        }
        // The poll every 20 ticks is silently skipped by request while an earlier poll or a
        // deposit is pending.
        if (++refreshTicks >= 20) {
            refreshTicks = 0;
            request(0);
        }
        updateControls();
    }

    private void updateControls() {
        if (deposit == null) return;
        deposit.active = !depositing && state != null && state.enabled() && state.usable()
                && value() > 0 && value() <= 100000;
        // A tab is hidden when its account is missing or disabled.
        claimsTab.active = loadersTab.active = !depositing;
        claimsTab.visible = ClaimClientState.rent() != null && ClaimClientState.rent().enabled();
        loadersTab.visible = ClaimClientState.rent(ClaimRentType.LOADERS) != null
                && ClaimClientState.rent(ClaimRentType.LOADERS).enabled();
        int x = (canvasWidth() - 480) / 2;
        // With one tab hidden, the other fills the whole 480 width, and the loaders tab moves to
        // the left edge when the claims tab is hidden.
        claimsTab.setWidth(loadersTab.visible ? 234 : 480);
        loadersTab.setX(claimsTab.visible ? x + 246 : x);
        loadersTab.setWidth(claimsTab.visible ? 234 : 480);
        deposit.visible = amount.visible = ClaimClientState.rentAvailable();
    }

    private Component currency(long value) {
        // XP mode uses a translated XP amount; otherwise it reads as, for example, "5 × " plus the
        // name of the item from payment(1).
        if (state.settings().mode() == ClaimPayment.Mode.XP)
            return Component.translatable("better_claim.payment.xp_amount", value);
        return Component.literal(value + " × ").append(state.settings().payment(1).itemName());
    }

    @Override protected void renderScaled(GuiGraphicsExtractor g, int mx, int my, float tick) {
        g.fill(0, 0, canvasWidth(), canvasHeight(), ClaimUi.BACKGROUND);
        ClaimUi.mapFrame(g, 12, 18, canvasWidth() - 24, canvasHeight() - 32);
        ClaimUi.header(g, font, title, ClaimRentText.subtitle(
                        claimsTab.visible, loadersTab.visible), 27, 34, canvasWidth() - 175);
        int x = (canvasWidth() - 480) / 2;
        ClaimUi.card(g, x, 111, 480, 402);
        if (state != null) {
            // The headline is the disabled text first, then the invalid text, then the type's
            // active text.
            line(g, Component.translatable(!state.enabled()
                    ? "better_claim.message." + (rentType.loaders() ? "loader_rent_disabled" : "rent_disabled")
                    : !state.usable() ? "better_claim.message."
                    + (rentType.loaders() ? "loader_rent_invalid" : "rent_invalid")
                    : rentType.text("active")), x + 18, 131, ClaimUi.GOLD);
            // The label says shared balance when both tabs are visible.
            line(g, Component.translatable(claimsTab.visible && loadersTab.visible
                    ? "better_claim.rent.shared_balance" : "better_claim.rent.balance",
                    currency(state.balance())), x + 18, 166, ClaimUi.TEXT);
            line(g, Component.translatable(rentType.text("rate"),
                    currency(state.settings().cost()),
                    duration(state.settings().intervalSeconds())), x + 18, 196, ClaimUi.TEXT);
            // chunks is widened to long before multiplying, so 300 chunks at a cost of 50 gives
            // 15000 without int overflow.
            line(g, Component.translatable(rentType.text("total"),
                    state.chunks(), currency((long) state.chunks() * state.settings().cost())),
                    x + 18, 226, ClaimUi.TEXT);
            // A negative nextSeconds is drawn as the no-claims text instead of a time.
            line(g, Component.translatable("better_claim.rent.next", state.nextSeconds() < 0
                    ? Component.translatable(rentType.text("no_claims"))
                    : duration(state.nextSeconds())), x + 18, 256, ClaimUi.TEXT);
            line(g, Component.translatable("better_claim.rent.debt", currency(state.debt())), x + 18, 286,
                    state.debt() > 0 ? ClaimUi.GOLD : ClaimUi.TEXT);
            // A negative graceSeconds shows the policy's grace length from settings instead of a
            // running countdown.
            line(g, Component.translatable(state.graceSeconds() < 0
                    ? "better_claim.rent.grace_policy" : "better_claim.rent.grace",
                    duration(state.graceSeconds() < 0 ? state.settings().graceSeconds() : state.graceSeconds())),
                    x + 18, 316, ClaimUi.TEXT);
        }
        line(g, state == null ? Component.translatable("better_claim.rent.amount")
                : Component.translatable("better_claim.rent.amount_currency",
                state.settings().mode() == ClaimPayment.Mode.XP
                        ? Component.translatable("better_claim.rent.xp_points")
                        : state.settings().payment(1).itemName()), x + 18, 363, ClaimUi.MUTED);
        line(g, status, x + 18, 426, ClaimUi.GOLD);
        int y = 459;
        // The hint wraps at 444 pixels, and lines stop once y passes 500, inside the card that
        // ends at 513 (111 + 402).
        for (var text : font.split(ClaimRentText.hint(claimsTab.visible, loadersTab.visible), 444)) {
            if (y > 500) break;
            g.text(font, text, x + 18, y, ClaimUi.MUTED, true);
            y += font.lineHeight + 3;
        }
        // Widgets are drawn last so they sit on top of the card.
        renderChildren(g, mx, my, tick);
    }

    /**
     * Only the first wrapped line is drawn, so longer text is cut off rather than overlapping the
     * row below.
     */
    private void line(GuiGraphicsExtractor g, Component text, int x, int y, int color) {
        var lines = font.split(text, 444);
        if (!lines.isEmpty()) g.text(font, lines.getFirst(), x, y, color, true);
    }

    private Component duration(long seconds) { return ClaimDuration.format(seconds); }

    /**
     * Returns to the parent screen, which may be null.
     */
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
}

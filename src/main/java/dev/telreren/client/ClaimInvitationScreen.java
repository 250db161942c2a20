/*
 * Keeps a client-side queue of pending shared-claim invitations, keyed by token, and shows them
 * one at a time as an accept/decline dialog. The static receive methods apply Show and Dismiss
 * updates: they replace the queued offer and refresh or close an open dialog for the same token.
 * showNext opens the oldest unexpired offer when a player and level exist and no screen is open,
 * and it prunes expired offers on the way. The queue belongs to the connection it was filled on,
 * and any change of connection empties it. Answering removes the offer and sends an accept or
 * decline command, but only while the offer is unexpired and only through the connection that
 * showed it.
 */
package dev.telreren.client;

import dev.telreren.network.ClaimInvitationPayload;
import dev.telreren.network.ClaimInvitationUpdate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Two-option dialog for a player-to-player shared-claim invitation. */
final class ClaimInvitationScreen extends ScaledClaimScreen {

    /**
     * The expires value is a System.nanoTime deadline. Comparing by subtraction keeps the check
     * correct across nanoTime wraparound, and an offer counts as expired exactly at the deadline.
     */
    private record Offer(ClaimInvitationPayload details, long expires) {
        boolean expired() {
            return System.nanoTime() - expires >= 0;
        }
    }

    /**
     * Insertion order makes showNext offer the oldest invitation first. A repeated Show for a
     * known token replaces the value but keeps its place in the order.
     */
    private static final LinkedHashMap<UUID, Offer> waiting = new LinkedHashMap<>();
    /**
     * Holds the connection the queue was filled on, compared by reference. It is null after clear
     * or after an update arrives while disconnected.
     */
    private static ClientPacketListener connection;

    private static final int PANEL_WIDTH = 276;
    private static final int PADDING = 12;
    private static final int BODY_TOP = 29;
    private static final int FOOTER_HEIGHT = 42;
    private static final int PAGE_ROW_HEIGHT = 22;

    private final List<FormattedCharSequence> lines = new ArrayList<>();
    private int panelHeight;
    private int page;
    private int linesPerPage;
    private Button previous;
    private Button next;
    private Offer offer;
    private boolean answered;
    private final Consumer<String> sendCommand;

    ClaimInvitationScreen(ClaimInvitationPayload details, long expires, Consumer<String> sendCommand) {
        super(Component.translatable("better_claim.sharing.prompt_title"), 360, 248);
        this.offer = new Offer(details, expires);
        this.sendCommand = sendCommand;
    }

    static void receive(ClaimInvitationPayload details) {
        // Invitations without an explicit remaining time last ten minutes.
        receive(new ClaimInvitationUpdate.Show(details, 600000));
    }

    static void receive(ClaimInvitationUpdate update) {
        Minecraft game = Minecraft.getInstance();
        ClientPacketListener current = game.getConnection();
        // A new connection, or a disconnect, drops every offer from the previous session, so
        // invitations never carry across servers.
        if (connection != current) {
            clear();
        }
        if (current == null) {
            return;
        }
        connection = current;
        if (update instanceof ClaimInvitationUpdate.Show show) {
            UUID token = show.details().token();
            // Converts the remaining time into an absolute deadline; for example, 600000 ms
            // becomes now plus 600,000,000,000 ns.
            Offer offer = new Offer(show.details(), System.nanoTime()
                    + TimeUnit.MILLISECONDS.toNanos(show.remainingMillis()));
            waiting.put(token, offer);
            if (game.gui.screen() instanceof ClaimInvitationScreen dialog
                    && token.equals(dialog.offer.details.token())) {
                // Widgets are rebuilt only when the details differ. A resend that only refreshes
                // the time keeps the current page and layout and just moves the countdown.
                boolean changed = !offer.details.equals(dialog.offer.details);
                dialog.offer = offer;
                if (changed) {
                    dialog.rebuildWidgets();
                }
            }
        } else {
            UUID token = ((ClaimInvitationUpdate.Dismiss) update).token();
            waiting.remove(token);
            if (game.gui.screen() instanceof ClaimInvitationScreen dialog
                    && token.equals(dialog.offer.details.token())) {
                // Marks the dialog as answered so that any later answer call from it does nothing,
                // because the server has already withdrawn this invitation.
                dialog.answered = true;
                game.gui.setScreen(null);
            }
        }
    }

    static void clear() {
        waiting.clear();
        connection = null;
    }

    static void showNext(Minecraft game) {
        if (connection != game.getConnection()) {
            clear();
        }
        // Never replaces another open screen, and does nothing outside a world.
        if (game.player == null || game.level == null || game.gui.screen() != null) {
            return;
        }
        Iterator<Offer> offers = waiting.values().iterator();
        while (offers.hasNext()) {
            Offer next = offers.next();
            if (next.expired()) {
                offers.remove();
                continue;
            }
            // Captures the connection that showed the dialog, so an answer given after
            // reconnecting is silently dropped instead of reaching a different server.
            ClientPacketListener source = connection;
            game.gui.setScreen(new ClaimInvitationScreen(next.details, next.expires, command -> {
                if (game.getConnection() == source) {
                    source.sendCommand(command);
                }
            }));
            // Only the first live offer is shown. It stays queued until it is answered, dismissed
            // or found expired on a later call.
            return;
        }
    }

    private int left() {
        return (canvasWidth() - PANEL_WIDTH) / 2;
    }

    private int top() {
        return (canvasHeight() - panelHeight) / 2;
    }

    private int lineStep() {
        return font.lineHeight + 3;
    }

    /**
     * For example, 7 lines at 3 per page gives (6)/3 = 2, so the pages run 0 to 2. With no lines,
     * integer division of -1 gives 0.
     */
    private int lastPage() {
        return (lines.size() - 1) / linesPerPage;
    }

    @Override
    protected void init() {
        ClaimInvitationPayload details = offer.details;
        MutableComponent area = details.area().isBlank()
                ? Component.translatable("better_claim.map.unnamed")
                : Component.literal(details.area());
        MutableComponent role = Component.translatable("better_claim.role."
                + details.role().name().toLowerCase(Locale.ROOT));

        lines.clear();
        for (MutableComponent line : List.of(
                Component.translatable("better_claim.sharing.prompt_from", details.inviter(), area),
                Component.translatable("better_claim.sharing.prompt_groups", details.groups()),
                Component.translatable("better_claim.sharing.prompt_role", role))) {
            lines.addAll(font.split(line, PANEL_WIDTH - PADDING * 2));
        }

        // Adapt the fixed-size dialog to the live canvas while preserving a clear
        // minimum margin around the frame.
        int availableHeight = canvasHeight() - 24 - BODY_TOP - FOOTER_HEIGHT;
        // Example with a line step of 12 and a canvas 200 high: the available height is
        // 200-24-29-42 = 105. Ten lines need 120, so the text is paged, linesPerPage is
        // (105-22)/12 = 6, and panelHeight is 29+72+22+42 = 165.
        boolean paged = lines.size() * lineStep() > availableHeight;
        int navigationHeight = paged ? PAGE_ROW_HEIGHT : 0;
        // Keeps at least one line per page, so lastPage never divides by zero on a very short
        // canvas.
        linesPerPage = Math.max(1, (availableHeight - navigationHeight) / lineStep());
        int visibleLines = Math.min(lines.size(), linesPerPage);
        panelHeight = BODY_TOP + visibleLines * lineStep() + navigationHeight
                + FOOTER_HEIGHT;

        int x = left() + PADDING;
        // Places the answer buttons 28 pixels above the panel bottom, inside the footer band.
        int y = top() + panelHeight - 28;
        int buttonWidth = 122;
        addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.sharing.accept"),
                button -> answer(true), x, y, buttonWidth, 20, () -> false));
        addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.sharing.decline"),
                button -> answer(false), x + buttonWidth + 8, y, buttonWidth, 20, () -> false));
        if (paged) {
            int navY = top() + panelHeight - FOOTER_HEIGHT - PAGE_ROW_HEIGHT;
            previous = addRenderableWidget(ClaimUi.mapButton(
                    Component.translatable("better_claim.vanilla.previous"),
                    button -> selectPage(page - 1), x, navY, 74, 18, () -> false));
            next = addRenderableWidget(ClaimUi.mapButton(
                    Component.translatable("better_claim.vanilla.next"),
                    button -> selectPage(page + 1), left() + PANEL_WIDTH - PADDING - 74, navY, 74, 18,
                    () -> false));
            // Reapplies the kept page after a rebuild, clamped to the new page count, and sets
            // which navigation buttons are active. It must run after both buttons exist.
            selectPage(page);
        } else {
            // Without paging, the page resets so rendering starts from the first line.
            page = 0;
        }
    }

    private void selectPage(int requested) {
        page = Math.clamp(requested, 0, lastPage());
        previous.active = page > 0;
        next.active = page < lastPage();
    }

    /**
     * The answered flag makes this run at most once per dialog. The offer leaves the queue even
     * when it has expired, so it is never shown again, but a command is sent only while the offer
     * is still live.
     */
    private void answer(boolean accept) {
        if (answered) {
            return;
        }
        answered = true;
        waiting.remove(offer.details.token());
        if (!offer.expired()) {
            sendCommand.accept("telreren " + (accept ? "accept " : "decline ") + offer.details.token());
        }
        minecraft.gui.setScreen(null);
    }

    @Override
    public void onClose() {
        // Closing the dialog any other way counts as declining.
        answer(false);
    }

    @Override
    public void tick() {
        // Closes on expiry or a connection change without going through answer, so no command is
        // sent. showNext later prunes the expired offer or clears the queue.
        if (offer.expired() || connection != minecraft.getConnection()) {
            minecraft.gui.setScreen(null);
        }
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mx, int my, float tick) {
        int x = left();
        int y = top();
        int screenWidth = canvasWidth();
        int screenHeight = canvasHeight();
        int center = x + PANEL_WIDTH / 2;
        g.fill(0, 0, screenWidth, screenHeight, 0x88000000);
        ClaimUi.mapFrame(g, x, y, PANEL_WIDTH, panelHeight);

        g.centeredText(font, title, center, y + 9, ClaimUi.GOLD);
        ClaimUi.rule(g, x + PADDING, y + 22, PANEL_WIDTH - PADDING * 2);

        int row = y + BODY_TOP;
        int first = page * linesPerPage;
        int end = Math.min(first + linesPerPage, lines.size());
        for (int i = first; i < end; i++) {
            g.text(font, lines.get(i), x + PADDING, row, ClaimUi.TEXT, true);
            row += lineStep();
        }

        int footer = y + panelHeight - FOOTER_HEIGHT;
        // The page indicator sits in the navigation row and is drawn only when there is more than
        // one page.
        if (lastPage() > 0) {
            g.centeredText(font, Component.translatable("better_claim.areas.page",
                    page + 1, lastPage() + 1), center, footer - PAGE_ROW_HEIGHT + 5, ClaimUi.MUTED);
        }
        // Remaining time is clamped at zero, so a passed deadline reads 0:00. For example, 125
        // seconds shows as 2 minutes and "05".
        long seconds = Math.max(0, TimeUnit.NANOSECONDS.toSeconds(offer.expires - System.nanoTime()));
        g.centeredText(font, Component.translatable("better_claim.sharing.prompt_time",
                seconds / 60, String.format(Locale.ROOT, "%02d", seconds % 60)),
                center, footer + 2, ClaimUi.MUTED);
        renderChildren(g, mx, my, tick);
    }
}

/*
 * Tracks rent for one rent type, claims or chunk loaders, with one account per owner kept in a
 * ledger inside ClaimSavedData. The tick method drives it: prepare reconfigures the ledger when
 * settings change, elapsed wall time is fed into the ledger clock in whole milliseconds once a
 * second has built up, and then queued owners are processed, at most 64 per tick. Processing an
 * owner refreshes the chunk set they pay for and removes their claims once the ledger marks them
 * expired. It then sends pending notices and debt warnings if the owner is online. The public
 * entry points call prepare and reuse the same per-owner update path.
 */
package dev.telreren.claim;

import dev.telreren.TelreRenConfig;
import dev.telreren.network.ClaimRentSnapshotPayload;
import dev.telreren.network.ClaimReservationPayload;
import dev.telreren.server.ClaimMessages;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ClaimRent {
    private final MinecraftServer server;
    private final ClaimManager manager;
    private final ClaimSavedData data;
    private final ClaimRentType type;
    /**
     * Owners waiting to be processed; it is refilled only after the ledger advances, and only when
     * the queue is empty, so an unfinished pass is never duplicated.
     */
    private final ArrayDeque<String> work = new ArrayDeque<>();
    /**
     * Maps each owner to the overdueAt value they were last warned about, so the same warning is
     * not repeated; an entry is dropped once the debt is zero.
     */
    private final Map<String, Long> warned = new HashMap<>();
    private long lastNanos = System.nanoTime();
    /**
     * Elapsed nanoseconds not yet applied to the ledger clock.
     */
    private long pendingNanos;
    /**
     * The first enabled tick after a disabled spell adds no elapsed time, so the time spent
     * disabled is never charged.
     */
    private boolean wasEnabled;

    ClaimRent(MinecraftServer server, ClaimManager manager, ClaimSavedData data) {
        this(server, manager, data, ClaimRentType.CLAIMS);
    }

    ClaimRent(MinecraftServer server, ClaimManager manager, ClaimSavedData data, ClaimRentType type) {
        this.server = server;
        this.manager = manager;
        this.data = data;
        this.type = type;
    }

    private ClaimRentLedger ledger() {
        return data.rent(type);
    }

    private ClaimRentSettings settings() {
        return ClaimRentSettings.current(type);
    }

    /**
     * Loader rent needs both its own switch and chunk loading to be on.
     */
    public boolean enabled() {
        return type.loaders()
                ? TelreRenConfig.LOADER_RENT_ENABLED.get() && TelreRenConfig.CHUNK_LOADING.get()
                : TelreRenConfig.RENT_ENABLED.get();
    }

    private int count(String owner) {
        return type.loaders() ? data.loaderCount(owner) : data.count(owner);
    }

    private String status(String claimStatus) {
        return type.loaders() ? "loader_" + claimStatus : claimStatus;
    }

    /**
     * Returns true only when rent is on and the settings are usable. A settings change
     * reconfigures the ledger with current per-owner counts, and queued work and recorded warnings
     * are dropped because they refer to the old terms.
     */
    private boolean prepare() {
        if (!enabled()) {
            return false;
        }
        var settings = settings();
        boolean enabled = settings.usable();
        if (enabled && !ledger().configured(settings)) {
            ledger().configure(settings, type.loaders() ? data.playerLoaderOwnerCounts() : data.playerOwnerCounts());
            data.setDirty();
            warned.clear();
            work.clear();
        }
        return enabled;
    }

    public void tick() {
        long now = System.nanoTime();
        // Clamped so that a nanoTime difference that comes out negative never counts as time going
        // backwards.
        long elapsed = Math.max(0L, now - lastNanos);
        lastNanos = now;
        boolean enabled = prepare();
        if (!enabled) {
            wasEnabled = false;
            pendingNanos = 0L;
            work.clear();
            return;
        }
        if (wasEnabled) {
            pendingNanos += elapsed;
        }
        wasEnabled = true;
        if (!type.loaders()) {
            // Claims only: up to 256 reservation events that have passed the ledger clock are
            // expired each tick, and each owner returned gets their notices.
            for (String owner : ledger().events().expire(ledger().clock(), 256)) {
                data.setDirty();
                deliver(owner, null, false);
            }
        }
        // Time is applied in milliseconds and the sub-millisecond rest carries over; for example,
        // 1_500_000_123 ns advances the clock by 1500 ms and leaves 123 ns pending.
        if (pendingNanos >= 1_000_000_000L) {
            ledger().advance(pendingNanos / 1_000_000L);
            pendingNanos %= 1_000_000L;
            data.setDirty();
            if (work.isEmpty()) {
                work.addAll(ledger().owners());
            }
        }
        for (int i = 0; i < 64 && !work.isEmpty(); i++) {
            process(work.removeFirst());
        }
    }

    private void process(String owner) {
        process(owner, null, false);
    }

    /**
     * The update comes first so that expiry is judged on the current chunk set. On expiry the
     * manager removes the owner's claims or loaders, the charged chunk count is set to zero and
     * the removed count is logged as lost before notices are sent. The login flag also forces the
     * warning.
     */
    private void process(String owner, ServerPlayer recipient, boolean login) {
        update(owner);
        if (ledger().expired(owner) && count(owner) > 0) {
            int removed = type.loaders() ? manager.expireLoaderRent(owner) : manager.expireRent(owner);
            ledger().chunks(owner, 0);
            data.setDirty();
            ledger().events().lost(owner, removed);
        }
        deliver(owner, recipient, login);
        warn(owner, login, recipient);
    }

    private void update(String owner) {
        // Loader changes also refresh the claim-rent side through the manager.
        if (type.loaders()) {
            manager.rent().changed(owner);
        }
        var before = ledger().account(owner);
        // The charged set holds chunk keys of the owner's claims; for loaders only force-loaded
        // claims count.
        ledger().chunks(owner, data.ownerClaims(owner).stream()
                .filter(claim -> !type.loaders() || claim.forceLoaded())
                .map(claim -> ClaimSavedData.key(claim.dimension, claim.x, claim.z))
                .collect(Collectors.toSet()));
        // A billing event is recorded when a due time had already passed before this update and
        // rent has a cost; a nextDue of 0 means no due time is scheduled.
        if (before.nextDue() > 0L && before.nextDue() <= ledger().clock() && settings().cost() > 0) {
            ledger().events().billed(owner);
        }
        if (!before.equals(ledger().account(owner))) {
            data.setDirty();
        }

    }

    public void changed(String owner) {
        // The server owner is never charged.
        if (!owner.equals(ClaimEntry.SERVER_OWNER_ID) && prepare()) {
            update(owner);
        }
    }

    /**
     * Returns "ok" when rent is off or not usable; otherwise it reports overdue, with the
     * "loader_" prefix for the loader type.
     */
    public String claimStatus(ServerPlayer player, int additionalChunks) {
        if (!prepare()) {
            return "ok";
        }
        String owner = player.getStringUUID();
        update(owner);
        return ledger().expired(owner) ? status("rent_overdue") : "ok";
    }

    /**
     * Disabled rent and unusable settings give different statuses. The amount is checked before
     * any payment is taken, and a failed payment returns its own status, with "xp" mapped to
     * "rent_xp". Only after a successful payment is the ledger credited, the payment id completed
     * and both rent trackers refreshed.
     */
    public String deposit(ServerPlayer player, int amount) {
        if (!enabled()) {
            return status("rent_disabled");
        }
        if (!prepare()) {
            return status("rent_invalid");
        }
        String owner = player.getStringUUID();
        update(owner);
        if (!ledger().canDeposit(owner, amount)) {
            return "rent_amount";
        }
        var payment = manager.safety().takePayment(player, settings().payment(amount), 0, 1);
        String status = payment.status();
        if (!status.equals("ok")) {
            return status.equals("xp") ? "rent_xp" : status;
        }
        ledger().credit(owner, amount);
        data.completePayment(owner, payment.id());
        manager.rent().changed(owner);
        manager.loaderRent().changed(owner);
        data.setDirty();
        return "rent_deposited";
    }

    /**
     * The owner is processed only when rent is usable. The due field is -1 when nothing is
     * scheduled, and the overdue field is -1 when the account is not overdue; otherwise it holds
     * the seconds left until the grace period ends.
     */
    public ClaimRentSnapshotPayload snapshot(ServerPlayer player, int requestId, String status) {
        boolean usable = prepare();
        String owner = player.getStringUUID();
        if (usable) {
            process(owner);
        }
        var account = ledger().account(owner);
        var settings = settings();
        return new ClaimRentSnapshotPayload(
                requestId, status, enabled(), settings.usable(), settings,
                account.balance(settings.currency()), account.debt(), count(owner),
                account.nextDue() == 0L ? -1L : seconds(account.nextDue() - ledger().clock()),
                account.overdueAt() < 0L
                        ? -1L
                        : seconds(account.overdueAt() + settings.graceMillis() - ledger().clock()),
                type
        );
    }

    /**
     * Rounds up to whole seconds and never goes below zero: 1001 ms gives 2 and -500 ms gives 0.
     */
    private static long seconds(long millis) {
        return Math.max(0L, (millis + 999L) / 1000L);
    }

    /**
     * Without usable rent, pending notices are still delivered at login.
     */
    public void login(ServerPlayer player) {
        if (prepare()) {
            ClaimMessages.send(player, Component.translatable(type.text("login")));
            process(player.getStringUUID(), player, true);
        } else {
            deliver(player.getStringUUID(), player, true);
        }
    }

    public ClaimRentEvents.Reservation reservationAt(String dimension, int x, int z) {
        return data.rent().events().at(dimension, x, z, data.rent().clock());
    }

    /**
     * The recovery window starts at the earlier of the current clock and the end of grace for the
     * first claim's owner, and that account is used for all claims given. For example, with clock
     * 10000, grace ending at 8000 and a duration of 5000, until is 13000. A zero duration, or a
     * window that has already ended, reserves nothing.
     */
    void reserve(List<ClaimEntry> claims) {
        long duration = TelreRenConfig.RENT_RECOVERY.get() * 1000L;
        if (duration == 0L || claims.isEmpty()) {
            return;
        }
        var account = ledger().account(claims.getFirst().owner);
        long until = Math.min(ledger().clock(), account.overdueAt() + settings().graceMillis()) + duration;
        if (until <= ledger().clock()) {
            return;
        }
        for (ClaimEntry claim : claims) {
            ledger().events().reserve(claim, until);
        }
        data.setDirty();
    }

    void reclaimed(String dimension, int x, int z) {
        data.rent().events().reclaimed(dimension, x, z);
        data.setDirty();
    }

    public List<ClaimReservationPayload.Cell> reservations(String dimension, int x, int z, int radius, int limit) {
        // Each cell carries the seconds left on its reservation, rounded up.
        return ledger().events().nearby(dimension, x, z, radius, ledger().clock(), limit).stream()
                .map(reservation -> new ClaimReservationPayload.Cell(
                        reservation.x(),
                        reservation.z(),
                        reservation.name(),
                        (int) seconds(reservation.until() - ledger().clock()),
                        true
                ))
                .toList();
    }

    /**
     * Notices go to the given player, or else to the owner if online, and otherwise wait in the
     * events. For claims, the lost message is left out when reservations or releases exist, since
     * those messages cover the loss. The reserved message shows only on login or after a loss and
     * gives the soonest expiry. Marked dirty because the take calls use up stored events.
     */
    private void deliver(String owner, ServerPlayer recipient, boolean login) {
        if (recipient == null) {
            recipient = online(owner);
        }
        if (recipient == null || recipient.connection == null) {
            return;
        }
        var events = ledger().events();
        var account = ledger().account(owner);
        if (events.takeDue(owner)) {
            ClaimMessages.send(recipient, Component.translatable(
                    type.text(account.debt() == 0L ? "due_paid" : "due_unpaid"),
                    account.debt(),
                    account.balance(settings().currency())));
        }
        int lost = events.takeLost(owner);
        int released = events.takeReleased(owner);
        var reserved = type.loaders() ? List.<ClaimRentEvents.Reservation>of() : events.owned(owner, ledger().clock());
        if (lost > 0 && (type.loaders() || reserved.isEmpty() && released == 0)) {
            ClaimMessages.send(recipient, Component.translatable(type.text("expired"), lost));
        }
        if (released > 0) {
            ClaimMessages.send(recipient, Component.translatable(type.text("released"), released));
        }
        if (!reserved.isEmpty() && (login || lost > 0)) {
            long until = reserved.stream()
                    .mapToLong(ClaimRentEvents.Reservation::until)
                    .min()
                    .orElse(ledger().clock());
            ClaimMessages.send(recipient, Component.translatable(
                    type.text("reserved"), reserved.size(),
                    ClaimDuration.format(seconds(until - ledger().clock()))));
        }
        // The upcoming reminder is sent only when there is no debt, rent has a cost and the events
        // report a reminder is due.
        if (enabled() && settings().cost() > 0 && account.debt() == 0L
                && events.reminder(owner, account.nextDue(), ledger().clock(), login) > 0) {
            ClaimMessages.send(recipient, Component.translatable(
                    type.text("upcoming"),
                    ClaimDuration.format(seconds(account.nextDue() - ledger().clock())),
                    account.balance(settings().currency())));
        }
        data.setDirty();
    }

    private void warn(String owner, boolean force) {
        warn(owner, force, null);
    }

    /**
     * Unless forced, an owner is warned only once for each overdueAt value. The value is recorded
     * only once the warning reaches an online player, so an offline owner is warned later. The
     * expired wording is used when no chunks remain and the account has expired.
     */
    private void warn(String owner, boolean force, ServerPlayer recipient) {
        var account = ledger().account(owner);
        if (account.debt() == 0L) {
            warned.remove(owner);
            return;
        }
        if (!force && Objects.equals(warned.get(owner), account.overdueAt())) {
            return;
        }
        if (recipient == null) {
            recipient = online(owner);
        }
        if (recipient == null || recipient.connection == null) {
            return;
        }
        warned.put(owner, account.overdueAt());
        MutableComponent message = Component.translatable(
                type.text(count(owner) == 0 && ledger().expired(owner) ? "warning_expired" : "warning"),
                account.debt(),
                ClaimDuration.format(seconds(account.overdueAt() + settings().graceMillis() - ledger().clock())));
        ClaimMessages.send(recipient, message);
    }

    private ServerPlayer online(String owner) {
        try {
            // Owner strings that are not UUIDs give no player.
            return server.getPlayerList().getPlayer(UUID.fromString(owner));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Starts with a header holding the full count, then lists at most 64 reservations sorted by
     * dimension, z and x.
     */
    public List<Component> recoveryStatus(ServerPlayer player) {
        var owned = data.rent().events().owned(player.getStringUUID(), data.rent().clock());
        var lines = new ArrayList<Component>();
        lines.add(Component.translatable("better_claim.rent.recovery_status", owned.size()));
        owned.stream()
                .sorted(Comparator.comparing(ClaimRentEvents.Reservation::dimension)
                        .thenComparingInt(ClaimRentEvents.Reservation::z)
                        .thenComparingInt(ClaimRentEvents.Reservation::x))
                .limit(64)
                .forEach(reservation -> lines.add(Component.translatable(
                        "better_claim.rent.recovery_chunk",
                        reservation.dimension(),
                        reservation.x(),
                        reservation.z(),
                        ClaimDuration.format(seconds(reservation.until() - data.rent().clock())))));
        return lines;
    }

}

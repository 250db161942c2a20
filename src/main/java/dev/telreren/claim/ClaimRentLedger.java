/*
 * Tracks rent owed by claim owners on a millisecond clock that only moves forward through advance.
 * Each owner has an Account and a schedule of Periods. An Account holds per-currency balances, a
 * chunk count, the next due time, unpaid debt and the moment rent first outran the balance. Each
 * Period groups chunks that share a due time. settle, deposit, the chunks methods and expired read
 * the policy set by configure or decoded with the ledger. settle bills elapsed intervals, moves
 * due times past the clock and pays debt, and the chunk and deposit methods call it first.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ClaimRentLedger {
    /**
     * Cap for balances and debt; add and multiply saturate here, and MONEY rejects stored values
     * beyond it.
     */
    public static final long MAX_BALANCE = 1_000_000_000_000L;
    private static final Codec<Long> MONEY = range(0, MAX_BALANCE);
    /**
     * Builds a long codec that fails decoding for any value outside the inclusive range min..max.
     */
    private static Codec<Long> range(long min, long max) {
        return Codec.LONG.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Rent value out of range: " + v));
    }

    /**
     * Replaced by the decoded instance when loading; configure clears its reminders.
     */
    private ClaimRentEvents events = new ClaimRentEvents();
    public ClaimRentEvents events() { return events; }
    /**
     * Ledger time in milliseconds, starting at 0 and raised only by advance.
     */
    private long clock;
    /**
     * Null until configure runs or a saved policy is decoded.
     */
    private ClaimRentSettings policy;
    /**
     * Set once by bank(); while set, balances are held there and account() reads them back.
     */
    private ClaimRentBank bank;
    private final Map<String, Account> accounts = new HashMap<>();
    /**
     * Per owner, the periods still to be charged; owners with no scheduled chunks have no entry.
     */
    private final Map<String, List<Period>> schedule = new HashMap<>();

    public ClaimRentLedger() {}

    /**
     * Used only by CODEC. Owners missing from the saved schedule get a single unnamed Period
     * rebuilt from their chunks and nextDue, or none if either is zero.
     */
    private ClaimRentLedger(long clock, Optional<ClaimRentSettings> policy, Map<String, Account> accounts, Map<String, List<Period>> schedule, Optional<ClaimRentEvents> events) {
        this.events = events.orElseGet(ClaimRentEvents::new);
        this.clock = clock;
        this.policy = policy.orElse(null);
        this.accounts.putAll(accounts);
        accounts.forEach((owner, account) -> {
            List<Period> periods = schedule.get(owner);
            if (periods == null) periods = account.chunks > 0 && account.nextDue > 0 ? List.of(new Period(account.nextDue, account.chunks)) : List.of();
            if (!periods.isEmpty()) this.schedule.put(owner, List.copyOf(periods));
        });
    }

    /**
     * A group of chunks whose next charge falls at due; units names chunks individually and may
     * hold fewer entries than chunks.
     */
    private record Period(long due, int chunks, Set<String> units) {
        Period { units = Set.copyOf(units); }
        Period(long due, int chunks) { this(due, chunks, Set.of()); }
        static final Codec<Period> CODEC = RecordCodecBuilder.create(i -> i.group(
                range(1, Long.MAX_VALUE).fieldOf("due").forGetter(Period::due),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("chunks").forGetter(Period::chunks),
                Codec.STRING.listOf().optionalFieldOf("units", List.of()).forGetter(p -> List.copyOf(p.units))
        ).apply(i, (due, chunks, units) -> new Period(due, chunks, Set.copyOf(units))));
    }

    /**
     * overdueAt is -1 while no overdue moment is recorded; EMPTY stands in for owners never
     * stored.
     */
    public record Account(Map<String, Long> balances, int chunks, long nextDue, long debt, long overdueAt) {
        public Account { balances = Map.copyOf(balances); }
        public long balance(String currency) { return balances.getOrDefault(currency, 0L); }
        static final Account EMPTY = new Account(Map.of(), 0, 0, 0, -1);
        static final Codec<Account> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, MONEY).fieldOf("balances").forGetter(Account::balances),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("chunks").forGetter(Account::chunks),
                range(0, Long.MAX_VALUE).fieldOf("next_due").forGetter(Account::nextDue),
                MONEY.fieldOf("debt").forGetter(Account::debt),
                range(-1, Long.MAX_VALUE).fieldOf("overdue_at").forGetter(Account::overdueAt)
        ).apply(i, Account::new));
    }

    public static final Codec<ClaimRentLedger> CODEC = RecordCodecBuilder.create(i -> i.group(
            range(0, Long.MAX_VALUE).optionalFieldOf("clock", 0L).forGetter(l -> l.clock),
            ClaimRentSettings.CODEC.optionalFieldOf("policy").forGetter(l -> Optional.ofNullable(l.policy)),
            Codec.unboundedMap(Codec.STRING, Account.CODEC).optionalFieldOf("accounts", Map.of()).forGetter(l -> Map.copyOf(l.accounts)),
            Codec.unboundedMap(Codec.STRING, Period.CODEC.listOf()).optionalFieldOf("schedule", Map.of()).forGetter(l -> Map.copyOf(l.schedule)),
            ClaimRentEvents.CODEC.optionalFieldOf("events").forGetter(l -> Optional.of(l.events))
    ).apply(i, ClaimRentLedger::new));

    public long clock() { return clock; }
    public boolean configured(ClaimRentSettings settings) { return settings.equals(policy); }
    public java.util.Set<String> owners() { return java.util.Set.copyOf(accounts.keySet()); }
    /**
     * Returns a fresh Account; with a bank attached, balances come from the bank and the stored
     * ones are ignored.
     */
    public Account account(String owner) { var account = accounts.getOrDefault(owner, Account.EMPTY); return bank == null ? account : new Account(bank.balances(owner), account.chunks, account.nextDue, account.debt, account.overdueAt); }
    /**
     * Attaches a bank once; calling again with the same bank does nothing. Each stored balance map
     * is handed to migrate and then cleared, so balances are not held in two places.
     */
    void bank(ClaimRentBank value) {
        if (bank == value) return;
        if (bank != null) throw new IllegalStateException("Rent ledger already attached to a bank");
        accounts.replaceAll((owner, account) -> { value.migrate(owner, account.balances); return new Account(Map.of(), account.chunks, account.nextDue, account.debt, account.overdueAt); });
        bank = value;
    }

    /**
     * Returns false if the settings equal the current policy. Otherwise every account, including
     * ones absent from owners, gets its chunk count from owners (0 if absent), debt cleared,
     * overdueAt reset and first charge one interval after now; balances are kept. Schedules are
     * rebuilt with one unnamed period per owner that has chunks.
     */
    public boolean configure(ClaimRentSettings settings, Map<String, Integer> owners) {
        if (settings.equals(policy)) return false;
        policy = settings;
        events.clearReminders();
        owners.forEach((owner, count) -> accounts.putIfAbsent(owner, Account.EMPTY));
        accounts.replaceAll((owner, account) -> new Account(account.balances, owners.getOrDefault(owner, 0), owners.getOrDefault(owner, 0) > 0 ? clock + settings.intervalMillis() : 0, 0, -1));
        schedule.clear();
        accounts.forEach((owner, account) -> { if (account.chunks > 0) schedule.put(owner, List.of(new Period(account.nextDue, account.chunks))); });
        return true;
    }

    public void advance(long millis) {
        if (millis < 0L) throw new IllegalArgumentException("Negative elapsed time");
        // addExact throws on overflow instead of wrapping the clock backwards.
        clock = Math.addExact(clock, millis);
    }

    /**
     * Pays existing debt first, then, if the earliest due time has passed, bills every elapsed
     * interval, moves each period's due past the clock and pays again from what is left.
     */
    public void settle(String owner) {
        var a = account(owner);
        long debt = a.debt;
        long overdueAt = a.overdueAt;
        long balance = a.balance(policy.currency());
        long paid = Math.min(balance, debt);
        debt -= paid;
        balance -= paid;
        if (debt == 0) overdueAt = -1;
        var periods = schedule.getOrDefault(owner, List.of());
        if (!periods.isEmpty() && a.nextDue <= clock) {
            long amount = amountDue(periods, clock);
            // overdueAt is set only when debt was fully paid and the new rent exceeds the balance,
            // so an older overdue moment is kept while debt remains.
            if (amount > balance && debt == 0) {
                // Earliest moment at which the accrued rent exceeded the available balance.
                long low = a.nextDue;
                long high = clock;
                // The search relies on amountDue never decreasing with time and ends at the first
                // instant it exceeds balance. Example: cost 10, one period of 3 chunks due at
                // 1000, interval 1000, balance 50, clock 3500: 30 is due from 1000 and 60 from
                // 2000, so overdueAt becomes 2000.
                while (low < high) {
                    long middle = low + (high - low) / 2;
                    if (amountDue(periods, middle) > balance) high = middle;
                    else low = middle + 1;
                }
                overdueAt = low;
            }
            debt = add(debt, amount);
            var remaining = new LinkedHashMap<Long, Period>();
            for (var period : periods) {
                // cycles counts the charges billed, including the one at due itself, so the new
                // due lands strictly after clock: due 1000, interval 1000, clock 3500 gives 3
                // cycles and due 4000.
                long cycles = period.due <= clock ? (clock - period.due) / policy.intervalMillis() + 1 : 0;
                long due = Math.addExact(period.due, Math.multiplyExact(cycles, policy.intervalMillis()));
                // Periods that land on the same due time are merged into one.
                remaining.merge(due, new Period(due, period.chunks, period.units), ClaimRentLedger::merge);
            }
            periods = List.copyOf(remaining.values());
            schedule.put(owner, periods);
        }
        // This second payment uses what remains after the first and covers the rent just billed.
        paid = Math.min(balance, debt);
        balance -= paid;
        var balances = new HashMap<>(a.balances);
        // The currency entry is written only when the balance changed, so an untouched account
        // compares equal in put and is not rewritten.
        if (balance != a.balance(policy.currency())) balances.put(policy.currency(), balance);
        debt -= paid;
        if (debt == 0) overdueAt = -1;
        put(owner, new Account(balances, a.chunks, nextDue(periods), debt, overdueAt));
    }

    /**
     * Sums rent accrued by time at: each due period charges cost times chunks for every interval
     * started since its due, saturating at MAX_BALANCE. Example: cost 10, 3 chunks due at 1000,
     * interval 1000, at 3500 gives 10*3*3 = 90.
     */
    private long amountDue(List<Period> periods, long at) {
        long amount = 0;
        for (var period : periods) if (period.due <= at) amount = add(amount, multiply(multiply(policy.cost(), period.chunks), (at - period.due) / policy.intervalMillis() + 1));
        return amount;
    }

    /**
     * Builds unnamed periods from due-to-chunk counts, keeping the map's order.
     */
    private static List<Period> periods(Map<Long, Integer> values) {
        return values.entrySet().stream().map(e -> new Period(e.getKey(), e.getValue())).toList();
    }

    /**
     * Earliest due time, or 0 when nothing is scheduled.
     */
    private static long nextDue(List<Period> periods) {
        return periods.stream().mapToLong(Period::due).min().orElse(0);
    }

    /**
     * Combines two periods at the same due time: chunk counts add (throwing on int overflow) and
     * units are joined.
     */
    private static Period merge(Period first, Period second) {
        var units = new HashSet<>(first.units);
        units.addAll(second.units);
        return new Period(first.due, Math.addExact(first.chunks, second.chunks), units);
    }

    /**
     * Rebuilds the schedule from the named units the owner now has, after settling under the old
     * layout. Surviving units keep their period's due time; new units first fill that period's
     * unnamed chunks, then get a fresh period one interval from now. The chunk count becomes the
     * number of referenced units.
     */
    public void chunks(String owner, Set<String> referenced) {
        settle(owner);
        var account = account(owner);
        var old = schedule.getOrDefault(owner, List.of());
        var unassigned = new HashSet<>(referenced);
        for (var old_period : old) unassigned.removeAll(old_period.units);
        var remaining = new LinkedHashMap<Long, Period>();
        for (var old_period : old) {
            var units = new HashSet<>(old_period.units);
            units.retainAll(referenced);
            // Chunks counted in a period without a named unit take over new units first.
            int assign = old_period.chunks - old_period.units.size();
            var iterator = unassigned.iterator();
            while (assign-- > 0 && iterator.hasNext()) { units.add(iterator.next()); iterator.remove(); }
            // Periods left without units are dropped, along with any unnamed chunks that found no
            // new unit.
            if (!units.isEmpty()) remaining.merge(old_period.due, new Period(old_period.due, units.size(), units), ClaimRentLedger::merge);
        }
        if (!unassigned.isEmpty()) {
            long due = Math.addExact(clock, policy.intervalMillis());
            remaining.merge(due, new Period(due, unassigned.size(), unassigned), ClaimRentLedger::merge);
        }

        var periods = List.copyOf(remaining.values());
        if (periods.isEmpty()) schedule.remove(owner);
        else schedule.put(owner, periods);
        put(owner, new Account(account.balances, referenced.size(), nextDue(periods), account.debt, account.overdueAt));
    }

    /**
     * Sets an unnamed chunk count after settling. Added chunks go into a period due one interval
     * from now; removed chunks come off the last periods in schedule order first. Unit names in
     * the schedule are not carried over.
     */
    public void chunks(String owner, int chunks) {
        if (chunks < 0) throw new IllegalArgumentException("Negative chunks");
        settle(owner);
        var account = account(owner);
        var remaining = new LinkedHashMap<Long, Integer>();
        for (var period : schedule.getOrDefault(owner, List.of())) remaining.merge(period.due, period.chunks, Math::addExact);
        if (chunks > account.chunks) {
            remaining.merge(Math.addExact(clock, policy.intervalMillis()), chunks - account.chunks, Math::addExact);
        } else if (chunks < account.chunks) {
            int removed = account.chunks - chunks;
            // Stops early if the schedule holds fewer chunks than the account's count.
            while (removed > 0 && !remaining.isEmpty()) {
                var last = remaining.pollLastEntry();
                int take = Math.min(removed, last.getValue());
                removed -= take;
                // A partly consumed period keeps its remainder; fully consumed ones stay removed.
                if (take < last.getValue()) remaining.put(last.getKey(), last.getValue() - take);
            }
        }
        if (remaining.isEmpty()) schedule.remove(owner); else schedule.put(owner, periods(remaining));
        put(owner, new Account(account.balances, chunks, nextDue(periods(remaining)), account.debt, account.overdueAt));
    }

    public boolean canDeposit(String owner, int amount) {
        // Allows 1 to 100,000 per deposit; the balance check subtracts rather than adds so it
        // cannot overflow.
        return amount > 0 && amount <= 100_000 && account(owner).balance(policy.currency()) <= MAX_BALANCE - amount;
    }

    /**
     * Settling right after the credit lets the new funds pay debt at once.
     */
    public void deposit(String owner, int amount) { credit(owner, amount); settle(owner); }

    /**
     * Adds to the balance without settling; throws if canDeposit refuses.
     */
    void credit(String owner, int amount) {
        if (!canDeposit(owner, amount)) throw new IllegalArgumentException("Invalid rent deposit");
        var account = account(owner);
        var balances = new HashMap<>(account.balances);
        balances.put(policy.currency(), account.balance(policy.currency()) + amount);
        put(owner, new Account(balances, account.chunks, account.nextDue, account.debt, account.overdueAt));
    }

    public boolean expired(String owner) {
        var account = account(owner);
        // An owner expires once debt is unpaid and the full grace period has passed since
        // overdueAt.
        return account.debt > 0 && account.overdueAt >= 0 && clock - account.overdueAt >= policy.graceMillis();
    }

    private void put(String owner, Account account) {
        // Compared with the current view, including bank balances, so an unchanged account causes
        // no write.
        if (account.equals(account(owner))) return;
        // Balances go to the bank and the stored record keeps none.
        if (bank != null) { bank.put(owner, account.balances); account = new Account(Map.of(), account.chunks, account.nextDue, account.debt, account.overdueAt); }
        accounts.put(owner, account);
    }

    /**
     * Saturates at MAX_BALANCE; callers pass values already at most MAX_BALANCE, so the sum fits
     * in a long.
     */
    private static long add(long first, long second) { return Math.min(MAX_BALANCE, first + second); }
    private static long multiply(long first, long second) {
        if (first == 0 || second == 0) return 0;
        // Checking against MAX_BALANCE divided by second before multiplying makes the result
        // saturate at the cap instead of overflowing.
        return first > MAX_BALANCE / second ? MAX_BALANCE : first * second;
    }
}

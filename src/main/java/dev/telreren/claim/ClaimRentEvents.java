/*
 * Keeps per-owner rent bookkeeping and the released claim cells held for recovery, and serializes
 * it all through one codec. Reminder stamps keep the same days-left notice from being reported
 * twice, while due, losses and released are flags or counters that callers set and later take,
 * which reads and clears them. Each reservation is stored by claim key and mirrored into four
 * indexes (owner, protection area, dimension cell and deadline), which add and remove keep in
 * step. Expiry walks the deadline index from the earliest time, and lookups hide entries whose
 * deadline has passed.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/** Mutable rent state: reminders, due owners, losses, releases and reservations. */
public final class ClaimRentEvents {
    /**
     * Milliseconds in a day, so the clock and due values passed to reminder are in milliseconds.
     */
    public static final long DAY = 86_400_000L;

    /**
     * The stamp pairs a due time with the day count already announced for it, so a new due time or
     * a different day count is reported again.
     */
    public record Reminder(long due, int days) { static final Codec<Reminder> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("due").forGetter(Reminder::due),
            Codec.INT.fieldOf("days").forGetter(Reminder::days)).apply(i, Reminder::new)); }
    /** A released protected area retained through the owner's recovery deadline. */
    public record Reservation(String dimension, int x, int z, String owner, String name,
            long until, ClaimEntry protection) {
        public Reservation(String dimension, int x, int z, String owner, String name, long until) {
            this(dimension, x, z, owner, name, until, null);
        }
        /**
         * Negative deadlines fail decoding; a missing protection decodes as null and is rebuilt by
         * the compact constructor.
         */
        static final Codec<Reservation> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dimension").forGetter(Reservation::dimension),
                Codec.INT.fieldOf("x").forGetter(Reservation::x),
                Codec.INT.fieldOf("z").forGetter(Reservation::z),
                Codec.STRING.fieldOf("owner").forGetter(Reservation::owner),
                Codec.STRING.fieldOf("name").forGetter(Reservation::name),
                Codec.LONG.validate(v -> v >= 0 ? DataResult.success(v)
                        : DataResult.error(() -> "Negative recovery deadline")).fieldOf("until").forGetter(Reservation::until),
                ClaimEntry.CODEC.optionalFieldOf("protection").forGetter(r -> Optional.of(r.protection))
        ).apply(i, (dimension, x, z, owner, name, until, protection) ->
                new Reservation(dimension, x, z, owner, name, until, protection.orElse(null))));

        /**
         * A protection that is absent, or whose dimension, coordinates or owner differ from the
         * reservation, is replaced by a fresh entry with default member rights; otherwise a copy
         * is stored so later changes to the caller's entry do not reach the reservation.
         */
        public Reservation {
            if (protection == null || !dimension.equals(protection.dimension)
                    || x != protection.x || z != protection.z || !owner.equals(protection.owner)) {
                // The area id is a name-based UUID of dimension, owner and coordinates, so the
                // same cell and owner always get the same placeholder area.
                String area = UUID.nameUUIDFromBytes((dimension + ":" + owner + ":" + x + ":" + z)
                        .getBytes(StandardCharsets.UTF_8)).toString();
                protection = new ClaimEntry(dimension, x, z, owner, name, "", 0, ClaimPermission.defaultMemberRights(), area, List.of(), Map.of(),
                        false, "", "");
            } else protection = copyProtection(protection);
        }

        String key() { return ClaimSavedData.key(dimension, x, z); }
    }

    static ClaimEntry copyProtection(ClaimEntry c) { return copyProtection(c, c.x, c.z); }
    /**
     * Builds a new entry at the given coordinates with every other field taken from c, including
     * policy and welcome style, which the constructor does not take.
     */
    static ClaimEntry copyProtection(ClaimEntry c, int x, int z) {
        ClaimEntry copy = new ClaimEntry(c.dimension, x, z, c.owner, c.ownerName, c.name,
                c.visitorRights, c.memberRights, c.area, c.members,
                c.addonSettings, c.entryTitleEnabled, c.entryTitle, c.entrySubtitle);
        copy.policy = c.policy;
        copy.welcomeStyle = c.welcomeStyle;
        return copy;
    }

    /**
     * Only the five primary collections are persisted; the owner, area, dimension and deadline
     * indexes are rebuilt by passing each decoded reservation through add.
     */
    public static final Codec<ClaimRentEvents> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Reminder.CODEC).optionalFieldOf("reminders", Map.of())
                    .forGetter(e -> Map.copyOf(e.reminders)),
            Codec.STRING.listOf().optionalFieldOf("due", List.of())
                    .forGetter(e -> List.copyOf(e.due)),
            Codec.unboundedMap(Codec.STRING, Codec.intRange(0, Integer.MAX_VALUE))
                    .optionalFieldOf("losses", Map.of()).forGetter(e -> Map.copyOf(e.losses)),
            Codec.unboundedMap(Codec.STRING, Codec.intRange(0, Integer.MAX_VALUE))
                    .optionalFieldOf("released", Map.of()).forGetter(e -> Map.copyOf(e.released)),
            Reservation.CODEC.listOf().optionalFieldOf("reservations", List.of())
                    .forGetter(e -> List.copyOf(e.reservations.values()))
    ).apply(i, ClaimRentEvents::new));

    private final Map<String, Reminder> reminders = new HashMap<>();
    private final Set<String> due = new HashSet<>();
    private final Map<String, Integer> losses = new HashMap<>();
    private final Map<String, Integer> released = new HashMap<>();
    private final Map<String, Reservation> reservations = new HashMap<>();
    /**
     * Index from owner id to the keys of that owner's reservations, used by owned.
     */
    private final Map<String, Set<String>> byOwner = new HashMap<>();
    private record AreaKey(String dimension, String owner, String area) { }
    /**
     * Groups reservation keys by the protection's dimension, owner and area id, so every cell of
     * one protected area can be found together.
     */
    private final Map<AreaKey, Set<String>> byArea = new HashMap<>();
    private static AreaKey areaKey(ClaimEntry c) { return new AreaKey(c.dimension, c.owner, c.area); }
    /**
     * Per dimension, reservations keyed by the packed value from cell, for nearby lookups.
     */
    private final Map<String, Map<Long, Reservation>> byDimension = new HashMap<>();
    /**
     * Sorted by deadline so expire can take the earliest first without scanning.
     */
    private final NavigableMap<Long, Set<String>> deadlines = new TreeMap<>();

    public ClaimRentEvents() {
    }

    private ClaimRentEvents(Map<String, Reminder> reminders, List<String> due, Map<String, Integer> losses,
                            Map<String, Integer> released, List<Reservation> reservations) {
        this.reminders.putAll(reminders);
        this.due.addAll(due);
        this.losses.putAll(losses);
        this.released.putAll(released);
        // Going through add rebuilds every index; a later reservation with the same key replaces
        // an earlier one.
        reservations.forEach(this::add);
    }

    /** Returns the whole days left (at most 3) before nextDue, or 0 if none or already reminded for them. */
    public int reminder(String owner, long nextDue, long clock, boolean force) {
        // Example: 36 hours left gives (36h + 24h - 1ms) / 24h = 2 days; 73 hours gives 4, which
        // returns 0.
        if (nextDue <= clock) return 0;
        long days = (nextDue - clock + DAY - 1) / DAY;
        if (days > 3) return 0;
        Reminder stamp = new Reminder(nextDue, (int) days);
        // With force, an already stamped value is reported again and the stamp is still refreshed.
        if (!force && stamp.equals(reminders.get(owner))) return 0;
        reminders.put(owner, stamp);
        return (int) days;
    }

    /** Clears all reminders and pending due marks. */
    public void clearReminders() { reminders.clear(); due.clear(); }

    public void billed(String owner) { due.add(owner); }
    public boolean takeDue(String owner) { return due.remove(owner); }
    /**
     * Counts of zero or less are ignored, and totals saturate at Integer.MAX_VALUE through sum.
     */
    public void lost(String owner, int count) { if (count > 0) losses.merge(owner, count, ClaimRentEvents::sum); }
    public int takeLost(String owner) { return take(losses, owner); }

    public int takeReleased(String owner) { return take(released, owner); }
    /**
     * Removing the entry means each count is reported once; an absent owner yields 0.
     */
    private static int take(Map<String, Integer> values, String owner) { return Objects.requireNonNullElse(values.remove(owner), 0); }
    /**
     * Adds in long and then clamps, so MAX_VALUE plus 1 stays MAX_VALUE instead of wrapping
     * negative.
     */
    private static int sum(int a, int b) { return (int) Math.min(Integer.MAX_VALUE, (long) a + b); }
    private void add(Reservation r) {
        // Removing the old entry first clears its index entries, which may sit under a different
        // owner, area or deadline than the new one.
        remove(r.key());
        reservations.put(r.key(), r);
        byOwner.computeIfAbsent(r.owner, k -> new HashSet<>()).add(r.key());
        byArea.computeIfAbsent(areaKey(r.protection), k -> new HashSet<>()).add(r.key());
        byDimension.computeIfAbsent(r.dimension, k -> new HashMap<>()).put(cell(r.x, r.z), r);
        deadlines.computeIfAbsent(r.until, k -> new HashSet<>()).add(r.key());
    }

    /** Reserves by original coordinates when no complete protection was supplied. */
    public void reserve(String dimension, int x, int z, String owner, String name, long until) {
        add(new Reservation(dimension, x, z, owner, name, until));
    }
    /** Reserves the claim, keeping a copy of its protection. */
    public void reserve(ClaimEntry claim, long until) {
        add(new Reservation(claim.dimension, claim.x, claim.z, claim.owner, claim.ownerName, until, claim));
    }

    /**
     * Reservations past their deadline remain in the indexes; they are only filtered out here by
     * clock.
     */
    List<Reservation> areaReservations(ClaimEntry area, long clock) {
        return byArea.getOrDefault(areaKey(area), Set.of()).stream().map(reservations::get)
                .filter(reservation -> reservation.until > clock).toList();
    }

    void reassignArea(Reservation previous, String area) {
        // If the area is unchanged, nothing happens. Otherwise the constructor stores a copy of
        // the protection, so setting area on it leaves previous untouched, and add re-files the
        // reservation under the new area key.
        if (previous.protection.area.equals(area)) return;
        Reservation updated = new Reservation(previous.dimension, previous.x, previous.z,
                previous.owner, previous.name, previous.until, previous.protection);
        updated.protection.area = area;
        add(updated);
    }

    /**
     * Refreshes every reservation filed under current's area with a copy of current moved to that
     * reservation's own cell, and returns false when no reservation shares the area. Each copy
     * keeps current's dimension, owner and area, so byArea needs no change.
     */
    boolean syncProtection(ClaimEntry current) {
        Set<String> keys = byArea.get(areaKey(current));
        if (keys == null) return false;
        for (String key : keys) {
            Reservation r = reservations.get(key);
            Reservation updated = new Reservation(r.dimension, r.x, r.z, r.owner, r.name, r.until,
                    copyProtection(current, r.x, r.z));
            reservations.put(key, updated);
            byDimension.get(r.dimension).put(cell(r.x, r.z), updated);
        }
        return true;
    }

    public Reservation at(String dimension, int x, int z, long clock) {
        Reservation r = reservations.get(ClaimSavedData.key(dimension, x, z));
        // A reservation past its deadline reads as absent even before expire removes it.
        return r != null && r.until > clock ? r : null;
    }
    public void reclaimed(String dimension, int x, int z) { remove(ClaimSavedData.key(dimension, x, z)); }

    /**
     * Every index is trimmed in step and emptied buckets are dropped; returns null when the key is
     * not reserved.
     */
    private Reservation remove(String key) {
        Reservation r = reservations.remove(key);
        if (r == null) return null;
        Set<String> owned = byOwner.get(r.owner); owned.remove(key);
        if (owned.isEmpty()) byOwner.remove(r.owner);
        Set<String> area = byArea.get(areaKey(r.protection)); area.remove(key);
        if (area.isEmpty()) byArea.remove(areaKey(r.protection));
        Map<Long, Reservation> dimension = byDimension.get(r.dimension); dimension.remove(cell(r.x, r.z));
        if (dimension.isEmpty()) byDimension.remove(r.dimension);
        Set<String> deadline = deadlines.get(r.until); deadline.remove(key);
        if (deadline.isEmpty()) deadlines.remove(r.until);
        return r;
    }

    public List<Reservation> owned(String owner, long clock) {
        return byOwner.getOrDefault(owner, Set.of()).stream().map(reservations::get)
                .filter(r -> r.until > clock).toList();
    }
    /** Deterministic bounded view, independent of insertion and iteration order. */
    public List<Reservation> nearby(String dimension, int x, int z, int radius, long clock, int limit) {
        Map<Long, Reservation> indexed = byDimension.get(dimension);
        if (indexed == null || limit <= 0) return List.of();
        // This check runs after the early returns, so a missing dimension or a non-positive limit
        // returns empty even for a negative radius.
        if (radius < 0) throw new IllegalArgumentException("Negative reservation radius");
        ArrayList<Reservation> found = new ArrayList<>();
        long minX = (long) x - radius, maxX = (long) x + radius, minZ = (long) z - radius, maxZ = (long) z + radius;
        // When the dimension holds fewer reservations than the square has cells, filtering them
        // all is cheaper; radius 2 gives 5 by 5 = 25 cells. Both paths order by z then x, so the
        // result does not depend on map order.
        if (indexed.size() < (2L * radius + 1) * (2L * radius + 1)) {
            return indexed.values().stream().filter(r -> r.until > clock
                    && r.x >= minX && r.x <= maxX && r.z >= minZ && r.z <= maxZ)
                    .sorted(Comparator.comparingInt(Reservation::z).thenComparingInt(Reservation::x)).limit(limit).toList();
        }
        // Walks row by row over z and then x, stopping once limit entries are found; bounds are
        // kept in long so x plus radius cannot overflow.
        for (long cz = (long) z - radius; cz <= (long) z + radius && found.size() < limit; cz++) {
            for (long cx = (long) x - radius; cx <= (long) x + radius && found.size() < limit; cx++) {
                // Cells outside the int range cannot be indexed and are skipped.
                if (cx < Integer.MIN_VALUE || cx > Integer.MAX_VALUE || cz < Integer.MIN_VALUE || cz > Integer.MAX_VALUE) continue;
                Reservation r = indexed.get(cell((int) cx, (int) cz));
                if (r != null && r.until > clock) found.add(r);
            }
        }
        return found;
    }
    /**
     * Packs x into the high 32 bits and z's bits, unsigned, into the low 32, so each (x, z) pair
     * maps to a distinct long; for example, (1, -1) gives 0x1_FFFFFFFF.
     */
    private static long cell(int x, int z) { return ((long) x << 32) ^ (z & 0xffff_ffffL); }

    /** Removes up to budget expired reservations, counting each as released for its owner; returns those owners. */
    public Set<String> expire(long clock, int budget) {
        HashSet<String> owners = new HashSet<>();
        // Stops when the budget is spent or the earliest deadline is still ahead, and a deadline
        // equal to clock counts as expired. Each pass takes one key from the earliest bucket, and
        // remove drops that bucket once it is empty.
        while (budget-- > 0 && !deadlines.isEmpty() && deadlines.firstKey() <= clock) {
            Reservation r = remove(deadlines.firstEntry().getValue().iterator().next());
            released.merge(r.owner, 1, ClaimRentEvents::sum);
            owners.add(r.owner);
        }
        return owners;
    }
}

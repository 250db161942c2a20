/*
 * Holds every claim of a world in a position-keyed map plus derived indexes by owner, by dimension
 * chunk, by area, by force-loaded state and per-owner counts. addClaim, removeClaim, reassignArea
 * and setForceLoaded keep these in step; changing a ClaimEntry's owner, area, position or
 * forceLoaded flag directly leaves the indexes stale. It also holds two rent ledgers sharing one
 * rent bank, the server rules, a map id and per-owner completed payment receipts. REFERENCE_CODEC
 * rebuilds all indexes through addClaim when decoding, and CODEC pairs it with ClaimSaveEncoder
 * for writing. The payment, rules and loader mutators call setDirty; addClaim, removeClaim and
 * reassignArea do not.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved claim data, indexed by owner, by dimension chunk and by area.
 */
public final class ClaimSavedData extends SavedData {
    /**
     * Row-major order, z then x, matching the nested z-outer, x-inner probe loop in nearby, so
     * both branches return claims in the same order.
     */
    private static final Comparator<ClaimEntry> MAP_ORDER =
            Comparator.comparingInt((ClaimEntry c) -> c.z).thenComparingInt(c -> c.x);

    /**
     * Receipts are stored as string lists and read back as immutable sets; Set.copyOf collapses
     * duplicate receipts.
     */
    private static final Codec<Map<String, Set<String>>> PAYMENT_COMPLETIONS =
            Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf().xmap(Set::copyOf, List::copyOf));

    static final Codec<ClaimSavedData> REFERENCE_CODEC =
            RecordCodecBuilder.create(i -> i.group(
                    ClaimEntry.CODEC.listOf().optionalFieldOf("claims", List.of())
                            .forGetter(d -> List.copyOf(d.claims.values())),
                    ClaimServerRules.CODEC.optionalFieldOf("server_rules", ClaimServerRules.EMPTY)
                            .forGetter(d -> d.serverRules),
                    Codec.STRING.optionalFieldOf("map_id", "").forGetter(d -> d.mapId.toString()),
                    Codec.INT.optionalFieldOf("defaults_version", 0).forGetter(d -> 1),
                    ClaimRentLedger.CODEC.optionalFieldOf("rent").forGetter(d -> Optional.of(d.rent)),
                    ClaimRentLedger.CODEC.optionalFieldOf("loader_rent").forGetter(d -> Optional.of(d.loaderRent)),
                    ClaimRentBank.CODEC.optionalFieldOf("rent_bank").forGetter(d -> Optional.of(d.rentBank)),
                    PAYMENT_COMPLETIONS.optionalFieldOf("reservation_completions", Map.of())
                            .forGetter(ClaimSavedData::completedPayments)
            ).apply(i, (claims, rules, id, version, rent, loaderRent, bank, receipts) -> {
                ClaimSavedData c = new ClaimSavedData(claims);
                // Owners with no receipts are dropped, and each set is copied into a mutable
                // HashSet so completePayment and forgetPayments can change it later.
                receipts.forEach((owner, ids) -> { if (!ids.isEmpty()) c.completedPayments.put(owner, new HashSet<>(ids)); });
                c.rent = rent.orElseGet(ClaimRentLedger::new);
                c.loaderRent = loaderRent.orElseGet(ClaimRentLedger::new);
                c.rentBank = bank.orElseGet(ClaimRentBank::new);
                // Must follow the three assignments: the decoded ledgers and bank are new objects,
                // and the constructor only linked the ones they replaced.
                c.attachRentBank();
                // A save with no defaults_version reads as 0; if it also has no PVP rule, PVP is
                // added as enabled in owner mode. Saves written with version 1 keep their rules as
                // stored.
                c.serverRules = version == 0 && !rules.settings().containsKey(ClaimRule.PVP.key())
                        ? new ClaimServerRules(withLegacyPvpDefault(rules)) : rules;
                // An empty or unparseable id keeps the random id assigned at construction.
                if (!id.isEmpty()) try { c.mapId = UUID.fromString(id); } catch (IllegalArgumentException ignored) {}
                return c;
            }));
    static final Codec<ClaimSavedData> CODEC = Codec.of(new ClaimSaveEncoder(), REFERENCE_CODEC);
    /**
     * Random on every fresh instance; replaced by the stored id when decoding succeeds.
     */
    private UUID mapId = UUID.randomUUID();
    private ClaimRentLedger rent = new ClaimRentLedger();
    private ClaimRentLedger loaderRent = new ClaimRentLedger();
    private ClaimRentBank rentBank = new ClaimRentBank();
    /** Payment ledger: owner → completed receipts. */
    private final Map<String, Set<String>> completedPayments = new HashMap<>();
    /**
     * New data starts with PVP at the rule's own default in owner mode, whereas legacy saves get
     * PVP forced to true.
     */
    private ClaimServerRules serverRules = ClaimServerRules.EMPTY.change(ClaimRule.PVP,
            new ClaimServerRules.Setting(ClaimRule.PVP.defaultValue(),
                    ClaimServerRules.Mode.OWNER));

    public static final SavedDataType<ClaimSavedData> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("better_claim", "claims"),
                    ClaimSavedData::new, CODEC, null);

    /**
     * Keyed by key(dimension, x, z), so one chunk position holds at most one claim; readOnlyClaims
     * is a live unmodifiable view of it.
     */
    private final Map<String, ClaimEntry> claims = new HashMap<>();
    private final Map<String, ClaimEntry> readOnlyClaims = Collections.unmodifiableMap(claims);
    /**
     * Per-owner totals kept alongside byOwner; an owner's key is removed instead of reaching zero.
     */
    private final Map<String, Integer> ownerCounts = new HashMap<>();
    private final Map<String, java.util.Set<ClaimEntry>> byOwner = new HashMap<>();
    private final Set<ClaimEntry> loaders = new LinkedHashSet<>();
    private final Map<String, Integer> loaderCounts = new HashMap<>();
    // Per-dimension claim index keyed by chunkKey.
    private final Map<String, Long2ObjectMap<ClaimEntry>> byDimension = new HashMap<>();
    /**
     * LinkedHashSet values keep insertion order, so a representative taken with iterator().next()
     * is the earliest-added member still present.
     */
    private final Map<AreaKey, java.util.Set<ClaimEntry>> byArea = new HashMap<>();
    /**
     * Per dimension, per owner claim counts; inner keys and empty dimensions are dropped as counts
     * reach zero.
     */
    private final Map<String, Map<String, Integer>> dimensionOwnerCounts = new HashMap<>();

    /** Immutable snapshot of every owner's completed receipts. */
    Map<String, Set<String>> completedPayments() {
        Map<String, Set<String>> copy = new HashMap<>();
        completedPayments.forEach((owner, receipts) -> copy.put(owner, Set.copyOf(receipts)));
        return Map.copyOf(copy);
    }

    /** Immutable snapshot of one owner's completed receipts. */
    Set<String> completedPayments(String owner) {
        return Set.copyOf(completedPayments.getOrDefault(owner, Set.of()));
    }

    boolean paymentCompleted(String owner, String receipt) {
        return completedPayments.getOrDefault(owner, Set.of()).contains(receipt);
    }

    void completePayment(String owner, String receipt) {
        // Empty receipts are ignored, and setDirty runs only when the receipt was new, so
        // completing a duplicate changes nothing.
        if (receipt.isEmpty()) return;
        if (completedPayments.computeIfAbsent(owner, ignored -> new HashSet<>()).add(receipt)) setDirty();
    }

    void forgetPayments(String owner, Set<String> receipts) {
        Set<String> completed = completedPayments.get(owner);
        // removeAll is true only if something was removed; an owner left with no receipts is
        // dropped, matching the decoder, which skips empty sets.
        if (completed != null && completed.removeAll(receipts)) {
            if (completed.isEmpty()) completedPayments.remove(owner);
            setDirty();
        }
    }

    public ClaimRentBank rentBank() { return rentBank; }

    private void attachRentBank() {
        rent.bank(rentBank);
        loaderRent.bank(rentBank);
    }

    public ClaimRentLedger rent() { return rent; }

    public ClaimRentLedger rent(ClaimRentType type) {
        return type.loaders() ? loaderRent : rent;
    }

    /**
     * A copy, so the caller may change it; the server owner is excluded.
     */
    public Map<String, Integer> playerLoaderOwnerCounts() {
        Map<String, Integer> players = new HashMap<>(loaderCounts);
        players.remove(ClaimEntry.SERVER_OWNER_ID);
        return players;
    }

    /** Claim counts per owner, omitting the server owner. */
    public Map<String, Integer> playerOwnerCounts() {
        Map<String, Integer> players = new HashMap<>(ownerCounts);
        players.remove(ClaimEntry.SERVER_OWNER_ID);
        return players;
    }

    public UUID mapId() { return mapId; }

    private static Map<String, ClaimServerRules.Setting> withLegacyPvpDefault(
            ClaimServerRules rules) {
        Map<String, ClaimServerRules.Setting> settings = new HashMap<>(rules.settings());
        settings.put(ClaimRule.PVP.key(),
                new ClaimServerRules.Setting(true, ClaimServerRules.Mode.OWNER));
        return settings;
    }

    public ClaimServerRules serverRules() { return serverRules; }

    public void serverRules(ClaimServerRules rules) {
        serverRules = rules;
        setDirty();
    }

    /** Unmodifiable live view, not a copy. */
    public java.util.Set<ClaimEntry> ownerClaims(String owner) {
        // Unknown owners get an empty set; for known owners the view reflects later adds and
        // removes.
        return Collections.unmodifiableSet(byOwner.getOrDefault(owner, Set.of()));
    }

    public int loaderCount(String owner) {
        return loaderCounts.getOrDefault(owner, 0);
    }

    public java.util.Set<ClaimEntry> loaders() { return Collections.unmodifiableSet(loaders); }

    public void setForceLoaded(ClaimEntry claim, boolean enabled) {
        // Unchanged state returns without marking dirty; the loader index is updated before the
        // flag is set.
        if (claim.forceLoaded == enabled) return;
        if (enabled) addLoader(claim); else removeLoader(claim);
        claim.forceLoaded = enabled;
        setDirty();
    }

    private void addLoader(ClaimEntry claim) {
        if (loaders.add(claim)) loaderCounts.merge(claim.owner, 1, Integer::sum);
    }

    private void removeLoader(ClaimEntry claim) {
        // Decrements the owner's loader count only when the claim was actually a loader, removing
        // the key instead of storing zero.
        if (loaders.remove(claim)) loaderCounts.computeIfPresent(claim.owner,
                (owner, count) -> count <= 1 ? null : count - 1);
    }

    public ClaimSavedData() {
        attachRentBank();
        // Marks new data dirty so it is written on the next save; the decoding constructor also
        // runs this through this().
        setDirty();
    }

    private ClaimSavedData(List<ClaimEntry> entries) {
        this();
        // Used by the decoder; addClaim builds every index from the decoded entries.
        entries.forEach(this::addClaim);
    }

    public Map<String, ClaimEntry> claims() { return readOnlyClaims; }

    public int count(String owner) { return ownerCounts.getOrDefault(owner, 0); }

    public int count(String dim, String owner) {
        return dimensionOwnerCounts.getOrDefault(dim, Map.of()).getOrDefault(owner, 0);
    }

    /**
     * All claims sharing {@code claim}'s dimension, owner and area.
     */
    public List<ClaimEntry> areaClaims(ClaimEntry claim) {
        return List.copyOf(byArea.getOrDefault(areaKey(claim), Set.of()));
    }

    /** Any one entry of the given area, or null if it has none. */
    ClaimEntry areaRepresentative(String dim, String owner, String area) {
        java.util.Set<ClaimEntry> members = byArea.get(new AreaKey(dim, owner, area));
        return members == null || members.isEmpty() ? null : members.iterator().next();
    }

    /** Number of claims in {@code claim}'s area. */
    public int areaSize(ClaimEntry claim) {
        return byArea.getOrDefault(areaKey(claim), Set.of()).size();
    }

    /** One live representative per grouped area. */
    public Stream<ClaimEntry> areaRepresentatives() {
        return byArea.values().stream()
                .filter(members -> !members.isEmpty())
                .map(members -> members.iterator().next());
    }

    public ClaimEntry at(String dim, int x, int z) {
        Long2ObjectMap<ClaimEntry> row = byDimension.get(dim);
        return row == null ? null : row.get(chunkKey(x, z));
    }

    /** Claims within {@code radius} chunks of (cx, cz), with bounds clamped to the int range. */
    public List<ClaimEntry> nearby(String dim, int cx, int cz, int radius) {
        if (radius < 0) throw new IllegalArgumentException("Negative map radius");
        List<ClaimEntry> result = new ArrayList<>();
        Long2ObjectMap<ClaimEntry> dimension = byDimension.get(dim);
        if (dimension == null) return result;

        long minX = Math.max(Integer.MIN_VALUE, (long) cx - radius);
        long maxX = Math.min(Integer.MAX_VALUE, (long) cx + radius);
        long minZ = Math.max(Integer.MIN_VALUE, (long) cz - radius);
        long maxZ = Math.min(Integer.MAX_VALUE, (long) cz + radius);
        long columns = maxX - minX + 1L;
        long rows = maxZ - minZ + 1L;
        // Computed as a double because columns times rows can reach 2^64, beyond the long range.
        // Example: cx=5, cz=0, radius=2 gives x 3..7, z -2..2 and a viewport of 25; with 6 claims
        // 24 < 25 scans the claims, with 7 claims 28 ≥ 25 probes the 25 cells.
        double viewport = (double) columns * rows;

        // Scan all claims when the dimension is sparse relative to the window; otherwise probe each cell.
        if (dimension.size() * 4.0 < viewport) {
            for (ClaimEntry claim : dimension.values()) {
                if (claim.x >= minX && claim.x <= maxX && claim.z >= minZ && claim.z <= maxZ) result.add(claim);
            }
            result.sort(MAP_ORDER);
        } else {
            // Loop variables are long so z <= maxZ still ends when maxZ is Integer.MAX_VALUE;
            // clamping keeps the int casts in range.
            for (long z = minZ; z <= maxZ; z++) {
                for (long x = minX; x <= maxX; x++) {
                    ClaimEntry claim = dimension.get(chunkKey((int) x, (int) z));
                    if (claim != null) result.add(claim);
                }
            }
        }
        return result;
    }

    public void addClaim(ClaimEntry e) {
        ClaimEntry old = claims.put(key(e.dimension, e.x, e.z), e);
        // One chunk position holds one claim; a replaced entry leaves every index.
        byDimension.computeIfAbsent(e.dimension, ignored -> new Long2ObjectOpenHashMap<>())
                .put(chunkKey(e.x, e.z), e);
        // Re-adding the same instance makes old equal e: it leaves the loader, owner, count and
        // area indexes here and is re-added below, so counts do not double.
        if (old != null) removeOwnerAndArea(old);
        if (e.forceLoaded) addLoader(e);
        ownerCounts.merge(e.owner, 1, Integer::sum);
        byOwner.computeIfAbsent(e.owner, k -> new LinkedHashSet<>()).add(e);
        dimensionOwnerCounts.computeIfAbsent(e.dimension, k -> new HashMap<>())
                .merge(e.owner, 1, Integer::sum);
        byArea.computeIfAbsent(areaKey(e), k -> new LinkedHashSet<>()).add(e);
    }

    public void removeClaim(ClaimEntry e) {
        // Removes whatever entry occupies e's position, which may be another instance; the indexes
        // are cleared for that removed entry, and an emptied dimension map is dropped.
        ClaimEntry removed = claims.remove(key(e.dimension, e.x, e.z));
        if (removed == null) return;
        Long2ObjectMap<ClaimEntry> row = byDimension.get(e.dimension);
        if (row != null) {
            row.remove(chunkKey(e.x, e.z));
            if (row.isEmpty()) byDimension.remove(e.dimension);
        }
        removeOwnerAndArea(removed);
    }

    /**
     * Moves one claim to another area, keeping the area index in sync.
     */
    public void reassignArea(ClaimEntry entry, String area) {
        // The area key is derived from the entry's area, so removal must use the old area before
        // it changes. The entry is expected to be already added; the change is not marked dirty.
        removeFromArea(entry);
        entry.area = area;
        byArea.computeIfAbsent(areaKey(entry), ignored -> new LinkedHashSet<>()).add(entry);
    }

    private static AreaKey areaKey(ClaimEntry c) {
        return new AreaKey(c.dimension, c.owner, c.area);
    }

    private void removeFromArea(ClaimEntry claim) {
        AreaKey key = areaKey(claim);
        java.util.Set<ClaimEntry> members = byArea.get(key);
        // Empty area sets are removed so byArea holds only areas with members.
        if (members != null && members.remove(claim) && members.isEmpty()) byArea.remove(key);
    }

    private void removeOwnerAndArea(ClaimEntry claim) {
        removeLoader(claim);
        java.util.Set<ClaimEntry> owned = byOwner.get(claim.owner);
        if (owned != null && owned.remove(claim) && owned.isEmpty()) byOwner.remove(claim.owner);
        // Count decrements drop the key when it would reach zero, so getOrDefault reports 0 for
        // owners with no claims.
        ownerCounts.computeIfPresent(claim.owner, (ignored, count) -> count <= 1 ? null : count - 1);
        Map<String, Integer> owners = dimensionOwnerCounts.get(claim.dimension);
        if (owners != null) {
            owners.computeIfPresent(claim.owner, (ignored, count) -> count <= 1 ? null : count - 1);
            if (owners.isEmpty()) dimensionOwnerCounts.remove(claim.dimension);
        }
        removeFromArea(claim);
    }

    public static String key(String dim, int x, int z) {
        // Textual position key, for example "overworld:3:-2" for dimension overworld, x 3, z -2.
        return dim + ":" + x + ":" + z;
    }

    /**
     * Packs X into the high and Z into the low 32 bits.
     */
    private static long chunkKey(int x, int z) {
        // Masking z stops its sign-extended upper bits from overwriting x: x=1, z=-1 gives
        // 0x1_0000_0000 XOR 0xFFFF_FFFF = 0x1_FFFF_FFFF.
        return ((long) x << 32) ^ ((long) z & 0xffff_ffffL);
    }

    /**
     * Record equality compares all three fields, so claims match one area only with the same
     * dimension, owner and area name.
     */
    private record AreaKey(String dimension, String owner, String area) {}
}

/*
 * Keeps the client's latest copy of claim data from the server in static fields: rent for both
 * rent types, reservations, addon settings, server rules, areas, chunk-loader status, the claim
 * snapshot, the preview and the last result. Each apply method replaces its slot with the incoming
 * payload. Snapshot claims and reservation cells are also indexed by packed chunk coordinates, so
 * claimAt and reservationAt answer per-chunk lookups, but only when the stored payload's dimension
 * matches. clear resets these payloads and maps to their empty defaults.
 */
package dev.telreren.client;

import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.network.ChunkLoaderStatePayload;
import dev.telreren.network.ClaimAddonCatalogPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimPreviewPayload;
import dev.telreren.network.ClaimRentSnapshotPayload;
import dev.telreren.network.ClaimReservationPayload;
import dev.telreren.network.ClaimResultPayload;
import dev.telreren.network.ClaimSnapshotPayload;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class ClaimClientState {
	private static ClaimRentSnapshotPayload rent;
	private static ClaimRentSnapshotPayload loaderRent;
	private static ClaimReservationPayload reservations;

	public static ClaimRentSnapshotPayload rent() { return rent; }
	/**
	 * Chooses the loader slot when the type reports loaders() and the ordinary slot otherwise;
	 * returns null until a payload of that kind has arrived.
	 */
	public static ClaimRentSnapshotPayload rent(ClaimRentType type) {
		return type.loaders() ? loaderRent : rent;
	}

	/**
	 * Because && binds tighter than ||, each null check guards only its own side, so either
	 * enabled snapshot is enough.
	 */
	public static boolean rentAvailable() {
		return rent != null && rent.enabled()
				|| loaderRent != null && loaderRent.enabled();
	}

	/**
	 * Stores the payload in the slot for its type, then copies its balance into the other slot
	 * when both use the same currency. For example, a loader payload with balance 50 and the same
	 * currency as rent replaces rent with rent.withBalance(50).
	 */
	public static void applyRent(ClaimRentSnapshotPayload value) {
		if (value.rentType().loaders()) loaderRent = value;
		else rent = value;
		ClaimRentSnapshotPayload other = value.rentType().loaders() ? rent : loaderRent;
		if (other != null && other.settings().currency().equals(value.settings().currency())) {
			other = other.withBalance(value.balance());
			if (value.rentType().loaders()) rent = other;
			else loaderRent = other;
		}
	}
	/**
	 * Index of the current payload's cells by key(x, z), rebuilt from scratch on each
	 * applyReservations.
	 */
	private static final Long2ObjectMap<ClaimReservationPayload.Cell> RESERVATIONS =
			new Long2ObjectOpenHashMap<>();
	/**
	 * System.nanoTime() when the last reservations payload arrived; remaining counts from it.
	 */
	private static long reservationTime;
	public static void applyReservations(ClaimReservationPayload value) {
		// Must run before reservations is replaced, because ownReservation reads the old payload:
		// a "reserved" result is dropped once the player's batches go from some to none.
		if (ownReservation() && value.ownBatches() == 0
				&& result != null && result.status().equals("reserved"))
			result = null;
		reservations = value; reservationTime = System.nanoTime();
		RESERVATIONS.clear();
		for (var cell : value.cells()) RESERVATIONS.put(key(cell.x(), cell.z()), cell);
	}
	public static ClaimReservationPayload reservations() { return reservations; }
	/**
	 * Subtracts whole elapsed seconds, truncated, floored at zero; with seconds 30 and 12.7 s
	 * elapsed this gives 30 - 12 = 18.
	 */
	public static int remaining(int seconds) {
		return Math.max(0, seconds - (int) ((System.nanoTime() - reservationTime) / 1_000_000_000L));
	}
	public static boolean ownReservation() { return reservations != null && reservations.ownBatches() > 0; }
	public static ClaimReservationPayload.Cell reservationAt(String dimension, int x, int z) {
		return reservations != null && reservations.dimension().equals(dimension)
				? RESERVATIONS.get(key(x, z)) : null;
	}
	private static Map<String, ClaimAddonSetting> addonSettings = Map.of();
	public static Map<String, ClaimAddonSetting> addonSettings() { return addonSettings; }
	/**
	 * A TreeMap keeps keys sorted; a repeated key keeps the last definition; callers get a
	 * read-only view.
	 */
	public static void applyAddonCatalog(ClaimAddonCatalogPayload catalog) {
		var values = new TreeMap<String, ClaimAddonSetting>();
		for (var definition : catalog.settings()) values.put(definition.key(), definition);
		addonSettings = Collections.unmodifiableMap(values);
	}
	private static ClaimServerRules serverRules = ClaimServerRules.EMPTY;
	public static ClaimServerRules serverRules() { return serverRules; }
	public static void applyServerRules(ClaimServerRules rules) { serverRules = rules; }
	private static ClaimAreaSnapshotPayload areas;
	public static ClaimAreaSnapshotPayload areas() { return areas; }
	public static void applyAreas(ClaimAreaSnapshotPayload value) { areas = value; }
	private static ChunkLoaderStatePayload loading = new ChunkLoaderStatePayload(false, 0, 0, 0);
	private static ClaimPreviewPayload preview;
	private static ClaimResultPayload result;
	private static int requestId;
	public static ChunkLoaderStatePayload loading() { return loading; }

	public static void applyLoading(ChunkLoaderStatePayload value) { loading = value; }

	private static final Long2ObjectMap<ClaimSnapshotPayload.ShownClaim> CLAIMS = new Long2ObjectOpenHashMap<>();

	private ClaimClientState() {}

	public static ClaimSnapshotPayload snapshot() { return snapshot; }

	private static ClaimSnapshotPayload snapshot;

	/**
	 * Rebuilds the index from the new snapshot; claims at equal coordinates keep the last one
	 * listed.
	 */
	public static void apply(ClaimSnapshotPayload value) {
		snapshot = value;
		CLAIMS.clear();
		for (var claim : value.claims()) CLAIMS.put(key(claim.x(), claim.z()), claim);
	}
	public static ClaimSnapshotPayload.ShownClaim claimAt(String dimension, int x, int z) {
		return snapshot != null && snapshot.dimension().equals(dimension) ? CLAIMS.get(key(x, z)) : null;
	}
	/**
	 * Puts x in the high 32 bits and z in the low 32; masking z stops a negative z from
	 * sign-extending over x. For x = 1 and z = -1 the key is 0x00000001FFFFFFFF.
	 */
	private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }
	public static ClaimPreviewPayload preview() { return preview; }
	public static void applyPreview(ClaimPreviewPayload value) { preview = value; }
	public static void clearPreview() { preview = null; }
	public static ClaimResultPayload result() { return result; }
	public static void applyResult(ClaimResultPayload value) { result = value; }
	public static void clearResult() { result = null; }
	/**
	 * Pre-increment, so the first id is 1; clear does not reset the counter.
	 */
	public static int nextRequestId() { return ++requestId; }
	public static void clear() {
		// Also clears the invitation screen's state along with the claim data.
		ClaimInvitationScreen.clear();
		rent = null; loaderRent = null;
		reservations = null; RESERVATIONS.clear(); snapshot = null;
		areas = null;
		preview = null;
		result = null; addonSettings = Map.of(); serverRules = ClaimServerRules.EMPTY;
		CLAIMS.clear();
		loading = new ChunkLoaderStatePayload(false, 0, 0, 0);
	}
}

/*
 * Built from a ClaimEntry by from, which reads its fields directly; ClaimAccessApi hands these
 * views to providers and listeners, so addons work on copies.
 */
package dev.telreren.api.v1;

import dev.telreren.claim.ClaimEntry;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Immutable snapshot of a claimed chunk. */
public record ClaimView(
        String dimension,
        int chunkX,
        int chunkZ,
        UUID ownerId,
        String ownerName,
        String areaId,
        String name,
        int visitorRights,
        int memberRights,
        List<ClaimEntry.Member> members,
        Map<String, String> addonSettings,
        boolean entryTitleEnabled,
        String entryTitle,
        String entrySubtitle
) {
    public ClaimView {
        // These copies keep a view fixed after later edits to the entry. A null list or map, or a
        // null element, throws NullPointerException.
        members = List.copyOf(members);
        addonSettings = Map.copyOf(addonSettings);
    }

    /**
     * equals is called on the constant, so a null ownerId yields false.
     */
    public boolean isServerClaim() { return ClaimEntry.SERVER_OWNER.equals(ownerId); }

    public static ClaimView from(ClaimEntry entry) {
        return new ClaimView(
            entry.dimension, entry.x, entry.z, entry.ownerId(), entry.ownerName, entry.area, entry.name,
            entry.visitorRights, entry.memberRights, entry.members, entry.addonSettings,
            entry.entryTitleEnabled, entry.entryTitle, entry.entrySubtitle);
    }
}

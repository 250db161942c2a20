/*
 * Checks how ClaimEntry.allows answers for a role and a right. It covers the default member
 * rights, the public defaults for visitors, and a right falling back to its parent. It also covers
 * base-policy entries on a parent or a child, and named people who gain rights through their
 * groups.
 */
package dev.telreren.claim;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ClaimEntryTest {
    /**
     * A claim at chunk 0,0 of the overworld with the default member rights and empty lists, maps
     * and strings everywhere else.
     */
    private static ClaimEntry entry() {
        return new ClaimEntry("minecraft:overworld", 0, 0, "owner-id", "Owner", "Home",
                0, ClaimPermission.defaultMemberRights(), "", List.of(), Map.of(), false, "", "");
    }

    @Test
    void rolesAnswerThroughRightsPolicyFallbacksAndPeople() {
        ClaimEntry claim = entry();
        assertTrue(claim.allows(ClaimRole.MANAGER, ClaimPermission.BREAK));
        assertTrue(claim.allows(ClaimRole.MEMBER, ClaimPermission.BREAK));
        assertFalse(claim.allows(ClaimRole.MEMBER, ClaimPermission.PVP), "members start without PvP");
        assertFalse(claim.allows(ClaimRole.VISITOR, ClaimPermission.BREAK));
        assertTrue(claim.allows(ClaimRole.VISITOR, ClaimPermission.ENTER), "newer rights open to visitors when public");
        assertFalse(claim.allows(ClaimRole.MEMBER, ClaimPermission.FAKE_PLAYERS));
        assertTrue(claim.allows(ClaimRole.MEMBER, ClaimPermission.CHESTS), "chests fall back to containers");

        // CHESTS falls back to CONTAINERS, so opening CONTAINERS opens chests as well. Setting
        // CHESTS itself to false then wins over its parent, while BARRELS still follows
        // CONTAINERS.
        claim.policy = claim.policy.base(false, ClaimPermission.CONTAINERS.key(), true);
        assertTrue(claim.allows(ClaimRole.VISITOR, ClaimPermission.CHESTS), "a policy on the fallback reaches its children");
        claim.policy = claim.policy.base(false, ClaimPermission.CHESTS.key(), false);
        assertFalse(claim.allows(ClaimRole.VISITOR, ClaimPermission.CHESTS));
        assertTrue(claim.allows(ClaimRole.VISITOR, ClaimPermission.BARRELS));

        claim.policy = claim.policy.withGroups(List.of(new ClaimPolicy.Group("builders", "Builders",
                Map.of(ClaimPermission.BREAK.key(), true)))).withPeople(List.of(new ClaimPolicy.Person(
                "guest", "Guest", List.of("builders"), Map.of())));
        // "guest" asks as a visitor, but the builders group grants BREAK; "stranger" belongs to no
        // group and keeps the visitor answer.
        assertTrue(claim.allows("guest", ClaimRole.VISITOR, ClaimPermission.BREAK), "a group's right wins for its people");
        assertFalse(claim.allows("stranger", ClaimRole.VISITOR, ClaimPermission.BREAK));
        assertTrue(claim.allows("anyone", ClaimRole.OWNER, ClaimPermission.FAKE_PLAYERS));
    }
}

/*
 * Decides whether an actor may use an addon setting and returns the outcome with the reason that
 * settled it. A server mode other than OWNER decides first. RULE-kind settings are read from the
 * area's rule map. For other settings, owners and admin bypass are always allowed. Anyone else is
 * judged by their groups' rights, then by the member or visitor map for their role.
 */
package dev.telreren.claim;

import dev.telreren.api.v1.ClaimAccessResult;
import dev.telreren.api.v1.ClaimAddonSetting;

/** Evaluates access to an addon setting from server rules, groups and roles. */
public final class ClaimAddonAccess {
    private ClaimAddonAccess() {
    }

    public static ClaimAccessResult evaluate(ClaimAddonSetting definition, ClaimServerRules server, ClaimPolicy policy,
                                             String actorId, ClaimRole role, boolean adminBypass) {
        ClaimServerRules.Setting override = server.addonSetting(definition);
        // Any mode other than OWNER overrides the claim: ALLOW grants, and every other mode denies
        // with SERVER_DENY.
        if (override.mode() != ClaimServerRules.Mode.OWNER) {
            return new ClaimAccessResult(override.mode() == ClaimServerRules.Mode.ALLOW,
                    override.mode() == ClaimServerRules.Mode.ALLOW
                            ? ClaimAccessResult.Reason.SERVER_ALLOW : ClaimAccessResult.Reason.SERVER_DENY);
        }
        String key = definition.key();
        // RULE settings belong to the area itself, so actor and role play no part; a key missing
        // from the area falls back to the server's default value.
        if (definition.kind() == ClaimAddonSetting.Kind.RULE) {
            return new ClaimAccessResult(policy.rules().getOrDefault(key, override.defaultValue()),
                    ClaimAccessResult.Reason.AREA);
        }
        if (!adminBypass && role != ClaimRole.OWNER) {
            ClaimPolicy.Person person = policy.person(actorId);
            if (person != null) {
                boolean granted = false;
                // An explicit false in any group denies at once, even if an earlier group granted.
                // A missing group or key has no effect, so a grant only wins when no group denies.
                for (String groupId : person.groups()) {
                    ClaimPolicy.Group group = policy.group(groupId);
                    Boolean value = group == null ? null : group.rights().get(key);
                    if (Boolean.FALSE.equals(value)) {
                        return new ClaimAccessResult(false, ClaimAccessResult.Reason.GROUP);
                    }
                    granted |= Boolean.TRUE.equals(value);
                }
                if (granted) {
                    return new ClaimAccessResult(true, ClaimAccessResult.Reason.GROUP);
                }
            }
            // MEMBER and MANAGER use the members map and any other role uses visitors. A key
            // absent from that map falls back to the definition's default for that role.
            boolean trusted = role == ClaimRole.MEMBER || role == ClaimRole.MANAGER;
            return new ClaimAccessResult((trusted ? policy.members() : policy.visitors())
                    .getOrDefault(key, trusted ? definition.memberDefault() : definition.visitorDefault()),
                    ClaimAccessResult.Reason.ROLE);
        }
        return new ClaimAccessResult(true, ClaimAccessResult.Reason.OWNER_OR_ADMIN);
    }
}

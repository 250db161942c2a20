/*
 * Checks how server-wide rule settings combine with each claim's own policy. A Setting pairs a
 * default value with a mode: OWNER lets the area's stored rule decide and uses the setting's
 * default when the area stores nothing, while DENY and ALLOW fix the answer and make the rule
 * unconfigurable. When the PvP rule or the PvP permission is forced, the other one is locked as
 * well. Permissions without their own mode take their fallback's, and the codec must round-trip
 * the whole set.
 */
package dev.telreren.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import dev.telreren.claim.ClaimServerRules.Mode;
import dev.telreren.claim.ClaimServerRules.Setting;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ClaimServerRulesTest {
    @Test
    void eachModeDecidesWhetherTheAreaRuleHolds() {
        var claim = new ClaimEntry("minecraft:overworld", 0, 0, "o", "Owner", "", 0, 0, "", List.of(), Map.of(), false, "", "");
        ClaimServerRules rules = ClaimServerRules.EMPTY;
        assertFalse(rules.allows(claim, ClaimRule.FIRE_SPREAD), "the rule's default when nothing is stored");
        // The area now stores true and EMPTY leaves the decision to the area, so allows flips from
        // false to true.
        claim.policy = claim.policy.rule(ClaimRule.FIRE_SPREAD.key(), true);
        assertTrue(rules.allows(claim, ClaimRule.FIRE_SPREAD), "OWNER: the area decides");

        // Under DENY the setting's own default does not matter, and the area's stored true is
        // overridden.
        rules = rules.change(ClaimRule.FIRE_SPREAD, new Setting(false, Mode.DENY));
        assertFalse(rules.allows(claim, ClaimRule.FIRE_SPREAD), "DENY overrides the area");
        assertFalse(rules.configurable(ClaimRule.FIRE_SPREAD));
        rules = rules.change(ClaimRule.FIRE_SPREAD, new Setting(false, Mode.ALLOW));
        // The area now stores false, yet ALLOW still answers true.
        claim.policy = claim.policy.rule(ClaimRule.FIRE_SPREAD.key(), false);
        assertTrue(rules.allows(claim, ClaimRule.FIRE_SPREAD), "ALLOW overrides the area");

        rules = rules.change(ClaimRule.FIRE_SPREAD, new Setting(true, Mode.OWNER));
        // With nothing stored in the area, the OWNER setting's default of true is the answer.
        claim.policy = ClaimPolicy.EMPTY;
        assertTrue(rules.allows(claim, ClaimRule.FIRE_SPREAD), "the server sets the areas' default");

        rules = ClaimServerRules.factoryDefaults().changePermission(ClaimPermission.PVP, Mode.ALLOW);
        assertTrue(rules.allows(claim, ClaimRule.PVP), "a PvP right forced on everyone forces the area's PvP rule");
        assertFalse(rules.configurable(ClaimRule.PVP));
        rules = ClaimServerRules.factoryDefaults().change(ClaimRule.PVP, new Setting(false, Mode.DENY));
        assertFalse(rules.configurable(ClaimPermission.PVP), "and a forced area PvP rule locks the PvP right");
    }

    @Test
    void permissionsInheritTheirFallbacksModeAndRulesSurviveTheirCodec() {
        // CHESTS reports DENY although only CONTAINERS changed, so it takes its fallback's mode,
        // while BREAK stays configurable.
        ClaimServerRules rules = ClaimServerRules.factoryDefaults().changePermission(ClaimPermission.CONTAINERS, Mode.DENY);
        assertEquals(Mode.DENY, rules.permissionMode(ClaimPermission.CHESTS));
        assertFalse(rules.configurable(ClaimPermission.CHESTS));
        assertTrue(rules.configurable(ClaimPermission.BREAK));
        rules = rules.changePermission(ClaimPermission.CHESTS, Mode.OWNER);
        assertTrue(rules.configurable(ClaimPermission.CHESTS), "a child's own mode wins over its fallback's");

        // Equality after encoding to JSON and parsing back means the codec keeps every rule
        // setting and permission mode.
        JsonElement json = ClaimServerRules.CODEC.encodeStart(JsonOps.INSTANCE, rules).getOrThrow();
        assertEquals(rules, ClaimServerRules.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow());
    }
}

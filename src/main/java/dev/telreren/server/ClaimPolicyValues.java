/*
 * Read-side helpers for showing policy values: the list of keys, the server setting for a key, the
 * stored override as text, and the effective value. effective resolves in layers. A server mode
 * other than OWNER decides alone. Otherwise rules come from the claim's rule map or the default,
 * groups from their own rights, and people from personal or group overrides before falling back to
 * the member or visitor base value. The base value comes from the override maps, then from addon
 * defaults, legacy bit fields or permission defaults.
 */
package dev.telreren.server;

import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimServerRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ClaimPolicyValues {
    private ClaimPolicyValues() {
    }

    /**
     * Built-in keys come first in enum order, then addon keys of the matching kind. PVP is left
     * out of the permission list, and the returned list is unmodifiable.
     */
    public static List<String> keys(boolean rules) {
        ArrayList<String> values = new ArrayList<>();
        if (rules) for (ClaimRule rule : ClaimRule.values()) values.add(rule.key());
        else for (ClaimPermission right : ClaimPermission.values()) if (right != ClaimPermission.PVP) values.add(right.key());
        for (ClaimAddonSetting addon : ClaimAddonRegistry.definitions())
            if (addon.kind() == (rules ? ClaimAddonSetting.Kind.RULE : ClaimAddonSetting.Kind.PERMISSION))
                values.add(addon.key());
        return List.copyOf(values);
    }

    public static ClaimServerRules.Setting setting(ClaimServerRules rules, String key, boolean rule) {
        if (key.contains(":")) return rules.addonSetting(ClaimAddonRegistry.require(
                key, rule ? ClaimAddonSetting.Kind.RULE : ClaimAddonSetting.Kind.PERMISSION));
        if (rule) return rules.setting(ClaimRule.valueOf(key.toUpperCase(java.util.Locale.ROOT)));
        ClaimPermission right = ClaimPermission.valueOf(key.toUpperCase(java.util.Locale.ROOT));
        var configured = rules.permissionSetting(right);
        // For built-in permissions, the default value and the mode are read through two separate
        // calls.
        return new ClaimServerRules.Setting(configured.defaultValue(), rules.permissionMode(right));
    }

    /**
     * "person" and any unknown kind give an empty map. An unknown group id throws
     * IllegalArgumentException.
     */
    public static Map<String, Boolean> overrides(ClaimEntry c, String kind, String subject) {
        return switch (kind) {
            case "visitor" -> c.policy.visitors();
            case "member" -> c.policy.members();
            case "rule" -> c.policy.rules();
            case "group" -> java.util.Optional.ofNullable(c.policy.group(subject))
                    .orElseThrow(IllegalArgumentException::new).rights();
            case "person" -> Map.of();
            default -> Map.of();
        };
    }

    /**
     * Prints "inherit" when no override is stored, and otherwise "true" or "false".
     */
    public static String stored(ClaimEntry c, String kind, String subject, String key) {
        Boolean value = overrides(c, kind, subject).get(key);
        return value == null ? "inherit" : value.toString();
    }

    public static Boolean effective(ClaimEntry c, ClaimServerRules rules, String kind, String subject, String key) {
        boolean rule = kind.equals("rule");
        ClaimServerRules.Setting setting = setting(rules, key, rule);
        // A server mode other than OWNER decides alone: ALLOW gives true and any other mode gives
        // false, whatever the claim stores.
        if (setting.mode() != ClaimServerRules.Mode.OWNER) return setting.mode() == ClaimServerRules.Mode.ALLOW;
        if (rule) return c.policy.rules().getOrDefault(key, setting.defaultValue());
        Map<String, Boolean> values = overrides(c, kind, subject);
        if (kind.equals("group")) return inherited(values, key);
        if (kind.equals("person")) {
            Boolean personal = key.contains(":") ? null : c.policy.personal(
                    subject, ClaimPermission.valueOf(key.toUpperCase(java.util.Locale.ROOT)));
            if (personal == null && key.contains(":")) {
                ClaimPolicy.Person person = c.policy.person(subject);
                // For addon keys, the person's groups are walked in order and missing groups are
                // skipped. A false stops the walk at once, and a true is kept otherwise. For
                // example, groups [a, b] with a true and b false give false.
                if (person != null) for (String id : person.groups()) {
                    ClaimPolicy.Group group = c.policy.group(id);
                    if (group == null) continue;
                    Boolean value = group.rights().get(key);
                    if (Boolean.FALSE.equals(value)) {
                        personal = false;
                        break;
                    }
                    if (Boolean.TRUE.equals(value)) personal = true;
                }
            }
            if (personal != null) return personal;
            // With no personal or group value, the person falls back to the member base if they
            // are a claim member, and to the visitor base otherwise.
            boolean member = c.members.stream().anyMatch(m -> m.id().equals(subject));
            return base(c, member, key);
        }
        return base(c, kind.equals("member"), key);
    }

    /**
     * Addon keys are read straight from the map, and built-in keys go through
     * ClaimPolicy.inherited.
     */
    private static Boolean inherited(Map<String, Boolean> values, String key) {
        return key.contains(":") ? values.get(key)
                : ClaimPolicy.inherited(values, ClaimPermission.valueOf(key.toUpperCase(java.util.Locale.ROOT)));
    }

    private static boolean base(ClaimEntry c, boolean member, String key) {
        Boolean value = inherited(member ? c.policy.members() : c.policy.visitors(), key);
        if (value != null) return value;
        if (key.contains(":")) {
            ClaimAddonSetting definition = ClaimAddonRegistry.require(key, ClaimAddonSetting.Kind.PERMISSION);
            return member ? definition.memberDefault() : definition.visitorDefault();
        }
        ClaimPermission right = ClaimPermission.valueOf(key.toUpperCase(java.util.Locale.ROOT));
        while (right.fallback() != null) right = right.fallback();
        return right.ordinal() < ClaimPermission.LEGACY_COUNT
                ? ((member ? c.memberRights : c.visitorRights) & right.bit()) != 0
                : right.publicDefault() || (member && right != ClaimPermission.FAKE_PLAYERS);
    }
}

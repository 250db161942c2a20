/*
 * Holds a claim's permission settings: immutable string-to-boolean maps for visitors, members and
 * area rules, plus named groups and per-person entries, with every codec field optional. Edits
 * never mutate; they return a new policy, or this one when nothing changed, and every construction
 * passes through the compact constructor's copying and size limits. Rights resolve through each
 * permission's fallback chain, and personal merges a person's group rights with denial taking
 * precedence.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record ClaimPolicy(
        Map<String, Boolean> visitors,
        Map<String, Boolean> members,
        Map<String, Boolean> rules,
        List<Group> groups,
        List<Person> people) {
    /**
     * Checked in the constructor: a 17th group or 65th person makes construction throw
     * IllegalArgumentException.
     */
    public static final int MAX_GROUPS = 16;
    public static final int MAX_PEOPLE = 64;
    private static final Codec<Map<String, Boolean>> RIGHTS = Codec.unboundedMap(Codec.STRING, Codec.BOOL);

    public record Group(String id, String name, Map<String, Boolean> rights) {
        public static final Codec<Group> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Group::id),
                Codec.STRING.fieldOf("name").forGetter(Group::name),
                Codec.unboundedMap(Codec.STRING, Codec.BOOL).optionalFieldOf("rights", Map.of()).forGetter(Group::rights)
        ).apply(instance, Group::new));

        /**
         * The copy keeps a group's rights fixed after construction; Map.copyOf also throws
         * NullPointerException on null keys or values.
         */
        public Group {
            rights = Map.copyOf(rights);
        }
    }

    public record Person(String id, String name, List<String> groups, Map<String, Boolean> rights) {
        public static final Codec<Person> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Person::id),
                Codec.STRING.fieldOf("name").forGetter(Person::name),
                Codec.STRING.listOf().optionalFieldOf("groups", List.of()).forGetter(Person::groups),
                Codec.unboundedMap(Codec.STRING, Codec.BOOL).optionalFieldOf("rights", Map.of()).forGetter(Person::rights)
        ).apply(instance, Person::new));

        public Person {
            groups = List.copyOf(groups);
            rights = Map.copyOf(rights);
        }
        /**
         * True when the entry has neither group memberships nor rights of its own, which is the
         * case withoutEmptyMembers prunes.
         */
        public boolean empty() { return groups.isEmpty() && rights.isEmpty(); }
    }

    public static final ClaimPolicy EMPTY = new ClaimPolicy(Map.of(), Map.of(), Map.of(), List.of(), List.of());
    public static final Codec<ClaimPolicy> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RIGHTS.optionalFieldOf("visitors", Map.of()).forGetter(ClaimPolicy::visitors),
            RIGHTS.optionalFieldOf("members", Map.of()).forGetter(ClaimPolicy::members),
            RIGHTS.optionalFieldOf("rules", Map.of()).forGetter(ClaimPolicy::rules),
            Group.CODEC.listOf().optionalFieldOf("groups", List.of()).forGetter(ClaimPolicy::groups),
            Person.CODEC.listOf().optionalFieldOf("people", List.of()).forGetter(ClaimPolicy::people)
    ).apply(instance, ClaimPolicy::new));

    /**
     * Collections become unmodifiable copies before the limit check, so the stored maps and lists
     * are detached from the caller's.
     */
    public ClaimPolicy {
        visitors = Map.copyOf(visitors);
        members = Map.copyOf(members);
        rules = Map.copyOf(rules);
        groups = List.copyOf(groups);
        people = List.copyOf(people);
        if (groups.size() > MAX_GROUPS || people.size() > MAX_PEOPLE) {
            throw new IllegalArgumentException("Policy limits exceeded");
        }
    }

    /**
     * Linear scan for the first person with this id, or null; with duplicate ids, later entries
     * are never found.
     */
    public Person person(String id) {
        for (Person person : people) {
            if (person.id.equals(id)) {
                return person;
            }
        }
        return null;
    }

    public Group group(String id) {
        for (Group group : groups) {
            if (group.id.equals(id)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Consults only the person's groups, not their own rights. Unknown group ids are skipped, a
     * group resolving to false returns false at once, a true sets the result, and otherwise the
     * result stays null. Example: g1 granting and g2 denying gives false; g1 granting and g2
     * silent gives true; an absent person gives null.
     */
    public Boolean personal(String id, ClaimPermission right) {
        Person person = person(id);
        if (person == null) {
            return null;
        }
        Boolean result = null;
        for (String groupId : person.groups) {
            Group group = group(groupId);
            if (group == null) {
                continue;
            }
            Boolean value = inherited(group.rights, right);
            if (Boolean.FALSE.equals(value)) {
                return false;
            }
            if (Boolean.TRUE.equals(value)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * While the map lacks the right's key, retries with its fallback right, so a missing key
     * inherits along the chain; null once the chain ends without a value.
     */
    public static Boolean inherited(Map<String, Boolean> values, ClaimPermission right) {
        Boolean value = values.get(right.key());
        return value == null && right.fallback() != null ? inherited(values, right.fallback()) : value;
    }

    /**
     * Returns an unmodifiable map with key set to value, or removed when value is null; for
     * example {a=true} with key a and null gives {}.
     */
    public static Map<String, Boolean> change(Map<String, Boolean> original, String key, Boolean value) {
        // Reuse the original map when it is already immutable and the value is unchanged.
        try {
            // The identity test passes only when Map.copyOf hands back the same instance, and
            // returning original lets base and rule detect "no change" by reference; maps copyOf
            // rejects fall through to the copy path.
            if (Map.copyOf(original) == original && key != null && Objects.equals(original.get(key), value)) {
                return original;
            }
        } catch (NullPointerException | IllegalArgumentException ignored) {
        }
        var copy = new HashMap<>(original);
        if (value == null) {
            copy.remove(key);
        } else {
            copy.put(key, value);
        }
        return Map.copyOf(copy);
    }

    /**
     * Edits members when member is true, otherwise visitors, and returns this when change reused
     * the map.
     */
    public ClaimPolicy base(boolean member, String key, Boolean value) {
        Map<String, Boolean> original = member ? members : visitors;
        Map<String, Boolean> changed = change(original, key, value);
        if (changed == original) {
            return this;
        }
        // The constructor takes visitors before members, hence the mirrored ternaries.
        return new ClaimPolicy(member ? visitors : changed, member ? changed : members, rules, groups, people);
    }

    public ClaimPolicy rule(String key, Boolean value) {
        Map<String, Boolean> changed = change(rules, key, value);
        return changed == rules ? this : new ClaimPolicy(visitors, members, changed, groups, people);
    }

    public ClaimPolicy withGroups(List<Group> value) { return new ClaimPolicy(visitors, members, rules, value, people); }

    /**
     * Drops person entries that are empty and whose id matches a given member; returns this when
     * members is empty, no person is empty, or nothing was removed.
     */
    public ClaimPolicy withoutEmptyMembers(List<ClaimEntry.Member> members) {
        if (members.isEmpty() || people.stream().noneMatch(Person::empty)) {
            return this;
        }
        var ids = new HashSet<String>();
        members.forEach(member -> ids.add(member.id()));
        var kept = people.stream()
                .filter(person -> !person.empty() || !ids.contains(person.id()))
                .toList();
        return kept.size() == people.size() ? this : withPeople(kept);
    }
    public ClaimPolicy withPeople(List<Person> value) { return new ClaimPolicy(visitors, members, rules, groups, value); }

    /**
     * Strips every key the server marks configurable: rule and rule add-on keys from the area
     * rules, permission keys from visitor and member rights and, when the flags ask, from each
     * group's or person's rights. Lists keep their sizes, so the limits still hold.
     */
    public ClaimPolicy reset(ClaimServerRules server, boolean groupRights, boolean personalRights) {
        var areaRules = new HashMap<>(rules);
        for (ClaimRule rule : ClaimRule.values()) {
            if (server.configurable(rule)) {
                areaRules.remove(rule.key());
            }
        }
        for (var addon : ClaimAddonRegistry.definitions()) {
            if (addon.kind() == ClaimAddonSetting.Kind.RULE && server.configurable(addon)) {
                areaRules.remove(addon.key());
            }
        }
        return new ClaimPolicy(
                resetRights(visitors, server),
                resetRights(members, server),
                areaRules,
                groupRights ? groups.stream().map(group -> new Group(group.id, group.name, resetRights(group.rights, server))).toList() : groups,
                personalRights ? people.stream().map(person -> new Person(person.id, person.name, person.groups, resetRights(person.rights, server))).toList() : people
        );
    }

    /**
     * The map stays mutable here; every caller hands it to a constructor that makes an
     * unmodifiable copy.
     */
    private static Map<String, Boolean> resetRights(Map<String, Boolean> original, ClaimServerRules server) {
        var values = new HashMap<>(original);
        for (ClaimPermission right : ClaimPermission.values()) {
            if (server.configurable(right)) {
                values.remove(right.key());
            }
        }
        for (var addon : ClaimAddonRegistry.definitions()) {
            if (addon.kind() == ClaimAddonSetting.Kind.PERMISSION && server.configurable(addon)) {
                values.remove(addon.key());
            }
        }
        return values;
    }
}
